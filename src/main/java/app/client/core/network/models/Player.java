package app.client.core.network.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A where-is contact: a player the user follows or who follows the user. always means the
 * location is shared without asking each time.
 */
public class Player implements Parcelable {

    public int player_id;
    public String name;
    public boolean always;

    public Player() {
    }

    protected Player(Parcel in) {
        player_id = in.readInt();
        name = in.readString();
        always = in.readInt() != 0;
    }

    /** From the server's JSON: player_id, name, always. */
    public static Player fromJson(JSONObject json) {
        Player player = new Player();
        player.player_id = json.optInt("player_id");
        player.name = json.optString("name", "");
        player.always = json.optBoolean("always", false);
        return player;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(player_id);
        dest.writeString(name);
        dest.writeInt(always ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
