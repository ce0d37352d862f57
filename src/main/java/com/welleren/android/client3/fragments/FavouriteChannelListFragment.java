/*
 * Shows the user's favourite channels in a five-column grid, fed by a CursorLoader with id 0 that
 * reads the TV or radio channel table depending on App.favoritesScope, filtered by App's favourite
 * selection and sorted by channel_order. The loader is restarted in onStart, in refresh() and on
 * each GroupCriteria event received while the fragment is registered on the event bus, which lasts
 * from onStart to onStop. onLoadFinished swaps the new cursor into the ChannelCursorAdapter.
 * Whether the empty view or the grid shows is decided from App's favourite count, not from the
 * cursor. Tapping a cell adds the channel to App.recentChannelList when its title is new, starts
 * playback and updates the home activity's favourite button.
 */
package com.welleren.android.client3.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.model.criteria.GroupCriteria;
import com.welleren.android.client3.utils.ChannelCursorAdapter;
import com.welleren.android.client3.utils.RecyclerItemClickListener;

public class FavouriteChannelListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Assigned in onViewCreated; refresh() and onLoadFinished dereference it, so they must not run
     * before the view exists.
     */
    TextView emptyView;
    private RecyclerView channelList = null;
    /**
     * Created in onViewCreated only when null, and set back to null in onDestroyView, so each new
     * view builds a fresh adapter. onLoadFinished and clearAdapter do nothing while it is null.
     */
    private ChannelCursorAdapter adapter = null;
    private TextView placeholder = null;

    /**
     * Implemented by whichever host findListener returns; both fabClicked and the
     * channel_list_icon click pass this fragment and the clicked view.
     */
    public interface FabClickListener {

        void onFabClicked(FavouriteChannelListFragment caller, View fab);

    }

    private void syncFavouriteState() {


        if (App.getInstance().isActionFavorites()) {
        }

    }

    /**
     * Only loader id 0 gets a loader, and only for the scopes "LiveTV" and "Radio", compared
     * exactly; any other id or scope, for example "livetv", returns null. The selection args come
     * from getFavoriteChannelsArray, and the rows are sorted ascending by channel_order.
     */
    @Override
    public Loader<Object> onCreateLoader(int loaderId, Bundle args) {
        Loader cursorLoader = null;


        if (App.favoritesScope.equals("LiveTV")) {
            if (loaderId == 0) {

                cursorLoader = new CursorLoader(getActivity(), DataContentProvider.channelsUri, null,
                        App.getInstance().buildFavoriteSelection(), App.getInstance().getFavoriteChannelsArray(), "channel_order" + " ASC");

                if (cursorLoader != null) {
                    Log.d("NoFAvFound", "TV not null");
                }

                if (cursorLoader == null) {
                    Log.d("NoFAvFound", "No fav found in TV");
                }
                return cursorLoader;
            }

        } else if (App.favoritesScope.equals("Radio")) {
            if (loaderId == 0) {


                cursorLoader = new CursorLoader(getActivity(), DataContentProvider.radioChannelsUri, null,
                        App.getInstance().buildFavoriteSelection(), App.getInstance().getFavoriteChannelsArray(), "channel_order" + " ASC");

                if (cursorLoader != null) {
                    Log.d("NoFAvFound", "Radio not null");
                }


                if (cursorLoader == null) {
                    Log.d("NoFAvFound", "No fav found in Radio");
                }
                return cursorLoader;
            }

        }

        return null;
    }

    /**
     * Restarts loader 0 and sets visibility at once from the favourite count, without waiting for
     * the query; onLoadFinished sets it again when the cursor arrives.
     */
    public void refresh() {
        super.getLoaderManager().restartLoader(0, null, this);
        syncFavouriteState();
        if (App.getInstance().getFavoriteChannelsCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object cursor) {
        // Only loader 0's result is swapped in. The visibility below still runs for any loader id
        // and uses App's favourite count rather than the cursor's row count.
        if (loader.getId() == 0) {
            if (adapter != null) {
                adapter.swapCursor((Cursor) cursor);
            }
        }


        if (App.getInstance().getFavoriteChannelsCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only asks the adapter to redraw; the cursor it holds is kept.
     */
    public void clearAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void fabClicked(View fab) {
        FabClickListener listener = (FabClickListener) findListener(FabClickListener.class);
        if (listener != null) {
            listener.onFabClicked(this, fab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel_list, container, false);
    }

    /**
     * Detaching the adapter from the RecyclerView and dropping it lets onViewCreated attach a new
     * one to the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (channelList != null) {
            channelList.setAdapter(null);
        }
        adapter = null;
    }

    /**
     * Called through the event bus while registered; any GroupCriteria re-runs the favourites
     * query, and the criteria value itself is not read.
     */
    public void onEventMainThread(GroupCriteria criteria) {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getInstance().getEventBus().register(this);
        try {
            // A failure here is only logged; the event bus registration above stays in place.
            getLoaderManager().restartLoader(0, null, this);

        } catch (Exception e) {
            Log.e("Error", "Error while loading favourite fragment");
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so events stop reaching a stopped fragment.
        App.getInstance().getEventBus().unregister(this);
    }

    /**
     * App.recentChannelList is replaced only by a non-empty stored list; an empty or null stored list
     * leaves the static field as it was.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        syncFavouriteState();
        if (App.getInstance().getRecentChannelList() != null) {
            if (App.getInstance().getRecentChannelList().size() > 0) {
                App.recentChannelList = App.getInstance().getRecentChannelList();
            }
        }

        if (adapter == null) {
            adapter = new ChannelCursorAdapter(getActivity(), null);
        }

        emptyView = (TextView) view.findViewById(R.id.no_results);
        channelList = (RecyclerView) view.findViewById(R.id.channel_list);

        // Same count-based visibility rule as refresh() and onLoadFinished, applied before any
        // cursor has loaded.
        if (App.getInstance().getFavoriteChannelsCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
        }

        GridLayoutManager sglm = new GridLayoutManager(getActivity(), 5);
        channelList.setLayoutManager(sglm);
        channelList.setHasFixedSize(false);
        channelList.setAdapter(adapter);

        // Only onItemClickWithEvent acts; plain onItemClick is left empty.
        channelList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), channelList,
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                    }

                    @Override
                    public void onItemClickWithEvent(View view, int position, MotionEvent e) {

                        // Duplicates are found by title. For example, with recent titles "News"
                        // and "Sport", tapping "Sport" sets the flag and the list is left
                        // unchanged.
                        boolean foundDuplicate = false;

                        if (App.recentChannelList != null) {
                            for (int i = 0; i < App.recentChannelList.size(); i++) {
                                if (adapter.getChannel(view).getTitle().equals(App.recentChannelList.get(i).getTitle())) {
                                    foundDuplicate = true;
                                }
                            }
                        }

                        if (!foundDuplicate) {
                            App.recentChannelList.add(adapter.getChannel(view));
                            App.getInstance().setRecentChannelList(App.recentChannelList);
                        } else if (App.recentChannelList.size() == 0) {
                            App.recentChannelList.add(adapter.getChannel(view));
                            App.getInstance().setRecentChannelList(App.recentChannelList);
                        }

                        // Playback is started through both the static HomeActivityV2 call and
                        // App's channel manager. The host activity is then cast to HomeActivityV2
                        // to refresh the favourite button with the channel id as a string.
                        HomeActivityV2.playChannel(adapter.getChannel(view));
                        App.getInstance().getChannelManager().playChannel(adapter.getChannel(view), false);
                        ((HomeActivityV2) getActivity()).updateFavoriteButton(String.valueOf(adapter.getChannel(view).getChannelId()));
                    }
                }));

        // Does the same as fabClicked, with the icon view as the argument.
        view.findViewById(R.id.channel_list_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavouriteChannelListFragment.FabClickListener listener = (FavouriteChannelListFragment.FabClickListener) findListener(FavouriteChannelListFragment.FabClickListener.class);
                if (listener != null) {
                    listener.onFabClicked(FavouriteChannelListFragment.this, v);
                }
            }
        });

    }

}
