/*
 * Shows a five-column grid of channel logos picked from App.channelCategories by the filter
 * selections held in static App lists. onViewCreated collects active TV entries whose tag ids
 * appear in App.channelNames. It then narrows them with each non-empty list among tagNames,
 * countryNames, categoryNames and languageNames, stores them as UserProfile items and hands them
 * to ChannelAdapter. A CursorLoader with id 0 is restarted in onStart and on GroupCriteria events,
 * but onLoadFinished does nothing with its cursor, so the grid shows only the list built in
 * onViewCreated. Tapping a cell matches the item's logo URI back to the category entries, builds a
 * Channel for each match and starts playback.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.session.UserProfile;
import com.welleren.android.client3.model.criteria.GroupCriteria;
import com.welleren.android.client3.utils.FreeTrialTimer;
import com.welleren.android.client3.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FilteredChannelListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {


    public ArrayList<String> selectedIds = new ArrayList<>();
    ArrayList<UserProfile> allChannels;
    private RecyclerView channelList = null;
    /**
     * The adapter holds this same list object, and the click handler indexes it by the adapter
     * position, so the two stay in step only while the list is not replaced.
     */
    ArrayList<UserProfile> filteredChannels;
    TextView emptyView;

    public static ArrayList<String> favouriteIdStrings = new ArrayList<>();

    public FilteredChannelListFragment() {
    }

    /**
     * Parses each string in order and silently drops any that are not integers; for example, "5",
     * "x", "12" gives 5, 12. An empty input gives an empty list.
     */
    private List<Integer> parseChannelIds(List<String> ids) {
        List<Integer> channelIds = new ArrayList<>();
        for (String id : ids) {
            try {
                channelIds.add(Integer.parseInt(id));
            } catch (NumberFormatException nfe) {
                // Invalid id, move to next item
            }
        }
        return channelIds;
    }


    /**
     * Only id 0 gets a loader. "LiveTV" reads channelsUri, and every other scope reads
     * radioChannelsUri. Both use the channel mapper's filter selection with no selection args,
     * sorted ascending by channel_order.
     */
    @Override
    public Loader<Object> onCreateLoader(int loaderId, Bundle args) {
        Loader cursorLoader = null;

        String action = "";

        if (args != null)
            action = args.getString("ACTION_FAVORITES", "no");

        if (App.favoritesScope.equals("LiveTV")) {

            if (loaderId == 0) {

                cursorLoader = new CursorLoader(
                        super.getActivity(),
                        DataContentProvider.channelsUri,
                        null,
                        App.getInstance().getChannelMapper().getFilterSelection(),
                        null,
                        "channel_order" + " ASC");
                return cursorLoader;
            }

        } else if (loaderId == 0) {
            cursorLoader = new CursorLoader(
                    getActivity(),
                    DataContentProvider.radioChannelsUri,
                    null,
                    App.getInstance().getChannelMapper().getFilterSelection(),
                    null,
                    "channel_order" + " ASC");
            return cursorLoader;
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object cursor) {

    }

    /**
     * Passing true sends ACTION_FAVORITES = "yes" in the loader args; restartLoader replaces any
     * running loader with id 0.
     */
    public void loadChannels(boolean favoritesOnly) {
        if (favoritesOnly) {
            Bundle args1 = new Bundle();
            args1.putString("ACTION_FAVORITES", "yes");

            super.getLoaderManager().restartLoader(0, args1, this);
        } else {
            super.getLoaderManager().restartLoader(0, null, this);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filtered_channel_list, container, false);
    }

    /**
     * Unhooks the adapter so the destroyed RecyclerView no longer refers to it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (channelList != null) {
            channelList.setAdapter(null);
        }

    }

    public void onEventMainThread(GroupCriteria criteria) {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FreeTrialTimer.hideKeyboard(getActivity(), this.getView());
    }

    /**
     * Registers for GroupCriteria events until onStop, and starts the load with App's current
     * favourites flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        App.getInstance().getEventBus().register(this);
        loadChannels(App.getInstance().isActionFavorites());
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The nav icons are the home screen's, also when ChannelFilterActivity hosts this list.
        final ImageView homeIcon = (ImageView) HomeActivityV2.activityInstance.findViewById(R.id.home_icon);
        final TextView homeIconText = (TextView) HomeActivityV2.activityInstance.findViewById(R.id.home_icon_text);
        ((HomeActivityV2) HomeActivityV2.activityInstance).resetNavIcons();

        Picasso.with(getActivity())
                .load(R.drawable.appmenu_items_grid_selected)
                .into(homeIcon);
        homeIconText.setTextColor(Color.parseColor("#6277FC"));

        // New lists on every onViewCreated, so coming back to the view rebuilds the grid from the
        // App state at that moment.
        filteredChannels = new ArrayList<UserProfile>();
        allChannels = new ArrayList<>();
        emptyView = (TextView) view.findViewById(R.id.no_results);


        // Reads App.channelCategories by index up to App.pendingCount, so that list must hold at
        // least that many entries. When App.channelNames is null nothing is collected and the
        // empty view shows. An entry is taken when any value of its getTagIds() list, as a string, is in
        // channelNames, its getChtype() equals "TV" and it is active (status 1, as in the channel tables).
        for (int i = 0; i < App.pendingCount; i++) {

            if (App.channelNames != null) {

                for (int j = 0; j < App.channelCategories.get(i).getTagIds().size(); j++) {
                    if (App.channelNames.contains(String.valueOf(App.channelCategories.get(i).getTagIds().get(j)))
                            && App.channelCategories.get(i).getChtype().equals("TV") && 1 == App.channelCategories.get(i).getStatusCode()) {
                        // The logo URI is stored as the item's name; the adapter loads it as the
                        // image, and the click handler uses it as the key back into
                        // channelCategories.
                        UserProfile filteredChannel = new UserProfile();

                        filteredChannel.setName(App.channelCategories.get(i).getLogoUri());
                        filteredChannel.setTags(App.channelCategories.get(i).getTagIds());
                        filteredChannel.setCode(App.channelCategories.get(i).getChannelId());

                        // Each matching tag id builds a new UserProfile, so whether an entry that
                        // matches several ids appears once depends on UserProfile.equals.
                        if (!filteredChannels.contains(filteredChannel)) {
                            filteredChannels.add(filteredChannel);
                        }

                    }
                }
            }
        }

        // Each non-empty filter list keeps only items that share at least one tag with it, so the
        // filters combine as AND. For example, an item with tags {a, b} survives tagNames {b} and
        // is then removed by countryNames {c}. The loop walks the copy in tmp, so removing from
        // filteredChannels does not shift the indexes being walked. An empty filter list removes
        // nothing.
        if (App.tagNames.size() > 0) {
            ArrayList<UserProfile> tmp = new ArrayList<>();
            tmp.addAll(filteredChannels);

            for (int i = 0, sizeTmp = tmp.size(); i < sizeTmp; i++) {
                if (Collections.disjoint(tmp.get(i).getTags(), App.tagNames)
                        && filteredChannels.contains(tmp.get(i))) {
                    filteredChannels.remove(tmp.get(i));
                }
            }
        }

        // Same rule as above, applied with App.countryNames.
        if (App.countryNames.size() > 0) {
            ArrayList<UserProfile> tmp = new ArrayList<>();
            tmp.addAll(filteredChannels);

            for (int i = 0, sizeTmp = tmp.size(); i < sizeTmp; i++) {
                if (Collections.disjoint(tmp.get(i).getTags(), App.countryNames)
                        && filteredChannels.contains(tmp.get(i))) {
                    filteredChannels.remove(tmp.get(i));
                }
            }
        }

        // Same rule, applied with App.categoryNames.
        if (App.categoryNames.size() > 0) {
            ArrayList<UserProfile> tmp = new ArrayList<>();
            tmp.addAll(filteredChannels);

            for (int i = 0, sizeTmp = tmp.size(); i < sizeTmp; i++) {
                if (Collections.disjoint(tmp.get(i).getTags(), App.categoryNames)
                        && filteredChannels.contains(tmp.get(i))) {
                    filteredChannels.remove(tmp.get(i));
                }
            }
        }

        // Same rule, applied with App.languageNames.
        if (App.languageNames.size() > 0) {
            ArrayList<UserProfile> tmp = new ArrayList<>();
            tmp.addAll(filteredChannels);

            for (int i = 0, sizeTmp = tmp.size(); i < sizeTmp; i++) {
                if (Collections.disjoint(tmp.get(i).getTags(), App.languageNames)
                        && filteredChannels.contains(tmp.get(i))) {
                    filteredChannels.remove(tmp.get(i));
                }
            }
        }

        channelList = (RecyclerView) view.findViewById(R.id.list);
        GridLayoutManager sglm = new GridLayoutManager(getActivity(), 5);
        channelList.setLayoutManager(sglm);
        channelList.setHasFixedSize(false);

        // The adapter gets the list object itself, not a copy.
        ChannelAdapter appsAdapter = new ChannelAdapter(filteredChannels, getActivity());
        channelList.setAdapter(appsAdapter);

        // Visibility depends on the filtered list built above; an empty list shows the no-results
        // view.
        if (filteredChannels.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
        }

        channelList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), channelList,
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                    }

                    // Every category entry whose getLogoUri() equals the clicked entry's name starts
                    // playback, not just the first match. name was set from getLogoUri() when the list was
                    // built, so the two agree.
                    @Override
                    public void onItemClickWithEvent(View view, int position, MotionEvent e) {

                        // Walks all pendingCount category entries again and skips those with a
                        // null logo URI, so one tap can start playback several times.
                        for (int i = 0; i < App.pendingCount; i++) {

                            if (App.channelCategories.get(i).getLogoUri() != null
                                    && App.channelCategories.get(i).getLogoUri().equals(filteredChannels.get(position).name)) {

                                ArrayList<String> tagsName = new ArrayList<String>();

                                List<Integer> finalTagIds = parseChannelIds(
                                        App.channelCategories.get(i).getTagIds());

                                // Tag ids go through parseChannelIds, so entries that are not
                                // numbers are left out of the Channel.
                                Channel channel = new Channel(
                                        App.channelCategories.get(i).getChannelIdLong(),
                                        App.channelCategories.get(i).getTitle(),
                                        App.channelCategories.get(i).getLogoUri(),
                                        App.channelCategories.get(i).getStatus(),
                                        App.channelCategories.get(i).getSubscriptionPlan(),
                                        finalTagIds,
                                        App.channelCategories.get(i).getChtype());


                                // The tapped cell is animated once for each matching entry.
                                Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anmi_imageview);

                                view.startAnimation(myAnim);
                                HomeActivityV2.playChannel(channel);
                                App.getInstance().getChannelManager().playChannel(channel, false);
                            }
                        }

                    }
                }));
    }


    /**
     * Binds UserProfile items whose name holds an image URL. Picasso loads each URL into the
     * cell's logo and hides the cell's progress bar once the load succeeds or fails.
     */
    public static final class ChannelAdapter extends RecyclerView.Adapter {

        private ArrayList<UserProfile> channels;
        /**
         * Overwritten on every bind, so it holds only the most recently bound item.
         */
        private UserProfile boundChannel;
        private Context context;

        @Override
        public int getItemCount() {
            return this.channels.size();
        }

        /**
         * Called from onCreateViewHolder; each cell inflates grid_channel_circle without attaching
         * it to the parent.
         */
        public ChannelViewHolder createHolder(ViewGroup parent, int viewTypeId) {
            View channelView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_channel_circle, parent, false);
            return new ChannelViewHolder(channelView);
        }

        /**
         * Called from onBindViewHolder with the adapter position, which indexes the channels list.
         */
        public void bindHolder(final ChannelViewHolder holder, int position) {
            boundChannel = (UserProfile) this.channels.get(position);
            // The placeholder logo shows until the load ends; fit() and centerInside() scale the
            // image to the view's bounds.
            Picasso.with(context).load(boundChannel.getName()).fit().centerInside().placeholder(R.drawable.ic_logo_yip)
                    .into(holder.logoView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });

        }

        public ChannelAdapter(ArrayList<UserProfile> channels, Context context) {
            this.channels = channels;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeId) {
            return createHolder(parent, viewTypeId);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ChannelViewHolder) holder, position);
        }

        /**
         * Finds the logo, progress bar and root views once per inflated cell, so binding does not
         * look them up again.
         */
        public static class ChannelViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout rootLayout;
            public ImageView logoView;
            public ProgressBar progressBar;

            public ChannelViewHolder(View channelView) {
                super(channelView);
                rootLayout = (RelativeLayout) channelView.findViewById(R.id.main_activity_root);

                logoView = (ImageView) channelView.findViewById(R.id.channel_logo);
                progressBar = (ProgressBar) channelView.findViewById(R.id.channel_logo_progress);

            }
        }
    }

}
