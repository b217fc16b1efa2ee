package lib.map.datasource;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;

/**
 * A local vector data source that the app's layers fill and clear element by element.
 */
public class VectorElementCollection extends LocalVectorDataSource {

    public VectorElementCollection(Projection projection) {
        super(projection);
    }

    public boolean removeElement(VectorElement element) {
        return remove(element);
    }
}
