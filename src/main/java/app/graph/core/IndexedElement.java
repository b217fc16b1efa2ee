package app.graph.core;

/**
 * An element in a set that keeps track of its index and weight.
 */
public class IndexedElement<E> extends WeightedVertex {

    public int index;
    /**
     * Kept apart from the inherited weight field. setWeight writes this field, not
     * WeightedVertex.weight.
     */
    public double elementWeight;

    public int getIndex() {
        return index;
    }

    public double getElementWeight() {
        return elementWeight;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setWeight(double w) {
        elementWeight = w;
    }
}
