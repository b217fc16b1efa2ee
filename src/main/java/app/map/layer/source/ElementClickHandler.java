package app.map.layer.source;

import com.carto.vectorelements.VectorElement;

/**
 * A vector data source that handles clicks on its own elements; MapView asks it first.
 */
public interface ElementClickHandler {

    boolean handleClick(VectorElement element);
}
