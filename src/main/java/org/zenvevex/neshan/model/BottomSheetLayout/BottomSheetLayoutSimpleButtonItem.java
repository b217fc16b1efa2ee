package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A content row of a detail sheet: text with an icon on its right.
 */
public class BottomSheetLayoutSimpleButtonItem {
    public String text;
    public int rightDrawableResId;
    public Runnable action;

    public BottomSheetLayoutSimpleButtonItem(String text, int rightDrawableResId, Runnable action) {
        this.text = text;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
