/*
 * Fetches program guides for the stored TV or radio channels, writes them into the lineups content
 * provider and saves a few picked EPG entries to preferences through EpgListStore. A run loads
 * channel ids in channel_order on an io thread and sends them in one getLineUpForChannelAll
 * request. Each channel's response then passes through the insert stage from createLineupInsert
 * and the inline stage after it; both advance the shared programIndex and add to epgEntries. A
 * last-update time in default preferences limits runs to one per 15 minutes unless assumeSuccess
 * is set, and sticky LineupsUpdated events tell listeners that stored shows changed.
 */
package com.welleren.android.client3.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.model.criteria.LineupsUpdated;
import com.welleren.android.client3.rest.model.response_bodies.LineUpResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.Program;
import com.welleren.android.client3.session.EpgEntry;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LineupUpdater {
    /**
     * Application context, so a long run holds no activity.
     */
    private final Context appContext;
    /**
     * Set only by runs started with ignoreLastCheckDate false, and cleared by their observer when
     * they end; while it is set, updateLineups starts nothing. Reads and writes happen under this
     * object's lock.
     */
    private Subscription subscription = null;
    /**
     * Shared by every channel and by both per-response stages of a run. Each run starts it at 0.
     */
    private int programIndex;
    /**
     * The entries of the current run, which empties it first. Each save writes the whole list.
     */
    List<EpgEntry> epgEntries = new ArrayList<>();

    public LineupUpdater(Context context) {
        appContext = context.getApplicationContext();

    }


    // Stores the EPG entries and replaces the channel's shows in the database, in the lineup table
    // of the given content type ("TV" or "Radio") whatever the UI shows.
    private Func1<LineUpResponseBody, LineUpResponseBody> createLineupInsert(final Context context, String contentType) {
        // Every delete and bulk insert of the stage goes through this typed URI; for the delete,
        // the channel id is appended to it.
        final Uri lineupsUri = DataContentProvider.lineupsUri.buildUpon().appendQueryParameter("type", contentType).build();

        return new Func1<LineUpResponseBody, LineUpResponseBody>() {
            @Override
            public LineUpResponseBody call(final LineUpResponseBody lineUpResponse) {
                // The entry comes from position programIndex of this channel's list, not from its
                // first program. With full lists the counter moves three times per response: here,
                // after the insert, and in the next stage. So channel one gives programs 0 and 2,
                // channel two gives 3 and 5, and channel three gives 6 and 8. A list no longer
                // than the counter adds nothing here.
                if (lineUpResponse.programList != null && programIndex < lineUpResponse.programList.size()) {
                    EpgEntry epgDetails = new EpgEntry();
                    epgDetails.setStartTime(lineUpResponse.programList.get(programIndex).startTime);
                    epgDetails.setEndTime(lineUpResponse.programList.get(programIndex).endTime);
                    epgDetails.setTitle(lineUpResponse.programList.get(programIndex).title);
                    epgDetails.setImage(App.stringCache.get(lineUpResponse.channel_id));
                    epgDetails.setDescription(lineUpResponse.chtype);
                    epgEntries.add(epgDetails);
                    programIndex++;
                } else {
                    Log.d("size is ", "#### insert count is greater and size of pgm guide is " + epgEntries.size());
                }
                // Saving after each stage of each response means a run that stops midway still
                // leaves the entries gathered so far in preferences.
                EpgListStore epgListStore = new EpgListStore(appContext);

                epgListStore.saveEpgList(epgEntries);

                Log.i("LINEUP_BULKINSERT", "call: begin to insert");
                // A channel_id that isn't a number makes Long.valueOf throw; this is outside the
                // try below, so it reaches the run's onError.
                Uri contentUri = ContentUris.withAppendedId(lineupsUri, Long.valueOf(lineUpResponse.channel_id));
                // Old shows are deleted before the new rows go in, so the channel's shows are
                // replaced rather than merged; if the insert then fails, the channel has none.
                App.getInstance().getContentResolver().delete(contentUri, null, null);
                List<ContentValues> cvs = new ArrayList<>();
                if (lineUpResponse.programList != null) {
                    for (Program program : lineUpResponse.programList) {
                        // Each program becomes one row; Show.fromProgram supplies the column
                        // values, and the channel id column is parsed again from the response.
                        Show show = Show.fromProgram(Long.parseLong(lineUpResponse.channel_id), program);
                        ContentValues values = new ContentValues();
                        values.put("show_channel_id", Long.parseLong(lineUpResponse.channel_id));
                        values.put("show_title", show.getTitle());
                        values.put("show_start_time", show.getStartTime());
                        values.put("show_end_time", show.getEndTime());
                        values.put("show_ratings", show.getRatings());
                        values.put("show_image", show.getImage());
                        values.put("show_genres", show.getGenres());
                        values.put("show_description", show.getDescription());
                        cvs.add(values);

                    }

                }
                // A null programList gives an empty array, so after the delete nothing is inserted
                // for that channel.
                ContentValues[] contentValues = new ContentValues[cvs.size()];
                cvs.toArray(contentValues);
                // Any failure in the insert is swallowed, so the run moves on to the next stage;
                // the counter step below is then skipped, and the picks for later channels shift
                // by one.
                try {
                    int count = context.getContentResolver().bulkInsert(lineupsUri, contentValues);
                    Log.i("RELOAD_LINEUP", "onBulkInsert: reload lineup and save to db: " + count);
                    programIndex++;

                    // When lists are full and inserts succeed, the counter here equals 3n-1 after
                    // the nth response. The event therefore fires after responses 2, 7, 12 and so
                    // on, letting listeners reload before the run ends.
                    if (programIndex % 5 == 0) {
                        App.getInstance().getEventBus().postSticky(new LineupsUpdated());
                    }
                } catch (Throwable ignored) {
                }
                // The response passes on unchanged to the next stage.
                return lineUpResponse;
            }
        };
    }

    /**
     * Only "TV" and "Radio" select a table; any other type, or a null cursor, gives an empty list.
     * Ids come back in channel_order.
     */
    private List<Integer> loadChannelIds(String contentType) {
        Cursor cursor = null;
        List<Integer> channelIds = com.google.common.collect.Lists.newArrayList();
        if (contentType.equals("TV")) {
            cursor = appContext.getContentResolver().query(DataContentProvider.channelsUri, new String[]{"_id"}, null, null, "channel_order ASC");

        } else if (contentType.equals("Radio")) {
            cursor = appContext.getContentResolver().query(DataContentProvider.radioChannelsUri, new String[]{"_id"}, null, null, "channel_order ASC");

        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is _id, the only column asked for.
                    channelIds.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        }
        CursorUtils.close(cursor);
        return channelIds;
    }

    /**
     * apply writes in the background; -1 is what isUpdateNeeded reads as never updated.
     */
    private void saveLastUpdateDate(final long millis) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("last_lineups_update_date", millis).apply();
    }

    private boolean isUpdateNeeded() {
        final long lastUpdateMillis = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("last_lineups_update_date", -1);

        // Any negative stored value means no update yet. Otherwise the gap must exceed 15 minutes,
        // which is 900000 ms: a save 900000 ms ago still returns false, and one 900001 ms ago
        // returns true.
        return (lastUpdateMillis < 0 || System.currentTimeMillis() - lastUpdateMillis > 15 * DateUtils.MINUTE_IN_MILLIS);
    }


    public void clearLineups() {
        // Deletes through the base URI, which has no type parameter, then resets the date so the
        // next update runs whatever the 15-minute window says.
        appContext.getContentResolver().delete(DataContentProvider.lineupsUri, null, null);
        saveLastUpdateDate(-1);
    }


    /**
     * A run starts when assumeSuccess is true or the window has passed, and no tracked run is
     * active; otherwise the call returns with nothing registered. ignoreLastCheckDate doesn't
     * decide whether a run starts. It only decides whether the subscription is kept and a final
     * sticky event is posted. The method holds this object's lock while setting up, and the
     * observers take the same lock to clear subscription.
     */
    public synchronized void updateLineups(boolean ignoreLastCheckDate, DataRefreshTracker refreshTracker, boolean assumeSuccess) {
        DataRefreshTracker.DataRefreshRegistration registration = null;
        if ((assumeSuccess || isUpdateNeeded()) && subscription == null) {
            if (refreshTracker != null) {
                // The registration is unregistered on both completion and error, so the tracker
                // sees the run end either way; assumeSuccess is passed through to it.
                registration = refreshTracker.addItem(DataRefreshTracker.DataRefreshType.LINEUPS, assumeSuccess, null);
            }
            Log.d("lineup update", "!!!");
            // Each run picks its EPG entries afresh, as the first run did.
            programIndex = 0;
            epgEntries.clear();

            // OnSubscribe is used raw, so call takes an Object and casts it to forward to
            // emitChannelIds. The channel query runs at subscription time, on the io scheduler
            // chosen below.
            Observable<List<Integer>> channelIdsObservable = Observable.create(new Observable.OnSubscribe() {
                public void emitChannelIds(Subscriber<? super List<Integer>> emitter) {
                    try {
                        final List<Integer> channelIds = loadChannelIds("TV");


                        if (channelIds == null || channelIds.size() == 0) {
                            // An empty channel table is reported as an IllegalStateException
                            // through the error path.
                            emitter.onError(new IllegalStateException("no channels"));
                        }
                        ((Subscriber) emitter).onNext((Object) channelIds);
                        emitter.onCompleted();
                    } catch (Throwable th) {
                        emitter.onError(th);
                    }
                }

                @Override
                public void call(Object o) {
                    emitChannelIds((Subscriber) o);
                }
            });


            // subscribeOn puts the channel query on an io thread, and observeOn moves its result
            // to the main thread. The stages after the service call run on whatever thread the
            // service's observable emits on.
            final Observable<LineUpResponseBody> observable = channelIdsObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<List<Integer>, Observable<String>>() {
                        @Override
                        public Observable<String> call(List<Integer> channelIds) {
                            // List.toString gives "[3, 7, 12]", and dropping the brackets leaves
                            // "3, 7, 12", which is the id list sent to the service.
                            return Observable.just(channelIds.toString().replace("[", "").replace("]", ""));
                        }
                    })
                    .flatMap(new Func1<String, Observable<List<LineUpResponseBody>>>() {
                        @Override
                        public Observable<List<LineUpResponseBody>> call(final String channelIds) {
                            // One request covers every channel; if it fails, the run ends through
                            // onError before any channel's shows are deleted.
                            return App.getInstance().getUserRepository().getService().getLineUpForChannelAll(App.getUserIdentifier(), channelIds, "48");

                        }
                    })
                    .flatMap(new Func1<List<LineUpResponseBody>, Observable<LineUpResponseBody>>() {
                        @Override
                        public Observable<LineUpResponseBody> call(final List<LineUpResponseBody> lineupResponses) {
                            // Emits the responses one at a time in list order, so each passes
                            // through both stages before the next one starts.
                            return Observable.from(lineupResponses);

                        }
                    })
                    .map(createLineupInsert(appContext, "TV"))
                    .map(new Func1<LineUpResponseBody, LineUpResponseBody>() {
                        @Override
                        public LineUpResponseBody call(final LineUpResponseBody lineupResponse) {

                            // Picks again at the counter as the insert stage left it, which gives
                            // the second pick per channel in the trace above.
                            if (lineupResponse.programList != null && programIndex < lineupResponse.programList.size()) {
                                EpgEntry epgDetails = new EpgEntry();
                                epgDetails.setStartTime(lineupResponse.programList.get(programIndex).startTime);
                                epgDetails.setEndTime(lineupResponse.programList.get(programIndex).endTime);
                                epgDetails.setTitle(lineupResponse.programList.get(programIndex).title);
                                epgDetails.setImage(App.stringCache.get(lineupResponse.channel_id));
                                epgDetails.setDescription(lineupResponse.chtype);
                                epgEntries.add(epgDetails);
                                programIndex++;
                            } else {
                                Log.d("size is ", "#### insert count is greater and size of pgm guide is " + epgEntries.size());
                            }
                            EpgListStore epgListStore = new EpgListStore(appContext);

                            epgListStore.saveEpgList(epgEntries);
                            // The date is written per response, so a run that fails after its
                            // first response still counts as a fresh update for isUpdateNeeded.
                            // Only a run with no responses leaves the old date.
                            saveLastUpdateDate(System.currentTimeMillis());
                            return lineupResponse;
                        }
                    });


            // Only this branch stores the subscription, so only these runs hold off later
            // updateLineups calls and post the final sticky LineupsUpdated.
            if (!ignoreLastCheckDate) {
                final DataRefreshTracker.DataRefreshRegistration tracked = registration;
                subscription = observable
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onNext(Object result1) {
                            }

                            @Override
                            public void onError(Throwable e) {

                                synchronized (LineupUpdater.this) {


                                    // Cleared under the lock updateLineups holds while checking
                                    // it, so the next call can start a run.
                                    subscription = null;
                                }
                                if (tracked != null) {
                                    tracked.unregister();
                                }

                            }

                            @Override
                            public void onCompleted() {
                                synchronized (LineupUpdater.this) {
                                    subscription = null;
                                }
                                Log.i("RELOAD_LINEUP", "onCompleted: reload lineup and save to db");
                                App.getInstance().getEventBus().postSticky(new LineupsUpdated());

                                if (tracked != null) {
                                    tracked.unregister();
                                }
                            }
                        });
            } else {
                final DataRefreshTracker.DataRefreshRegistration tracked = registration;
                // The subscription returned here is not kept, so this run can't be cancelled
                // through this object and doesn't hold off later calls.
                observable
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onNext(Object result1) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (tracked != null) {
                                    tracked.unregister();
                                }
                            }

                            @Override
                            public void onCompleted() {
                                if (tracked != null) {
                                    tracked.unregister();
                                }
                            }
                        });
            }
        }
    }

    public synchronized void updateRadioLineups(boolean ignoreLastCheckDate, DataRefreshTracker refreshTracker, boolean assumeSuccess) {
        DataRefreshTracker.DataRefreshRegistration registration = null;
        // Unlike updateLineups, the start check doesn't look at subscription. A radio run with
        // ignoreLastCheckDate false still sets it, which holds off updateLineups until that run
        // ends.
        if (assumeSuccess || isUpdateNeeded()) {
            if (refreshTracker != null) {
                registration = refreshTracker.addItem(DataRefreshTracker.DataRefreshType.LINEUPS, assumeSuccess, null);
            }
            Log.d("lineup update", "!!!");
            // Each run picks its EPG entries afresh, as the first run did.
            programIndex = 0;
            epgEntries.clear();

            Observable<List<Integer>> channelIdsObservable = Observable.create(new Observable.OnSubscribe() {
                public void emitChannelIds(Subscriber<? super List<Integer>> emitter) {
                    try {
                        // Radio channels come from the separate radio channel table.
                        final List<Integer> channelIds = loadChannelIds("Radio");


                        if (channelIds == null || channelIds.size() == 0) {
                            emitter.onError(new IllegalStateException("no channels"));
                        }
                        ((Subscriber) emitter).onNext((Object) channelIds);
                        emitter.onCompleted();
                    } catch (Throwable th) {
                        emitter.onError(th);
                    }
                }

                @Override
                public void call(Object o) {
                    emitChannelIds((Subscriber) o);
                }
            });


            final Observable<LineUpResponseBody> observable = channelIdsObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<List<Integer>, Observable<String>>() {
                        @Override
                        public Observable<String> call(List<Integer> channelIds) {
                            return Observable.just(channelIds.toString().replace("[", "").replace("]", ""));
                        }
                    })
                    .flatMap(new Func1<String, Observable<List<LineUpResponseBody>>>() {
                        @Override
                        public Observable<List<LineUpResponseBody>> call(final String channelIds) {
                            return App.getInstance().getUserRepository().getService().getLineUpForChannelAll(App.getUserIdentifier(), channelIds, "48");

                        }
                    })
                    .flatMap(new Func1<List<LineUpResponseBody>, Observable<LineUpResponseBody>>() {
                        @Override
                        public Observable<LineUpResponseBody> call(final List<LineUpResponseBody> lineupResponses) {
                            return Observable.from(lineupResponses);

                        }
                    })
                    .map(createLineupInsert(appContext, "Radio"))
                    .map(new Func1<LineUpResponseBody, LineUpResponseBody>() {
                        @Override
                        public LineUpResponseBody call(final LineUpResponseBody lineupResponse) {

                            if (lineupResponse.programList != null && programIndex < lineupResponse.programList.size()) {
                                EpgEntry epgDetails = new EpgEntry();
                                epgDetails.setStartTime(lineupResponse.programList.get(programIndex).startTime);
                                epgDetails.setEndTime(lineupResponse.programList.get(programIndex).endTime);
                                epgDetails.setTitle(lineupResponse.programList.get(programIndex).title);
                                epgDetails.setImage(App.stringCache.get(lineupResponse.channel_id));
                                epgDetails.setDescription(lineupResponse.chtype);
                                epgEntries.add(epgDetails);
                                programIndex++;
                            } else {
                                Log.d("size is ", "#### insert count is greater and size of pgm guide is " + epgEntries.size());
                            }
                            EpgListStore epgListStore = new EpgListStore(appContext);

                            epgListStore.saveEpgList(epgEntries);
                            // The date is written per response, as in the TV pipeline.
                            saveLastUpdateDate(System.currentTimeMillis());
                            return lineupResponse;
                        }
                    });


            if (!ignoreLastCheckDate) {
                final DataRefreshTracker.DataRefreshRegistration tracked = registration;
                // As in updateLineups, only this branch records the subscription and posts the
                // final sticky event.
                subscription = observable
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onNext(Object result1) {
                            }

                            @Override
                            public void onError(Throwable e) {

                                synchronized (LineupUpdater.this) {


                                    subscription = null;
                                }
                                if (tracked != null) {
                                    tracked.unregister();
                                }

                            }

                            @Override
                            public void onCompleted() {
                                synchronized (LineupUpdater.this) {
                                    subscription = null;
                                }
                                Log.i("RELOAD_LINEUP", "onCompleted: reload lineup and save to db");
                                App.getInstance().getEventBus().postSticky(new LineupsUpdated());

                                if (tracked != null) {
                                    tracked.unregister();
                                }
                            }
                        });
            } else {
                final DataRefreshTracker.DataRefreshRegistration tracked = registration;
                // Not tracked by subscription, like the matching TV branch.
                observable
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onNext(Object result1) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (tracked != null) {
                                    tracked.unregister();
                                }
                            }

                            @Override
                            public void onCompleted() {
                                if (tracked != null) {
                                    tracked.unregister();
                                }
                            }
                        });
            }
        }
    }
}
