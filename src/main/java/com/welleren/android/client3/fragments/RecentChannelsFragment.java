/*
 * Shows recently played channels of the current App.contentType in a five-column grid, newest
 * first, and replays the channel the user taps. onViewCreated reads App's recent list from its end
 * backwards and keeps only matching entries. A tap moves the entry to the front of the adapter's
 * list and writes the list back to App with other content types first. It then starts playback
 * through HomeActivityV2 and the channel manager and updates the favourite button.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class RecentChannelsFragment extends BaseFragment {

    private View rootView;
    private RecyclerView channelList = null;
    RecentChannelsAdapter adapter;
    TextView noResultsText;

    /**
     * Only rebinds the adapter's current list; the App list is read again only when onViewCreated
     * runs.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_channel_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<Channel> displayList = new ArrayList<>();

        // Reading from the end reverses the stored order. Stored [A tv, X radio, B tv] with
        // content type tv gives [B, A]. Entries with a null chtype are skipped.
        if (App.getInstance().getRecentChannelList() != null && App.getInstance().getRecentChannelList().size() > 0) {
            for (int i = App.getInstance().getRecentChannelList().size() - 1; i >= 0; i--) {
                if (App.getInstance().getRecentChannelList().get(i).getChtype() != null && App.getInstance().getRecentChannelList().get(i).getChtype().equals(App.contentType)) {
                    displayList.add(App.getInstance().getRecentChannelList().get(i));
                }
            }
        }

        noResultsText = (TextView) view.findViewById(R.id.no_results);
        adapter = new RecentChannelsAdapter(displayList, getActivity());

        channelList = (RecyclerView) view.findViewById(R.id.channel_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        channelList.setLayoutManager(gridLayoutManager);
        channelList.setHasFixedSize(false);
        channelList.setAdapter(adapter);

        // Visibility follows the entries shown, those of the current content type.
        if (displayList.isEmpty()) {
            channelList.setVisibility(View.GONE);
            noResultsText.setVisibility(View.VISIBLE);
        } else {
            channelList.setVisibility(View.VISIBLE);
            noResultsText.setVisibility(View.GONE);
        }

        rootView = view;
    }

    public class RecentChannelsAdapter
            extends RecyclerView.Adapter<RecentChannelsAdapter.ChannelViewHolder> {

        private List<Channel> channels;
        private Channel currentChannel;
        private Context context;

        public RecentChannelsAdapter(final List<Channel> channels,
                               final Context context) {

            this.channels = channels;
            this.context = context;
        }


        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            View v;
            // Any scope other than "LiveTV" gets the hexagon layout; both layouts are read through
            // the same view ids.
            if (App.favoritesScope.equals("LiveTV")) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_channel_circle, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_channel_hexagon, parent, false);
            }
            return new ChannelViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ChannelViewHolder holder, final int position) {

            currentChannel = channels.get(position);

            // Picasso loads the logo asynchronously, while the progress bar is hidden straight
            // away whatever the load result.
            Picasso.with(context)
                    .load(channels.get(position).getLogo())
                    .into(holder.logoImage);

            holder.logoProgress.setVisibility(View.GONE);

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tapped channel is put first, then the whole list follows, then the old
                    // copy at position + 1 is removed. Tapping B at position 1 of [A, B, C] gives
                    // [B, A, B, C] and then [B, A, C].
                    List<Channel> lovedChannels = new ArrayList<>();

                    lovedChannels.add(0, channels.get(position));

                    for (int i=0;i<channels.size();i++) {
                        lovedChannels.add((i+1),channels.get(i));
                    }

                    // The adapter now holds the new list; the list it was built with is no longer
                    // referenced.
                    channels = lovedChannels;

                    channels.remove((position+1));

                    notifyDataSetChanged();

                    // Stored reversed, [B, A, C] in the example, so the played channel is last and
                    // onViewCreated shows it first. Stored entries of other content types are kept
                    // ahead of this adapter's entries.
                    ArrayList<Channel> mainFragmentList = new ArrayList<>();

                    if (App.getInstance().getRecentChannelList() != null) {
                        for (int i = 0; i < App.getInstance().getRecentChannelList().size(); i++) {
                            Channel stored = App.getInstance().getRecentChannelList().get(i);
                            if (stored.getChtype() == null || !stored.getChtype().equals(App.contentType)) {
                                mainFragmentList.add(stored);
                            }
                        }
                    }

                    for (int i = channels.size()-1; i >= 0; i--) {
                        mainFragmentList.add(channels.get(i));
                    }

                    // This replaces App's recent list, which is what the next onViewCreated reads.
                    App.getInstance().setRecentChannelList(mainFragmentList);

                    // Index 0 is now the tapped channel, which both play calls receive.
                    HomeActivityV2.playChannel(channels.get(0));

                    App.getInstance().getChannelManager().playChannel(channels.get(0), false);

                    ((HomeActivityV2)getActivity()).updateFavoriteButton(String.valueOf(channels.get(0).getChannelId()));

                }
            });
        }

        @Override
        public int getItemCount() {
            // Guards against a null list by reporting no rows.
            return channels == null ? 0 : channels.size();
        }

        /**
         * Looks the views up by id, so both the circle and hexagon layouts must contain all three
         * ids.
         */
        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout rootLayout;
            public ImageView logoImage;
            public ProgressBar logoProgress;

            public ChannelViewHolder(View itemView) {
                super(itemView);

                rootLayout = (RelativeLayout) itemView.findViewById(R.id.main_activity_root);
                logoImage = (ImageView) itemView.findViewById(R.id.channel_logo);
                logoProgress = (ProgressBar) itemView.findViewById(R.id.channel_logo_progress);
            }
        }
    }
}
