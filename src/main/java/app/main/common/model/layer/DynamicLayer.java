package app.main.common.model.layer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One server layer of the right menu. A merged layer is one toggle for its whole category; any
 * other layer lists its sub-layers in "layers".
 */
public class DynamicLayer {
    private String key;
    private String title;
    private String icon;
    private int order;
    @SerializedName(value = "merged", alternate = {"isMerged", "is_merged"})
    private boolean merged;
    private String tag;
    @SerializedName(value = "categoryId", alternate = {"category_id"})
    private int categoryId;
    private boolean active;
    private List<DynamicLayerChild> layers;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public boolean isMerged() {
        return merged;
    }

    public String getTag() {
        return tag;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isActive() {
        return active;
    }

    public List<DynamicLayerChild> getLayers() {
        return layers;
    }
}
