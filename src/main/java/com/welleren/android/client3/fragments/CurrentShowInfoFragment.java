/*
 * Shows the logo, title and start time of the current or next show on the channel most recently
 * picked through the event bus, and reloads when that show ends or the next one starts. A
 * SelectableItem event or the refresh task restarts loader 0 with the channel id and the current
 * time. CurrentShowLoader queries the guide for that channel and turns the first row into a
 * ShowInfoData holding the time of the next change. bindShow fills the views and posts the refresh
 * task for that time on the main handler. Events arrive only between onStart and onStop, and
 * onStop also cancels a pending refresh.
 */
package com.welleren.android.client3.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.model.criteria.SelectableItem;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.AsyncCursorLoader;
import com.welleren.android.client3.utils.MainHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CurrentShowInfoFragment extends BaseFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Object> {
    private ImageView logoView;
    private TextView dateView;
    private TextView titleView;
    /**
     * -1 until the first SelectableItem event arrives; the refresh task reuses the last value
     * stored here.
     */
    private long channelId = -1L;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debugWithTag("CurrentShowInfoFragment", "Show changed, reload", new Object[0]);
            Bundle args = new Bundle();
            args.putLong("channel_id", CurrentShowInfoFragment.this.channelId);
            // The current time becomes the loader's reference time, so the query finds the show
            // airing now or a later one.
            args.putLong("time", System.currentTimeMillis());
            CurrentShowInfoFragment.this.getLoaderManager().restartLoader(0, args, CurrentShowInfoFragment.this);
        }
    };

    public CurrentShowInfoFragment() {
    }

    private void bindShow(CurrentShowInfoFragment.ShowInfoData data) {
        Channel show = data.getShow();
        Show schedule = data.getSchedule();
        // The logo loads asynchronously, with a placeholder until it arrives; with no channel row,
        // resource 0 clears the image.
        if(show != null) {
            Picasso.with(this.getActivity().getApplicationContext()).load(show.getLogo()).placeholder(R.drawable.ic_logo_yip).into(this.logoView);
        } else {
            this.logoView.setImageResource(0);
        }

        // Empty strings replace old text when the load found no row.
        this.dateView.setText(schedule != null?this.formatTime(schedule.getStartTime()):"");
        this.titleView.setText(show != null?show.getTitle():"");
        this.scheduleRefresh(data.getNextUpdate());
    }

    private void scheduleRefresh(long nextUpdate) {
        long now = System.currentTimeMillis();
        // The earlier pending refresh is dropped first, so at most one refresh task is posted at
        // any time.
        MainHandler.getMainHandler().removeCallbacks(this.refreshTask);
        // Long.MAX_VALUE means there is no time to wait for. Otherwise the delay is nextUpdate
        // minus now: for example, a show ending 90000 ms from now is posted 90000 ms ahead and
        // logged as 90 sec.
        if(9223372036854775807L != nextUpdate) {
            MainHandler.getMainHandler().postDelayed(this.refreshTask, nextUpdate - now);
            AppLog.debugWithTag("CurrentShowInfoFragment", "Update show scheduled in %d sec.", new Object[]{Long.valueOf((nextUpdate - now) / 1000L)});
        } else {
            AppLog.debugWithTag("CurrentShowInfoFragment", "Update show not scheduled", new Object[0]);
        }

    }

    @Override
    public android.support.v4.content.Loader<Object> onCreateLoader(int id, Bundle args) {
        // Only id 0 has a loader; the time argument is the reference time passed into the query.
        return id == 0?(android.support.v4.content.Loader<Object>) (android.support.v4.content.Loader) new CurrentShowInfoFragment.CurrentShowLoader(this.getActivity(), args.getLong("channel_id"), args.getLong("time")):null;
    }

    public String formatTime(long time) {
        Date date = new Date(time);
        // For example, 13:05 formats as 1:05 PM in an English locale, using the device's default
        // time zone.
        SimpleDateFormat df2 = new SimpleDateFormat("h:mm a");
        return df2.format(date);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Object> loader) {
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Object> objectK, Object o) {
        // Only id 0 is handled, and its result is the ShowInfoData built by CurrentShowLoader.
        if(objectK.getId() == 0) {
            this.bindShow((CurrentShowInfoFragment.ShowInfoData)o);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_show_info, container, false);
        return view;
    }

    public void onEventMainThread(SelectableItem event) {
        // Delivered on the main thread through the event bus. restartLoader replaces any load
        // still running for the previous channel.
        this.channelId = event.getItem().getChannelId();
        Bundle args = new Bundle();
        args.putLong("channel_id", this.channelId);
        args.putLong("time", System.currentTimeMillis());
        this.getLoaderManager().restartLoader(0, args, this);
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so channel picks made while the fragment is
        // stopped are not received.
        App.getInstance().getEventBus().register(this);
    }

    public void onStop() {
        super.onStop();
        App.getInstance().getEventBus().unregister(this);
        // Without this, the posted task could restart the loader while the fragment is stopped.
        MainHandler.getMainHandler().removeCallbacks(this.refreshTask);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.logoView = (ImageView)view.findViewById(R.id.channel_logo);
        this.dateView = (TextView)view.findViewById(R.id.tvshow_date);
        this.titleView = (TextView)view.findViewById(R.id.tvshow_title);
        this.logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Cursor result that carries the first row's channel and show, plus the time at which the
     * display should refresh.
     */
    private static class ShowInfoData extends AsyncCursorLoader.CursorResult {
        private Channel show;
        private Show schedule;
        private long nextUpdate;

        public ShowInfoData(Cursor cursor, Channel show, Show schedule, long nextUpdate) {
            super(cursor);
            this.show = show;
            this.schedule = schedule;
            this.nextUpdate = nextUpdate;
        }

        public Channel getShow() {
            return this.show;
        }

        public Show getSchedule() {
            return this.schedule;
        }

        public long getNextUpdate() {
            return this.nextUpdate;
        }
    }

    public static class CurrentShowLoader extends AsyncCursorLoader {
        private final long startTime;

        public CurrentShowLoader(Context context, long channelId, long startTime) {
            // The channel id is appended to the guide URI, and rows are sorted by start time
            // ascending, so the earliest match comes first. The lineups URI is handed to the
            // loader as an extra URI.
            super(context, ContentUris.withAppendedId(DataContentProvider.guideUri, channelId), null, buildSelection(startTime), null, "show_start_time ASC", new Uri[]{DataContentProvider.lineupsUri});
            this.startTime = startTime;
        }

        private static String buildSelection(long startTime) {
            // Keeps rows with a missing start or end time, rows airing at t (start <= t < end) and
            // rows starting after t. With t at 10:00, a 9:30-10:30 show and an 11:00 show match,
            // but a 9:00-9:45 show does not.
            return String.format("(%s IS NULL OR %s IS NULL) OR (%s <= %d AND %s > %s) OR (%s > %d)", new Object[]{"show_start_time", "show_end_time", "show_start_time", Long.valueOf(startTime), "show_end_time", Long.valueOf(startTime), "show_start_time", Long.valueOf(startTime)});
        }

        protected CurrentShowInfoFragment.ShowInfoData toShowInfo(Cursor cursor) {
            long nextUpdate = 9223372036854775807L;
            Channel show = null;
            Show schedule = null;
            // An empty cursor leaves show and schedule null and nextUpdate at Long.MAX_VALUE, so
            // no refresh is scheduled.
            if(cursor.moveToFirst()) {
                show = Channel.fromCursor(cursor);
                schedule = Show.fromCursor(cursor);
                // A show airing at startTime sets the refresh at its end; otherwise the refresh is
                // set at its start. With startTime 10:00, a 9:30-10:30 show gives 10:30 and an
                // 11:00 show gives 11:00.
                if(schedule != null && schedule.isAiringAt(this.startTime)) {
                    nextUpdate = schedule.getEndTime();
                } else if(schedule != null) {
                    nextUpdate = schedule.getStartTime();
                }
            }

            return new CurrentShowInfoFragment.ShowInfoData(cursor, show, schedule, nextUpdate);
        }

        @Override
        protected AsyncCursorLoader.CursorResult convertCursor(Cursor cursor) {
            return this.toShowInfo(cursor);
        }
    }
}
