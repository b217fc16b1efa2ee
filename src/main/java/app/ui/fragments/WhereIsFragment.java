/*
 * Shows a list of players in one of two modes, lets the user send a new follow request by numeric
 * ID, and lets them ask for a player's location or remove a player. readArguments fills players
 * and followingsOnly, and createView finds listView and addButton; initAdapter needs all four set
 * before it builds the PlayerAdapter. Row buttons and dialogs send requests through the ApiService
 * from DatabaseManager with the host WhereIsActivity's token, userId and deviceId. After a request
 * the activity's progress is hidden and setFollowStatus is called on it. In list mode, choosing a
 * row's location hands that player back to the activity as a result and closes it.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.client.core.base.BaseFragment;
import app.core.main.data.database.DatabaseManager;
import app.client.core.network.api.ApiService;
import app.client.core.network.models.Player;
import app.rightmenu.ConfirmDialog;
import app.rightmenu.LocationStore;
import app.client.core.utils.AvatarLoader;
import app.util.FontManager;
import app.utils.StringUtils;
import app.client.core.utils.time.TimeFormatter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The base class supplies the hooks overridden here, and each hook works on the fields below.
 */
public class WhereIsFragment extends BaseFragment {

    /**
     * Set from the "list" argument and passed to the adapter by reference, so the fragment and the
     * adapter read the same list.
     */
    public ArrayList<Player> players;
    /**
     * Set from the "followings" argument; it picks the adapter's mode and decides whether the add
     * button can appear.
     */
    public boolean followingsOnly;

    public ListView listView;
    public ImageButton addButton;

