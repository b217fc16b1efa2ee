/*
 * Carries an integer number, which toString prints as the element's text.
 */
package app.graph.core;

public class NumberedVertex {

    public int number;

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
