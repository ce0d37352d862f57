/*
 * Shows channels from a database cursor in a RecyclerView. Each row is a channel logo loaded by
 * Picasso, with a progress bar over it until the load succeeds or fails. The constructor picks one
 * row layout for all rows, from the context's string form and App.favoritesScope. bindView turns
 * the current cursor row into a Channel and binds it through ChannelViewHolder. For the first row
 * only, it may also record that channel in App as the first channel or the first favorite channel.
 * getChannel reads back the Channel that bindChannel stored as the view's tag.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.model.Channel;

import java.util.Arrays;
import java.util.List;

public class ChannelCursorAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private Context context;

    private int layoutResource;

    public ChannelCursorAdapter(Context ctx, Cursor c) {
        super(c);
        this.context = ctx;

        // A context whose string form contains "HomeActivity" gets a grid layout: hexagon when
        // favoritesScope is "Radio", circle for "LiveTV" and for any other scope. Every other
        // context gets the filter-activity list layout.
        if (this.context.toString().contains("HomeActivity")) {
            this.layoutResource = R.layout.item_channel_list;
            if (App.favoritesScope.equals("LiveTV")) {
                this.layoutResource = R.layout.grid_channel_circle;
            } else if (App.favoritesScope.equals("Radio")) {
                this.layoutResource = R.layout.grid_channel_hexagon;
            } else {
                this.layoutResource = R.layout.grid_channel_circle;
            }
        } else {
            this.layoutResource = R.layout.item_channel_list_filter_activity;
        }

    }

    /**
     * Meant for a row's item view after bindChannel has tagged it with its Channel; the cast
     * assumes that tag.
     */
    public Channel getChannel(View view) {
        return (Channel) view.getTag();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor c) {
        // The cursor's own position serves as the row index, so the first-channel logic below runs
        // only while binding the cursor's first row.
        int position = c.getPosition();
        final Channel channel = Channel.fromCursor(c);

        final ChannelViewHolder vh = ((ChannelViewHolder) holder);

        // Rows whose channel type is null are neither bound nor considered for the first-channel
        // settings.
        if (channel.getChtype() != null) {
            vh.bindChannel(context, channel);

            if (position == 0) {

                // With no favorites yet, the first row's channel becomes App's first channel.
                if (App.getInstance().getFavoriteChannelsCount() == 0) {
                    App.getInstance().setFirstChannel(channel);
                }

                // the selected ids are stored as a list string such as "[1, 2, 3]"
                if (App.selectedChannelId.contains(channel.getChannelId() + "")) {
                    // contains is only a substring test, so id 1 passes for "[12, 5]". The loop
                    // then compares whole numbers: "12, 5" splits into "12" and "5", neither
                    // equals 1, and nothing is set. The brackets stay stripped in
                    // App.selectedChannelId whether or not a match follows.
                    App.selectedChannelId = App.selectedChannelId.replace("[", "");
                    App.selectedChannelId = App.selectedChannelId.replace("]", "");
                    List favids = Arrays.asList(App.selectedChannelId.split("\\s*,\\s*"));
                    for (int index = 0; index < favids.size(); index++) {
                        // An entry that is not a plain integer makes parseInt throw
                        // NumberFormatException.
                        int favid = Integer.parseInt((String) favids.get(index));
                        if (channel.getChannelId() == favid) {
                            App.getInstance().setFirstFavoriteChannel(channel);
                            App.getInstance().setFirstFavoriteChannelId(String.valueOf(channel.getChannelId()));
                            // Clearing the string after a match stops later binds of row 0 from
                            // setting the first favorite again.
                            App.selectedChannelId = "";
                            break;
                        }
                    }
                }
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder uses the single layout chosen in the constructor; viewType plays no part.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResource, parent, false);

        return new ChannelViewHolder(view);
    }

    private static final class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final ImageView logoView;

        private final ProgressBar progressBar;
        RelativeLayout rootLayout;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.main_activity_root);

            logoView = (ImageView) itemView.findViewById(R.id.channel_logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.channel_logo_progress);

        }

        public void bindChannel(Context context, Channel channel) {

            // getChannel later reads this tag to find the row's channel.
            itemView.setTag(channel);

            // The bar shows while Picasso loads and is hidden by both callbacks, so a failed load
            // does not leave it showing.
            progressBar.setVisibility(View.VISIBLE);

            Picasso.with(context)
                    .load(channel.getLogo())
                    .fit().centerInside()
                    .placeholder(R.drawable.ic_logo_yip)
                    .into(logoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);

                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

}
