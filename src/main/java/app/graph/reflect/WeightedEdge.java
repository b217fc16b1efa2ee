/*
 * JGraphT weighted edge with its own weight field, which starts at 1, plus an owner edge and an
 * integer id that can be set once.
 */
package app.graph.reflect;

public class WeightedEdge<E extends WeightedEdge> extends org.jgrapht.graph.DefaultWeightedEdge implements OwnableEdge<E>, IdentifiedEdge {

    public double weight;
    public E owner;
    public int id;
    public boolean idAssigned = false;

    public WeightedEdge() {
        weight = 1;
    }

    @Override
    public void setId(final int id) {
        // A flag, not a sentinel value, records assignment, so 0 is a valid id; a second call
        // throws even with the same value.
        if (idAssigned) {
            throw new IllegalStateException("Cannot set the edge id more than once.");
        }
        this.id = id;
        idAssigned = true;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    public E getOwner() {
        return owner;
    }

    public int getId() {
        return id;
    }

    @Override
    public void setOwner(final E owner) {
        this.owner = owner;
    }

    public WeightedEdge setWeight(final double weight) {
        this.weight = weight;
        return this;
    }
}