    /**
     * Inflates with a null parent, so the layout's root layout params are not applied against a
     * container here.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.where_is_fragment, null);
        listView = view.findViewById(R.id.lvMain);
        addButton = view.findViewById(R.id.ibAdd);
        return view;
    }

    @Override
    public void setListeners() {
        listView.setOnItemClickListener((parent, view, position, id) -> {

        });

        // The tapped view is handed on, but the dialog itself is built from the fragment's
        // activity.
        addButton.setOnClickListener(view -> {
            showAddPlayerDialog(view);
        });
    }

    /**
     * The activity cast assumes the fragment is hosted by WhereIsActivity.
     */
    @Override
    public void initAdapter() {
        PlayerAdapter adapter = new PlayerAdapter((WhereIsActivity) getActivity(),
                                                  players,
                                                  followingsOnly);
        listView.setAdapter(adapter);

        // The add button shows only in followings mode with fewer than three players. For example,
        // two players show it, while three players or the other mode hide it.
        if (followingsOnly && (players.size() < 3)) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void applyTheme() {
        // mutate() keeps the tint on this button's background from reaching other drawables loaded
        // from the same resource.
        addButton.getBackground()
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void readArguments(Bundle bundle) {
        // The values are read from getArguments(), not from the bundle parameter.
        super.readArguments(bundle);
        players = getArguments().getParcelableArrayList("list");
        followingsOnly = getArguments().getBoolean("followings");
    }

    /**
     * The first button only closes the dialog; the second checks the typed ID and sends the follow
     * request.
     */
    private void showAddPlayerDialog(final View view) {
        new ConfirmDialog(
                this.getActivity(),
                "دنبال‌شونده جدید",
                "شناسه موقت کاربر مورد نظر را وارد کنید.",
                "شناسه موقت",
                null,
                new ConfirmDialog.DialogButton("بیخیال", new ConfirmDialog.DialogAction() {
                    @Override
                    public void run() {
                        this.getDialog().dismiss();
                    }
                }),
                new ConfirmDialog.DialogButton("تایید", new ConfirmDialog.DialogAction() {
                    @Override
                    public void run() {
                        // Empty input does nothing and leaves the dialog open.
                        if (StringUtils.isNotEmpty(this.getInput())) {

                            final WhereIsActivity activity = (WhereIsActivity) WhereIsFragment.this.getActivity();
                            // Stays 0 when parsing fails, so the id > 0 check below also catches
                            // text that is not a number.
                            int id = 0;
                            try {
                                // The input is normalized before parsing. If "abc" is typed,
                                // parseInt throws, id stays 0 and the invalid-ID toast is shown.
                                id = Integer.parseInt(StringUtils.normalize(this.getInput()));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Zero and negative numbers are rejected the same way as text that
                            // does not parse.
                            if (id > 0) {

                                activity.showProgress();
                                // The dialog closes only once a valid ID has started a request;
                                // invalid input leaves it open for another try.
                                this.getDialog().dismiss();

                                ApiService service = DatabaseManager.getInstance();
                                // Both callbacks first hide the progress and call
                                // setFollowStatus(1), whatever the result.
                                service.requestPlayer(activity.token, activity.userId, activity.deviceId, id).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        activity.hideProgress();
                                        activity.setFollowStatus(1);
                                        Toast.makeText(activity, "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        activity.hideProgress();
                                        activity.setFollowStatus(1);
                                        // A 404 status gets its own message; any other
                                        // unsuccessful response gets the general error.
                                        if (DatabaseManager.isSuccessful(response)) {
                                            Toast.makeText(activity, "بعد از تایید کاربر، نتیجه به شما اطلاع داده می‌شود", Toast.LENGTH_SHORT).show();
                                        } else if ((response != null) && (response.code() == 404)) {
                                            Toast.makeText(activity, "کاربر مورد نظر پیدا نشد", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            } else {
                                Toast.makeText(activity, "شناشه وارد شده صحیح نیست، شناسه عددی شش رقمی است.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }),
                null
        );
    }

    /**
     * Binds each player to a row. When isFollowing is true, the row shows the stored location time
     * and the find and location buttons; otherwise it shows only a last time.
     */
    public class PlayerAdapter extends BaseAdapter {

        public WhereIsActivity activity;
        public ArrayList<Player> players;
        public boolean isFollowing;
        /**
         * Read once in the constructor, so every "always" player in the second mode shows this
         * same time until a new adapter is made.
         */
        public long sinceTime;

        public PlayerAdapter(WhereIsActivity activity, ArrayList<Player> players, boolean isFollowing) {
            this.activity = activity;
            this.players = players;
            this.isFollowing = isFollowing;
            sinceTime = LocationStore.getInstance(activity).getSinceTime();
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public Object getItem(int position) {
            return players.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row id is the player's player_id, not the position.
            return players.get(position).player_id;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Setup that never changes is done only when a row is first inflated. Fonts and
            // colours carry over when the view is recycled, and since isFollowing is fixed per
            // adapter, hiding ibFind once is enough.
            if (view == null) {

                view = LayoutInflater.from(activity)
                        .inflate(R.layout.where_is_fragment_row, null);

                ((TextView) view.findViewById(R.id.tvTitle))
                        .setTypeface(FontManager.getInstance(getContext()).getTypeface());

                ((TextView) view.findViewById(R.id.tvDetail))
                        .setTypeface(FontManager.getInstance(getContext()).getTypeface());

                ((ImageButton) view.findViewById(R.id.ibDelete))
                        .setColorFilter(getResources().getColor(R.color.deny_button),
                                PorterDuff.Mode.SRC_ATOP);

                final ImageButton ibFind = view.findViewById(R.id.ibFind);
                ibFind.setColorFilter(getResources().getColor(R.color.blue),
                        PorterDuff.Mode.SRC_ATOP);
                if (!isFollowing) {
                    ibFind.setVisibility(View.GONE);
                }

                ((ImageButton) view.findViewById(R.id.ibLocation))
                        .setColorFilter(getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
            }

            // Everything from here runs for both new and recycled rows, so every field that
            // depends on the player is set again here.
            TextView title = view.findViewById(R.id.tvTitle);
            TextView detail = view.findViewById(R.id.tvDetail);
            ImageView avatar = view.findViewById(R.id.ivAvatar);
            ImageButton ibDelete = view.findViewById(R.id.ibDelete);
            final ImageButton ibFind = view.findViewById(R.id.ibFind);
            ImageButton ibLocation = view.findViewById(R.id.ibLocation);

            // The tag records that a request may be sent for this row. Resetting it on each bind
            // re-enables the button when a recycled row shows another player.
            ibFind.setTag(true);
            // A recycled row may still show the pending icon of a request made for another player.
            ibFind.setImageResource(R.drawable.ic_gps_fixed_white_18dp);
            ibFind.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);

            title.setText(players.get(position).name);

            // In followings mode the stored location JSON controls both the time text and the
            // location button. A missing entry or a JSON error hides both.
            if (isFollowing) {

                try {
                    JSONObject loc = LocationStore.getInstance(activity).getLocation(players.get(position).player_id);
                    if (loc != null) {

                        // A time of 0 or less is treated as unknown and hides the detail line.
                        long time = loc.getLong("time");
                        if (time > 0) {
                            detail.setVisibility(View.VISIBLE);
                            detail.setText(getString(R.string.last_location) + " " + new TimeFormatter(time).format());
                        } else {
                            detail.setVisibility(View.GONE);
                        }

                        double lng = loc.getDouble("lng");
                        double lat = loc.getDouble("lat");

                        // Both coordinates must be above zero for the location button to show. For
                        // example, lat 0 with lng 48 hides it.
                        if ((lng > 0) && (lat > 0)) {
                            ibLocation.setVisibility(View.VISIBLE);
                        } else {
                            ibLocation.setVisibility(View.GONE);
                        }

                    } else {
                        detail.setVisibility(View.GONE);
                        ibLocation.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    detail.setVisibility(View.GONE);
                    ibLocation.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            } else {
                // Players marked "always" show the adapter's sinceTime; the others show their own
                // last time from LocationStore, or no detail if that is 0.
                if (players.get(position).always) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(getString(R.string.last_location) + " " + new TimeFormatter(sinceTime).format());
                } else {
                    long time = LocationStore.getInstance(activity).getLastTime(players.get(position).player_id);
                    if (time > 0) {
                        detail.setVisibility(View.VISIBLE);
                        detail.setText(getString(R.string.last_location) + " " + new TimeFormatter(time).format());
                    } else {
                        detail.setVisibility(View.GONE);
                    }
                }
            }
            AvatarLoader.loadAvatar(getActivity(),
                                    avatar,
                                    players.get(position).player_id,
                                    R.drawable.ic_avatar);

            // The marker is set or cleared on every bind, so a recycled row never keeps the
            // previous player's marker.
            if (players.get(position).always) {
                title.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        getResources().getDrawable(R.drawable.ic_done_white_24dp),
                        null
                );

                // Index 2 is the end drawable set just above; mutate() keeps its tint from
                // reaching other copies of the same drawable.
                title.getCompoundDrawables()[2]
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.info),
                                PorterDuff.Mode.SRC_ATOP);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // The listener is replaced on each bind, so it always uses this bind's position.
            ibFind.setOnClickListener(button -> {

                // The first click sets the tag to false, shows a pending icon in gray and sends
                // the location request. Further clicks do nothing until the row is bound again.
                // The response body is ignored, and a failure is only logged.
                if ((boolean) button.getTag()) {
                    button.setTag(false);
                    Toast.makeText(getActivity(), "درخواست مشاهده موقعیت ارسال شد", Toast.LENGTH_SHORT).show();

                    ImageButton ib = (ImageButton) button;
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse_white_24dp));
                    ib.setColorFilter(getResources().getColor(R.color.gray));

                    ApiService service = DatabaseManager.getInstance();
                    service.requestLocation(activity.token, activity.userId, activity.deviceId, players.get(position).player_id).enqueue(new Callback<Void>() {

                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            /** Nothing to do here **/
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }
            });

            // Returns the player's name and ID to the activity with RESULT_OK and closes it.
            ibLocation.setOnClickListener(button -> {

                Intent intent = new Intent();
                intent.putExtra("title", players.get(position).name);
                intent.putExtra("playerId", players.get(position).player_id);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            });

            // A new listener is made per bind, holding this adapter and this position.
            ibDelete.setOnClickListener(new DeleteClickListener(this, position));

            // The row's own tag holds the player; the ibFind tag holds only the flag.
            view.setTag(players.get(position));
            return view;
        }
    }

    /**
     * Asks for confirmation before removing a player. The player is read from adapter.players at
     * the held position each time it is needed.
     */
    public class DeleteClickListener implements View.OnClickListener {

        private final WhereIsFragment.PlayerAdapter adapter;
        private final int position;

        public DeleteClickListener(WhereIsFragment.PlayerAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        /**
         * The title puts the player's name after a fixed word; the cancel button only closes the
         * dialog.
         */
        @Override
        public void onClick(View view) {
            new ConfirmDialog(
                    WhereIsFragment.this.getActivity(),
                    "حذف " + adapter.players.get(position).name,
                    WhereIsFragment.this.getResources().getString(R.string.areYouSure),
                    null,
                    null,
                    new ConfirmDialog.DialogButton("انصراف", new ConfirmDialog.DialogAction() {
                        @Override
                        public void run() {
                            this.getDialog().dismiss();
                        }
                    }),
                    new ConfirmDialog.DialogButton("تایید", new ConfirmDeleteAction(this)),
                    null
            );
        }

        /**
         * Shows progress, then sends a request that depends on the adapter's mode: unfollowPlayer
         * when isFollowing is true, and followPlayer otherwise. Both callbacks end in
         * finishRequest.
         */
        public void deletePlayer() {
            adapter.activity.showProgress();

            if (adapter.isFollowing) {
                DatabaseManager.getInstance().unfollowPlayer(
                        adapter.activity.token,
                        adapter.activity.userId,
                        adapter.activity.deviceId,
                        adapter.players.get(position).player_id)
                        .enqueue(new UnfollowCallback(this));
            } else {
                DatabaseManager.getInstance().followPlayer(
                        adapter.activity.token,
                        adapter.activity.userId,
                        adapter.activity.deviceId,
                        adapter.players.get(position).player_id)
                        .enqueue(new FollowCallback(this));
            }
        }

        /**
         * Called by both callbacks on success and on failure, so the progress shown in
         * deletePlayer is always hidden. It passes 1 or 0 to setFollowStatus according to the
         * adapter's mode.
         */
        public void finishRequest() {
            adapter.activity.hideProgress();
            adapter.activity.setFollowStatus(adapter.isFollowing ? 1 : 0);
        }
    }

    /**
     * Wired to the confirm button, so nothing is sent unless the user confirms.
     */
    public class ConfirmDeleteAction extends ConfirmDialog.DialogAction {

        private final DeleteClickListener deleteListener;

        public ConfirmDeleteAction(DeleteClickListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        @Override
        public void run() {
            // The request is enqueued before the dialog is dismissed.
            deleteListener.deletePlayer();
            this.getDialog().dismiss();
        }
    }

    /**
     * The response is not checked; any reply counts as finished, and a network failure is also
     * logged.
     */
    public class UnfollowCallback implements Callback<Void> {

        private final DeleteClickListener deleteListener;

        public UnfollowCallback(DeleteClickListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            deleteListener.finishRequest();
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            t.printStackTrace();
            deleteListener.finishRequest();
        }
    }

    /**
     * Same handling as UnfollowCallback, for the request sent when the adapter is not in
     * followings mode.
     */
    public class FollowCallback implements Callback<Void> {

        private final DeleteClickListener deleteListener;

        public FollowCallback(DeleteClickListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            deleteListener.finishRequest();
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            t.printStackTrace();
            deleteListener.finishRequest();
        }
    }
}
