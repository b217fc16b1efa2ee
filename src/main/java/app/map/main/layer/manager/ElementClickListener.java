package app.map.main.layer.manager;

import com.carto.vectorelements.VectorElement;

import app.map.layer.source.ElementClickHandler;
import lib.map.datasource.VectorElementCollection;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * A vector data source (in the map's projection) that is told when one of its elements is
 * clicked. The map view calls handleClick on the data sources of clicked elements; a subclass
 * overrides onElementClicked or onElementClick (one method under two names) and returns true when
 * it has handled the click.
 */
public abstract class ElementClickListener extends VectorElementCollection implements ElementClickHandler {

    public ElementClickListener() {
        super(MapView.projection);
    }

    public boolean onElementClicked(VectorElement element) {
        return onElementClick(element);
    }

    public boolean onElementClick(VectorElement element) {
        return false;
    }

    @Override
    public boolean handleClick(VectorElement element) {
        return onElementClicked(element);
    }
}
