package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * One choice of the review panel: its text, colour resource and action.
 */
public class BottomSheetLayoutChooserItem {
    public String text;
    public int color;
    public Runnable action;

    public BottomSheetLayoutChooserItem(String text, int color, Runnable action) {
        this.text = text;
        this.color = color;
        this.action = action;
    }
}
