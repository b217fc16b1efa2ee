package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * One of the frequent action buttons at the top of a detail sheet. The heaviest three are shown.
 */
public class BottomSheetLayoutFrequentItem {
    public String text;
    public int iconResId;
    public boolean setColorFilter;
    public Runnable action;
    public int weight;
    public String tag;

    public BottomSheetLayoutFrequentItem(String text, int iconResId, boolean setColorFilter, Runnable action, int weight, String tag) {
        this.text = text;
        this.iconResId = iconResId;
        this.setColorFilter = setColorFilter;
        this.action = action;
        this.weight = weight;
        this.tag = tag;
    }
}
