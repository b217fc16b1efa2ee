/*
 * Adapts ActionPopupItem lists for a popup list: each row uses the platform's one-line list layout
 * in the app font, and each row id is its item's id field, so click listeners receive that id.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.FontManager;

import org.zenvevex.neshan.model.ActionPopupItem;

/**
 * Popup menu rows: each shows its item's title, and its row id is the item's id.
 */
public class PopupItemAdapter extends ArrayAdapter<ActionPopupItem> {
    public PopupItemAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a single TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        return view;
    }
}
