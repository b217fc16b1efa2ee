/*
 * Gson fills this holder from the server's layer answer; getData().getDynamic_layers() gives the
 * layer list, or null when "data" or "dynamic_layers" is absent.
 */
package app.main.common.model.layer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Server answer with the dynamic map layers: {"data": {"dynamic_layers": [ ... ]}}.
 */
public class DynamicLayersResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("dynamic_layers")
        private List<DynamicLayer> dynamicLayers;

        public List<DynamicLayer> getDynamic_layers() {
            return dynamicLayers;
        }
    }
}
