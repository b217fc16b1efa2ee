package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A row naming a user (label) under a caption (name), e.g. the creator of a place.
 */
public class BottomSheetLayoutPlayerItem {
    public String name;
    public String label;
    public int rightDrawableResId;
    public Runnable action;

    public BottomSheetLayoutPlayerItem(String name, String label, int rightDrawableResId, Runnable action) {
        this.name = name;
        this.label = label;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
