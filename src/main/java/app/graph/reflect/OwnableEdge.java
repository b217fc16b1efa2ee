/*
 * Edge that can record another edge of its type as its owner.
 */
package app.graph.reflect;

public interface OwnableEdge<E extends OwnableEdge> {

    void setOwner(E owner);
}
