package org.zenvevex.neshan.model;

/**
 * A popup menu entry; id is what the menu reports when the entry is chosen.
 */
public class ActionPopupItem {
    public int id;
    public String title;

    public ActionPopupItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
