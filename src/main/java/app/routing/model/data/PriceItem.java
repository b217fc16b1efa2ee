package app.routing.model.data;

/** One fare of a route step: what it is for and its amount in Toman (integer text). */
public class PriceItem {

    public String title;
    /** The fare in Toman as integer text; "0" means no fare. */
    public String amount;

    public PriceItem(String title, String amount) {
        this.title = title;
        this.amount = amount;
    }

    /** The fare as one HTML line of the step list. */
    @Override
    public String toString() {
        return "<font color='#10c074'><b>" + title + "</b></font>: " + amount + " تومان";
    }
}
