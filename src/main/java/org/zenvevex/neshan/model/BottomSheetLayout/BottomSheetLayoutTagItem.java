package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A small coloured label; color is a colour resource.
 */
public class BottomSheetLayoutTagItem {
    public String text;
    public int color;
    public Runnable action;
}
