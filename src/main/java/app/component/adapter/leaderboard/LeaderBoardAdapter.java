/*
 * Adapter for the leaderboard list, built on ArrayAdapter's internal list with getView inflating
 * row_leaderboard itself. The app typeface goes on the four text views at first inflation. Each
 * bind then fills rank, name, details, value and picture, and picks the rank cell's background
 * from the rank text.
 */
package app.component.adapter.leaderboard;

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
 * Leaderboard rows: rank (gold, silver and bronze for the first three), picture, name, details
 * and score.
 */
public class LeaderBoardAdapter extends ArrayAdapter<LeaderBoardAdapter.LeaderBoardItem> {

    /**
     * Fetched once from FontManager and reused for every row.
     */
    private final Typeface typeface;

    public LeaderBoardAdapter(Context context) {
        super(context, 0);
        typeface = FontManager.getInstance(context).getTypeface();
    }

    /**
     * The rank background is set in every branch, including default, because rows are recycled.
     * For example, a row that showed rank 1 in gold and is reused for rank 7 is reset to the theme
     * colour.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_leaderboard, parent, false);
            ((TextView) convertView.findViewById(R.id.tvRank)).setTypeface(typeface);
            ((TextView) convertView.findViewById(R.id.tvName)).setTypeface(typeface);
            ((TextView) convertView.findViewById(R.id.tvDetails)).setTypeface(typeface);
            ((TextView) convertView.findViewById(R.id.tvValue)).setTypeface(typeface);
        }
        LeaderBoardItem item = getItem(position);
        TextView rank = convertView.findViewById(R.id.tvRank);
        rank.setText(item.rowid);
        // Matching is on the exact string: "1" gold, "2" silver, "3" bronze. Anything else, such
        // as "01", " 1" or "10", gets the theme colour. rowid must not be null, since a switch on
        // a null String throws.
        switch (item.rowid) {
            case "1":
                rank.setBackgroundResource(R.color.gold_color);
                break;
            case "2":
                rank.setBackgroundResource(R.color.silver_color);
                break;
            case "3":
                rank.setBackgroundResource(R.color.bronze_color);
                break;
            default:
                rank.setBackgroundResource(R.color.theme_color);
                break;
        }
        ((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.tvDetails)).setText(item.details);
        ((TextView) convertView.findViewById(R.id.tvValue)).setText(item.value);
        // Set on every bind so a reused row does not keep another user's picture; ic_avatar is
        // handed to ImageLoader alongside the URL.
        ImageLoader.load(getContext(), (ImageView) convertView.findViewById(R.id.ivPicture), item.pic, R.drawable.ic_avatar);
        return convertView;
    }

    /**
     * All fields except id are display text passed straight to setText. id is stored but getView
     * never shows it.
     */
    public static class LeaderBoardItem {
        /** The user's id. */
        public final int id;
        public final String value;
        public final String name;
        /** The user's place on the board. */
        public final String rowid;
        public final String details;
        /** The picture's URL. */
        public final String pic;

        public LeaderBoardItem(int id, String value, String name, String rowid, String details, String pic) {
            this.id = id;
            this.value = value;
            this.name = name;
            this.rowid = rowid;
            this.details = details;
            this.pic = pic;
        }
    }
}
