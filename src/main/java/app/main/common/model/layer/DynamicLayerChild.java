package app.main.common.model.layer;

/**
 * A sub-layer of a dynamic layer: the id of its category and its geometry type.
 */
public class DynamicLayerChild {
    private int id;
    private String title;
    private String icon;
    private String type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }
}
