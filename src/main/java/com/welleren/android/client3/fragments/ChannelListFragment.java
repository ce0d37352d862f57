/*
 * Shows the channel list in a five-column grid backed by loader 0, a cursor loader whose content
 * URI depends on App.favoritesScope: radio channels for "Radio", regular channels otherwise, in
 * every case filtered by the channel mapper's selection and ordered by channel_order. The loader
 * is restarted on every onStart and on every GroupCriteria event received while the fragment is
 * registered on the event bus, and its cursor is swapped into the adapter. Tapping a cell plays
 * that channel through both HomeActivityV2 and the channel manager, then refreshes the host's
 * favorite button. Clicks on the list icon are forwarded to a container found through
 * findListener.
 */
package com.welleren.android.client3.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.model.criteria.GroupCriteria;
import com.welleren.android.client3.utils.ChannelCursorAdapter;
import com.welleren.android.client3.utils.RecyclerItemClickListener;

/**
 * UI fragment. Displays channel list in a grid.
 */
public class ChannelListFragment extends BaseFragment implements LoaderCallbacks<Object> {
    private RecyclerView channelList = null;
    /**
     * Created in onViewCreated and cleared in onDestroyView; onLoadFinished only delivers a cursor
     * while it is non-null.
     */
    private ChannelCursorAdapter channelAdapter = null;
    private TextView titleView = null;
    private ImageView favoriteButton;



    private void checkSessionState() {
        if (App.getInstance().isActionFavorites()) {
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        // "LiveTV" and the fallback branch build the same loader; only "Radio" switches to the
        // radio channels URI, and any id other than 0 yields null.
        if (App.favoritesScope.equals("LiveTV")) {

            switch (id) {
                case 0:
                    // The double cast through the raw Loader type is needed because CursorLoader
                    // is a Loader<Cursor>, not a Loader<Object>.
                    return (Loader<Object>) (Loader) new CursorLoader(getActivity(), DataContentProvider.channelsUri, null, App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");

            }
            return null;
        } else if (App.favoritesScope.equals("Radio")) {
            switch (id) {
                case 0:
                    return (Loader<Object>) (Loader) new CursorLoader(getActivity(), DataContentProvider.radioChannelsUri, null, App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");
            }
            return null;
        } else {
            if (id == 0) {
                return (Loader<Object>) (Loader) new CursorLoader(getActivity(), DataContentProvider.channelsUri, null, App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");
            }

        }

        return null;


    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        // A load can finish after onDestroyView has cleared the adapter; that cursor is then not
        // swapped in.
        if (loader.getId() == 0 && channelAdapter != null) {
            channelAdapter.swapCursor((Cursor) data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (channelList != null) {
            // Detaching the adapter stops the old view hierarchy from holding on to it after the
            // view is destroyed.
            channelList.setAdapter(null);
        }
        channelAdapter = null;

    }

    /**
     * Event-bus handler; restarting rather than reusing loader 0 makes onCreateLoader run again,
     * so the new filter selection and current scope are read.
     */
    public void onEventMainThread(GroupCriteria event) {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so GroupCriteria events only reach the fragment while
        // it is started.
        App.getInstance().getEventBus().register(this);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkSessionState();
        // Looked up in the host activity rather than this fragment's view, and may be absent,
        // hence the null check.
        favoriteButton = (ImageView) getActivity().findViewById(R.id.imageButtonFavorite);
        if (null != favoriteButton) {
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handle the click event for favorite button here
                    HomeActivityV2 myActiv = (HomeActivityV2) HomeActivityV2.activityInstance;
                    // Toggles on the activity's static instance; the button is only refreshed when
                    // a channel is active.
                    myActiv.toggleFavorite();

                    Channel currentChannel = App.getInstance().getChannelManager().getActiveChannel();
                    if (currentChannel != null) {
                        myActiv.updateFavoriteButton(String.valueOf(currentChannel.getChannelId()));
                    }

                }
            });
        }

        // After onDestroyView this is null, so a fresh adapter starts with no cursor and waits for
        // onLoadFinished to supply one.
        if (channelAdapter == null) {
            channelAdapter = new ChannelCursorAdapter(getActivity(), null);
        }
        channelList = (RecyclerView) view.findViewById(R.id.channel_list);

        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 5);
        channelList.setLayoutManager(mGridLayoutManager);
        channelList.setHasFixedSize(false);

        channelList.setAdapter(channelAdapter);
        channelList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), channelList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemClickWithEvent(View view, int position, MotionEvent e) {
                IconClickListener iconClickListener = findListener(IconClickListener.class);
                // When the channel-type label reads the all-channels string, App.isInBackground is
                // set before playback starts.
                if (HomeActivityV2.channelTypeText.getText().toString().equals(getString(R.string.new_all_channels))) {
                    App.isInBackground = true;
                }
                // The channel is read from the tapped view each time; it is played in the activity
                // first, then through the channel manager with false.
                HomeActivityV2.playChannel(channelAdapter.getChannel(view));
                App.getInstance().getChannelManager().playChannel(channelAdapter.getChannel(view), false);
                ((HomeActivityV2) getActivity()).updateFavoriteButton(String.valueOf(channelAdapter.getChannel(view).getChannelId()));


            }
        }));



        view.findViewById(R.id.channel_list_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconClickListener iconClickListener = findListener(IconClickListener.class);

                // findListener can return null when no container implements IconClickListener; the
                // click is then ignored.
                if (iconClickListener != null) {

                    iconClickListener.onIconClick(ChannelListFragment.this, v);
                }

            }
        });


    }

    /**
     * Allows container to know which icon was clicked.
     */
    public interface IconClickListener {
        void onIconClick(ChannelListFragment fragment, View view);
    }


}
