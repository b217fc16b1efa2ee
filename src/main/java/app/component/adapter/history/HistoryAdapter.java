/*
 * Adapter for the contribution history list, backed by ArrayAdapter's own internal list, so items
 * arrive through ArrayAdapter's add methods. The layout id 0 given to super is never used, since
 * getView inflates row_history itself. The typeface is applied to the three text views only when a
 * row is first inflated; the four values are rebound on every call.
 */
package app.component.adapter.history;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.map.traffic.ahwaz.R;

import app.image.ImageLoader;
import app.util.FontManager;

/**
 * Rows of the user's contribution history: image, text, time ago and score.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryAdapter.HistoryItem> {

    /**
     * Looked up once per adapter from FontManager and shared by every row.
     */
    private final Typeface typeface;

    public HistoryAdapter(Context context) {
        super(context, 0);
        typeface = FontManager.getInstance(context).getTypeface();
    }

    /**
     * A recycled convertView already carries the typeface, so only fresh rows get it. The text,
     * time, score and image are set on every call; without that, a reused row would keep a
     * previous item's data.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history, parent, false);
            ((TextView) convertView.findViewById(R.id.tvText)).setTypeface(typeface);
            ((TextView) convertView.findViewById(R.id.tvTime)).setTypeface(typeface);
            ((TextView) convertView.findViewById(R.id.tvScore)).setTypeface(typeface);
        }
        HistoryItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvText)).setText(item.text);
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(item.timeAgo);
        ((TextView) convertView.findViewById(R.id.tvScore)).setText(item.score);
        // Runs for every bind, so a reused row's image view is given this item's URL instead of
        // keeping the last one.
        ImageLoader.load(getContext(), (ImageView) convertView.findViewById(R.id.ivImage), item.imageUrl, R.drawable.ic_history);
        return convertView;
    }

    /**
     * Every field is ready-made display text, so getView does no formatting. Score is a String, so
     * setText takes the CharSequence overload rather than treating it as a resource id.
     */
    public static class HistoryItem {
        public final String imageUrl;
        public final String text;
        public final String timeAgo;
        public final String score;

        public HistoryItem(String imageUrl, String text, String timeAgo, String score) {
            this.imageUrl = imageUrl;
            this.text = text;
            this.timeAgo = timeAgo;
            this.score = score;
        }
    }
}
