package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A content button of a detail sheet. drawableIndex places the drawable (0 left, 1 top, 2 right,
 * 3 bottom); zero resource ids and gravity keep the defaults.
 */
public class BottomSheetLayoutButtonItem {
    public String text;
    public int drawableResId;
    public int drawableIndex;
    public int drawableColorResId;
    public int backgroundResId;
    public int textColorResId;
    public int gravity;
    public Runnable action;

    public BottomSheetLayoutButtonItem(String text, int drawableResId, int drawableIndex, int drawableColorResId, int backgroundResId, int textColorResId, int gravity, Runnable action) {
        this.text = text;
        this.drawableResId = drawableResId;
        this.drawableIndex = drawableIndex;
        this.drawableColorResId = drawableColorResId;
        this.backgroundResId = backgroundResId;
        this.textColorResId = textColorResId;
        this.gravity = gravity;
        this.action = action;
    }
}
