/*
 * Lists the next two upcoming shows on the channel last chosen through a SelectableItem event, and
 * keeps that list current by reloading when the first of them starts. An event stores the channel
 * id and restarts loader 0 with the current time; ComingUpLoader queries lineups starting strictly
 * after that time, and loadShows keeps at most two shows plus the first one's start time.
 * applyResult hands the shows to the adapter and posts refreshTask on the main handler for that
 * start time. refreshTask reloads with a new current time and also sends a "Channel Viewed"
 * analytics event for the active channel. onStop unregisters from the event bus and cancels any
 * pending refresh.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.model.channel.ChannelDetails;
import com.welleren.android.client3.model.criteria.SelectableItem;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStopped;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStoppedRequestBody;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.AsyncCursorLoader;
import com.welleren.android.client3.utils.MainHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.welleren.android.client3.session.UserRepository.ResponseCallback;

public class ComingUpFragment extends BaseFragment implements LoaderCallbacks<Object> {
    private RecyclerView recyclerView = null;
    private ShowAdapter adapter = null;
    /**
     * Stays -1 until the first SelectableItem event; refreshTask reuses whatever value is stored
     * here.
     */
    private long channelId = -1;

    private static final class ShowViewHolder extends RecyclerView.ViewHolder {
        private final TextView timingView;
        private final TextView titleView;
        private final View paddingView;
        public ShowViewHolder(View itemView) {
            super(itemView);
            timingView = (TextView) itemView.findViewById(R.id.currently_playing_ch_timing);
            titleView = (TextView) itemView.findViewById(R.id.currently_playing_ch_title);
            paddingView = itemView.findViewById(R.id.padding);
        }

        /**
         * Twelve-hour format in the default locale and time zone: a start at 14:05 shows as "2:05
         * PM". A new formatter is built on each call.
         */
        public String formatTime(long time) {
            Date d = new Date(time);
            SimpleDateFormat sdf=new SimpleDateFormat("h:mm a");
            return sdf.format(d);
        }

        /**
         * The padding view is shown when the flag is true; the adapter passes true for every row
         * except position 0.
         */
        public void bind(Show show, boolean highlightFirst) {
            timingView.setText(formatTime(show.getStartTime()));
            titleView.setText(show.getTitle());
            paddingView.setVisibility(highlightFirst ? View.VISIBLE : View.GONE);
        }
    }

    private static final class ShowAdapter extends RecyclerView.Adapter<ShowViewHolder> {
        private Context context;
        private List<Show> shows;

        @Override
        public int getItemCount() {
            // A null list yields zero rows, so the list is simply empty before the first load.
            return shows != null ? shows.size() : 0;
        }

        @Override
        public ShowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_coming_up, parent, false);
            return new ShowViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ShowViewHolder holder, int position) {
            holder.bind(shows.get(position), position != 0);
        }

        public void setShows(List<Show> shows) {
            // Copies the list so later changes to the caller's list cannot alter the rows on
            // screen; null is kept and shows as an empty list.
            this.shows = shows != null ? Lists.newArrayList(shows) : null;
            notifyDataSetChanged();
        }
    }

    public static class ComingUpLoader extends AsyncCursorLoader {
        public ComingUpLoader(Context context, long channelId, long when) {
            // Selection built by concatenating two longs; the strict ">" excludes a show starting
            // exactly at `when`. For channel 7 and when 1000 it reads "show_channel_id = 7 AND
            // show_start_time > 1000".
            super(context, DataContentProvider.lineupsUri, null, "show_channel_id = " + String.valueOf(channelId) + " AND show_start_time > " + String.valueOf(when), null, "show_start_time ASC");
        }

        protected ShowResult loadShows(Cursor c) {
            List<Show> list = Lists.newArrayList();
            long nextStartTime = Long.MAX_VALUE;
            if(c.moveToFirst()) {
                // Stops after two shows or at the cursor's end; rows for which Show.fromCursor
                // returns null are skipped but still consume a cursor row.
                while (list.size() < 2) {
                    Show show = Show.fromCursor(c);
                    if(show != null) {
                        list.add(show);
                    }
                    if(!c.moveToNext()) {
                        break;
                    }
                }
                // Only the first show's start time matters; with no shows it stays Long.MAX_VALUE,
                // which scheduleRefresh reads as "nothing to schedule".
                if(list.size() > 0) {
                    nextStartTime = list.get(0).getStartTime();
                }
            }
            return new ShowResult(c, list, nextStartTime);
        }

        /**
         * AsyncCursorLoader calls this with the query cursor, and the returned ShowResult is what
         * onLoadFinished receives and casts.
         */
        @Override
        protected CursorResult convertCursor(Cursor c) {
            return loadShows(c);
        }
    }

    private static class ShowResult extends AsyncCursorLoader.CursorResult {
        private List<Show> shows;
        private long nextStartTime;

        public ShowResult(Cursor cursor, List<Show> shows, long nextStartTime) {
            super(cursor);
            this.shows = shows;
            this.nextStartTime = nextStartTime;
        }

        public List<Show> getShows() {
            return shows;
        }

        public long getNextStartTime() {
            return nextStartTime;
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case 0:
            // args is read directly, so both restart sites must supply a bundle holding
            // "channel_id" and "time".
            return (Loader<Object>) (Loader) new ComingUpLoader(getActivity(), args.getLong("channel_id"), args.getLong("time"));
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object d) {
        if(loader.getId() == 0) {
            // The cast holds because loader 0 is always built as a ComingUpLoader.
            applyResult((ShowResult) d);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coming_up, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(recyclerView != null){
            recyclerView.setAdapter(null);
        }
        // With the adapter cleared, applyResult ignores results that arrive later and schedules no
        // further refresh.
        adapter = null;
    }

    /**
     * Event-bus handler; the current time as the lower bound means only shows that have not yet
     * started are listed.
     */
    public void onEventMainThread(SelectableItem item) {
        channelId = item.getItem().getChannelId();
        Bundle args = new Bundle();
        args.putLong("channel_id", channelId);
        args.putLong("time", System.currentTimeMillis());
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getInstance().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().getEventBus().unregister(this);
        // Cancels the pending refresh so it cannot restart the loader or send analytics while the
        // fragment is stopped.
        MainHandler.getMainHandler().removeCallbacks(refreshTask);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root is the list.
        recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ShowAdapter();
        // ShowAdapter has no constructor, so its context must be set here before the RecyclerView
        // asks for view holders.
        adapter.context = getActivity();
        recyclerView.setAdapter(adapter);
    }

    private static final String TAG = "ComingUpFragment";

    /**
     * Posted to run at the start time of the first listed show.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug(TAG, "Show changed, reload");
            Bundle args = new Bundle();
            args.putLong("channel_id", channelId);
            args.putLong("time", System.currentTimeMillis());
            // Using the current time as the bound drops the show that has just started, so the
            // next two shows are listed.
            getLoaderManager().restartLoader(0, args, ComingUpFragment.this);
            if(App.getInstance().getChannelManager().getActiveChannel() !=null) {
                Date rightNow = new Date();
                // Elapsed viewing time in whole seconds since the last channel switch: 125,400 ms
                // becomes 125 by integer division.
                long diff = rightNow.getTime() - App.getInstance().getChannelManager().getSwitchTime();
                long secondsInMilli = 1000;
                long elapsedTotalTime = (diff / secondsInMilli);
                // For VOD the event carries the channel's own subscription plan and tags text;
                // otherwise the mapper resolves category, language, country and package from the
                // channel's tags.
                if (App.contentType.equals("VOD")) {
                    AnalyticsPropertiesChannelPlayStopped property = new AnalyticsPropertiesChannelPlayStopped(App.getInstance().getChannelManager().getActiveChannel().getTitle(), App.getInstance().getChannelManager().getActiveChannel().getSubscriptionPlan(), App.getInstance().getChannelManager().getActiveChannel().getTagsText(), elapsedTotalTime);
                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), property), new ResponseCallback<Object>(){



                        @Override
                        public void onNext(Object o) {

                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Viewed", "onCompleted: Enter Background");
                        }
                    });


                } else {
                    ChannelDetails d = App.getInstance().getChannelMapper().resolveSelectedTags(App.getInstance().getChannelManager().getActiveChannel());
                    AnalyticsPropertiesChannelPlayStopped property = new AnalyticsPropertiesChannelPlayStopped(App.getInstance().getChannelManager().getActiveChannel().getTitle(), d.getCategory(), d.getLanguage(), d.getCountry(), d.getPackageName(), elapsedTotalTime);
                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), property), new ResponseCallback<Object>() {

                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Viewed", "onCompleted: Enter Background");
                        }
                    });
                }
            }
        }
    };

    private void scheduleRefresh(long nextStartTime) {
        long now = System.currentTimeMillis();

        // Removing any earlier post first keeps at most one refresh pending.
        MainHandler.getMainHandler().removeCallbacks(refreshTask);
        if(Long.MAX_VALUE != nextStartTime) {
            MainHandler.getMainHandler().postDelayed(refreshTask, nextStartTime - now);
            // A show starting 90,000 ms from now logs "90 sec.".
            AppLog.debug(TAG, "Update show scheduled in %d sec.", (nextStartTime - now) / 1000);
        } else {
            AppLog.debug(TAG, "Update show not scheduled");
        }
    }

    private void applyResult(ShowResult result) {
        // Null after onDestroyView; the result is then dropped and no refresh is scheduled.
        if(adapter != null) {
            adapter.setShows(result.getShows());
            scheduleRefresh(result.getNextStartTime());
        }
    }
}
