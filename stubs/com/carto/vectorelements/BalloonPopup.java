// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.BalloonPopup.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.BalloonPopupStyle;

/** A speech-balloon label with a title and a description, pointing at one position. */
public class BalloonPopup extends Billboard {
    private volatile BalloonPopupStyle style;
    private volatile String title;
    private volatile String description;

    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        super(pos);
        this.style = style;
        this.title = title;
        this.description = description;
    }

    public BalloonPopupStyle getStyle() {
        return style;
    }

    public void setStyle(BalloonPopupStyle style) {
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
