/*
 * Edge that receives the integer id passed to addEdge by id.
 */
package app.graph.reflect;

public interface IdentifiedEdge {

    void setId(int id);

}
