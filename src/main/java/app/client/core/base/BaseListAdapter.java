package app.client.core.base;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a fixed list of items; subclasses only build the row views. It declares no
 * context or resources of its own, so anonymous subclasses inside a fragment use the fragment's.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final List<T> items;

    public BaseListAdapter(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
