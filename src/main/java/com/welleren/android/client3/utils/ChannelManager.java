/*
 * Keeps the local channel catalog and a stored list of channel ids in step with the server, and
 * tracks which channel is playing and for how long. updateChannels chains a profile request, a
 * channel-list request whose entries are written into separate TV and radio tables through the
 * content provider, a pass that trims and tops up the stored id list, and a save of the sync time,
 * then starts fetchFavoriteChannels. Channel switches go through playChannel, which records the id
 * as recent, times the channel being left and posts the new selection as a sticky SelectableItem
 * on the EventBus. The stored id list lives under one shared-preferences key that both the
 * recent-channel push and the sync handler rewrite, and every write reposts a sticky IdCriteria.
 * The two Subscription fields make updateChannels and fetchFavoriteChannels start a new request
 * only when none of their own kind is in flight.
 */
package com.welleren.android.client3.utils;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.app.AppConfig;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.model.channel.Language;
import com.welleren.android.client3.model.criteria.IdCriteria;
import com.welleren.android.client3.model.criteria.Label;
import com.welleren.android.client3.model.criteria.NameCriteria;
import com.welleren.android.client3.model.criteria.SelectableItem;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.model.response_bodies.ChannelsListResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.GetFavoriteChannelsResponse;
import com.welleren.android.client3.rest.model.response_bodies.UserProfileResponseBody;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Handles channel-related operations
 */
public class ChannelManager {
    /**
     * Application context, so the manager outlives any Activity without holding it; used for
     * preferences, content resolver queries and toasts.
     */
    private final Context context;
    private final ChangeListener listener;
    private final EventBus eventBus;
    /**
     * Non-null while a channel update chain runs; updateChannels starts nothing while it is set,
     * and the subscriber's onCompleted or onError sets it back to null.
     */
    private Subscription channelUpdateSub = null;
    /**
     * Same guard as channelUpdateSub, but for fetchFavoriteChannels; cleared only by the fetch's
     * terminal event.
     */
    private Subscription favoriteSub = null;
    /**
     * The channel that was active before the latest switch, or the one savePreviousChannel
     * captured; getLastChannel returns it and clearLastChannel drops it.
     */
    private Channel currentChannel = null;
    /**
     * Epoch ms of the latest switch; -1 after resetSwitchTime, until the next playChannel or
     * setSwitchTime.
     */
    private long switchTime = -1;
    /**
     * Seconds spent on the channel left at the latest switch; -1 means none is stored, and
     * getWatchDuration then measures the live time since switchTime.
     */
    private long watchDuration = -1;
    ActivityCallback homeActivity;
    public interface ActivityCallback {

    }

    public ChannelManager(Context context, EventBus eventBus, ChangeListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.eventBus = eventBus;

        // Sticky, so any subscriber that registers later still receives the id list as it is
        // stored right now.
        eventBus.postSticky(new IdCriteria(loadFavoriteIds()));
    }

    /**
     * Reads the App's current language and sets it on the App again; the profile step of
     * updateChannels calls this after storing the new profile.
     */
    public static void updateAccountConfig(Context context) {

        Language language = App.getInstance().getCurrentLanguage();
        App.getInstance().setLanguage(language);

        if (language.getIndex() == (0)) {

        } else {

        }

        if (App.getInstance().getUserCancelOn() != null) {

        } else {

        }
    }

    /**
     * Moves the channel id to the front of the stored id list without duplicating it, then keeps
     * at most AppConfig.recentChannelIdLimit entries. With [5,9,3] and a limit of 3, pushing 3 gives
     * [3,5,9], and pushing 7 gives [7,3,5]. Any exception is logged and nothing is saved.
     */
    private void pushRecentChannel(Channel channel) {
        try {
            // The recent list shares the stored key with the list the favorites sync maintains, so
            // a push here also changes what that sync later trims and tops up.
            List<Long> recentChannels = loadFavoriteIds();

            for (Long id : recentChannels) {
                if (id.equals(channel.getChannelId())) {
                    // The break right after remove is required: letting the for-each go on after a
                    // structural change would throw ConcurrentModificationException.
                    recentChannels.remove(id);
                    break;
                }
            }

            recentChannels.add(0, channel.getChannelId());

            int index = 0;
            // Removing through the iterator keeps index counting the original positions, so every
            // entry from position AppConfig.recentChannelIdLimit on is dropped.
            for (Iterator<Long> it = recentChannels.iterator(); it.hasNext(); ) {
                it.next();
                if (index >= AppConfig.recentChannelIdLimit) {
                    it.remove();
                }
                index ++;
            }

            // Saving also reposts the sticky IdCriteria, so listeners see the new order at once.
            saveFavoriteIds(recentChannels);
        } catch (Exception e) {
            Log.e("ChannelManager", "Error :: " + e.getMessage());
        }
    }

    /**
     * Looks only in the TV table by _id and reads the first row; ids that exist only in the radio
     * table are not found through this lookup.
     */
    private Channel loadChannel(long id) {
        Channel result = null;
        Cursor c = context.getContentResolver().query(DataContentProvider.channelsUri, null,
                "_id=?", new String[] { String.valueOf(id) }, null, null);
        if (c != null) {
            c.moveToFirst();
            result = Channel.fromCursor(c);
        }
        CursorUtils.close(c);
        return result;
    }

    /**
     * Builds the map step of fetchFavoriteChannels; it runs on the main thread, after the response
     * is delivered there, and passes the response on unchanged.
     */
    private Func1<GetFavoriteChannelsResponse, GetFavoriteChannelsResponse> createFavoriteChannelsHandler(final Context context) {
        return new Func1<GetFavoriteChannelsResponse, GetFavoriteChannelsResponse>() {
            @Override
            public GetFavoriteChannelsResponse call(GetFavoriteChannelsResponse getFavoriteChannelsResponse) {
                // An empty server list clears the favorites on the App and removes their stored
                // key through clearSession.
                if (getFavoriteChannelsResponse.getFavoriteChannels().isEmpty()) {
                    App.getInstance().clearFavoriteChannels();
                    clearSession();
                } else {
                    App.selectedChannelId = "" + getFavoriteChannelsResponse.getFavoriteChannels();
                    if (getFavoriteChannelsResponse.getFavoriteChannels().isEmpty()) {
                        App.getInstance().setFavoriteCountForScope(0);
                        clearSession();
                    } else {
                        // Stores the first id and the list size before the lists are saved per
                        // scope, so both are set even if the count queries below fail.
                        App.getInstance().setFirstFavoriteChannelId(getFavoriteChannelsResponse.getFavoriteChannels().get(0));
                        App.getInstance().setFavoriteCountForScope(getFavoriteChannelsResponse.getFavoriteChannels().size());

                        // The same id list is saved under both scopes; the count queries below
                        // then check how many of those ids each table really holds.
                        App.getInstance().saveFavoriteChannels(getFavoriteChannelsResponse.getFavoriteChannels(), "LiveTV");
                        App.getInstance().saveFavoriteChannels(getFavoriteChannelsResponse.getFavoriteChannels(), "Radio");

                        try {
                            // count(*) with the App's favorite selection and arguments counts
                            // matching TV rows; for example 5 ids of which 3 are TV channels give
                            // a LiveTV count of 3.
                            Cursor cursor = context.getContentResolver().query(DataContentProvider.channelsUri, new String[]{"count(*) AS count"}, App.getInstance().buildFavoriteSelection(), App.getInstance().getFavoriteChannelsArray(), "channel_order ASC");
                            cursor.moveToFirst();
                            App.getInstance().setScopedFavoriteCount(cursor.getInt(0), "LiveTV");
                            cursor.close();

                            // Same count against the radio table, stored as the Radio count; any
                            // exception in either query leaves the counts set so far as they are.
                            cursor = context.getContentResolver().query(DataContentProvider.radioChannelsUri, new String[]{"count(*) AS count"}, App.getInstance().buildFavoriteSelection(), App.getInstance().getFavoriteChannelsArray(), "channel_order ASC");
                            cursor.moveToFirst();
                            App.getInstance().setScopedFavoriteCount(cursor.getInt(0), "Radio");
                            cursor.close();
                        } catch (Exception ex) {
                        }
                    }

                }

                return getFavoriteChannelsResponse;
            }
        };
    }

    /**
     * Puts a space before and after every id, e.g. [4,17] gives " 4 17 "; null or an empty array
     * gives an empty string.
     */
    private static String joinIds(Integer[] values) {
        final StringBuilder sb = new StringBuilder();

        if (values != null && values.length > 0) {
            sb.append(" ");
            for (Integer iv : values) {
                int v = iv;
                sb.append(String.valueOf(v));
                sb.append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Joins the ids with commas, e.g. [7,3,5] becomes "7,3,5"; null or an empty list stores an
     * empty string, which loadFavoriteIds reads back as an empty list.
     */
    private void saveFavoriteIds(List<Long> channels) {
        final String id_separator = ",";
        StringBuilder sb = new StringBuilder();

        if (channels != null) {
            for (Long iv : channels) {
                long v = iv;
                if (sb.length() != 0) {
                    sb.append(id_separator);
                }

                sb.append(String.valueOf(v));
            }
        }

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("favorite_channels", sb.toString())
                .apply();

        // Reposts the list as read back from preferences, not the argument, so subscribers get
        // exactly what a later load would return.
        eventBus.postSticky(new IdCriteria(loadFavoriteIds()));
    }

    /**
     * Builds the step that writes the channel list to the database; because the inner request
     * subscribes on the io scheduler, this step runs off the main thread.
     */
    private Func1<ChannelsListResponseBody, ChannelsListResponseBody> createChannelListHandler(final Context context) {
        return new Func1<ChannelsListResponseBody, ChannelsListResponseBody>() {
            @Override
            public ChannelsListResponseBody call(ChannelsListResponseBody channelsListResponse) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                if (!channelsListResponse.getChannelList().isEmpty()) {
                    // Both tables are cleared, and only when the response is non-empty, so an
                    // empty response keeps the cached rows. The delete takes effect before the
                    // batch, so if the batch fails the tables stay empty.
                    int result = ChannelManager.this.context.getContentResolver().delete(DataContentProvider.channelsUri, null, null);
                    ChannelManager.this.context.getContentResolver().delete(DataContentProvider.radioChannelsUri, null, null);
                    // The deletes cascade to the channels' shows, so the lineups are due again.
                    App.getInstance().getLineupUpdater().clearLineups();
                    AppLog.info("ChannelManager", "number of del rows: " + result);
                }

                // One counter is shared by both tables, so orders in each table have gaps: TV,
                // Radio, TV in that order gives TV rows 0 and 2 and a radio row 1.
                int orderId = 0;
                for (com.welleren.android.client3.model.channel.Channel c : channelsListResponse.getChannelList()) {
                    // Status code 1 marks a channel to insert; any other code deletes that id from
                    // the TV table only, and the radio table is left untouched.
                    if (1 == c.getStatusCode()) {
                        // Entries missing a title, status, logo or type, or with a type other than
                        // "TV" or "Radio", are neither inserted nor deleted.
                        if (c.getTitle() != null && c.getStatus() != null && c.getLogoUri() != null && c.getChtype() != null) {

                            if (c.getChtype().equals("TV")) {
                                ContentValues cv = new ContentValues();
                                cv.put("channel_order", orderId++);
                                cv.put("_id", c.getChannelIdLong());
                                cv.put("channel_status", c.getStatus());
                                cv.put("channel_title", c.getTitle());
                                cv.put("channel_logo_uri", c.getLogoUri());
                                cv.put("channel_subscription_plan", c.getSubscriptionPlan());
                                // Unparseable tag ids are dropped first, so tags ["3","x"] are
                                // stored as " 3 ".
                                cv.put("channel_tags", joinIds(parseIntList(c.getTagIds())));
                                cv.put("channel_chtype", c.getChtype());
                                ops.add(ContentProviderOperation.newInsert(DataContentProvider.channelsUri)
                                        .withValues(cv)
                                        .withYieldAllowed(true)
                                        .build());
                            } else if (c.getChtype().equals("Radio")) {
                                ContentValues cv = new ContentValues();
                                cv.put("channel_order", orderId++);
                                cv.put("_id", c.getChannelIdLong());
                                cv.put("channel_status", c.getStatus());
                                cv.put("channel_title", c.getTitle());
                                cv.put("channel_logo_uri", c.getLogoUri());
                                cv.put("channel_subscription_plan", c.getSubscriptionPlan());
                                cv.put("channel_tags", joinIds(parseIntList(c.getTagIds())));
                                cv.put("channel_chtype", c.getChtype());
                                ops.add(ContentProviderOperation.newInsert(DataContentProvider.radioChannelsUri)
                                        .withValues(cv)
                                        .withYieldAllowed(true)
                                        .build());
                            }
                        }
                    } else {
                        ops.add(ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(DataContentProvider.channelsUri, c.getChannelIdLong()))
                                .withYieldAllowed(true)
                                .build());
                    }
                }

                try {
                    // All inserts and deletes go in one batch; yield points let other readers get
                    // at the database between operations of a long batch.
                    context.getContentResolver().applyBatch("com.welleren.android.client3.db.content_provider", ops);
                } catch (Throwable ex) {
                    // Rethrowing ends the update chain in onError, which clears channelUpdateSub,
                    // so the sync time is not saved and the next call tries again.
                    throw new RuntimeException(ex);
                }

                // These App fields take the whole response list, including entries that were
                // skipped or deleted above.
                App.pendingCount = channelsListResponse.getChannelList().size();
                App.channelCategories = channelsListResponse.getChannelList();
                App.getInstance().setAllChannelData(channelsListResponse);

                for (int i = 0; i < channelsListResponse.getChannelList().size(); i++) {
                    // Caches each title by channel id for every entry in the response.
                    App.stringCache.put(channelsListResponse.getChannelList().get(i).getChannelId(), channelsListResponse.getChannelList().get(i).getTitle());
                }
                return channelsListResponse;
            }
        };
    }

    /**
     * Written only by the last step of a successful update and by resets, which store 0 to force
     * the next update.
     */
    private void saveLastUpdateTime(long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("last_channel_update_date", timestamp)
                .apply();
    }

    /**
     * Strings that do not parse are skipped, so ["3","x","12"] gives [3,12]; null gives an empty
     * array.
     */
    private static Integer[] parseIntList(List<String> lst) {
        List<Integer> result = new LinkedList<>();
        if (lst != null) {
            for (String s : lst) {
                try {
                    result.add(Integer.parseInt(s));
                } catch (Throwable ignore) { }
            }
        }

        return result.toArray(new Integer[result.size()]);
    }

    /**
     * Drops stored ids that have no row in the TV table, then tops the list up with active
     * channels in response order until it holds AppConfig.recentChannelIdLimit ids. For example, with
     * [5,40] where 40 is gone, a limit of 3 and active channels 8, 9, 11, the result is [5,8,9].
     */
    private Func1<ChannelsListResponseBody,ChannelsListResponseBody> createFavoritesSyncHandler(final Context context) {
        return new Func1<ChannelsListResponseBody,ChannelsListResponseBody>() {
            @Override
            public ChannelsListResponseBody call(ChannelsListResponseBody channelsListResponse) {
                // Saving only when something changed avoids a needless preference write and
                // IdCriteria repost.
                boolean changed = false;
                List<Long> favorites = loadFavoriteIds();

                Set<Long> channelHashSet = new HashSet<>();

                // Reads every _id in the TV table, which the previous step has just rewritten, so
                // ids that exist only in the radio table are removed from the list too.
                Cursor c = context.getContentResolver().query(DataContentProvider.channelsUri, new String[] { "_id" }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        channelHashSet.add(c.getLong(0));
                    } while (c.moveToNext());
                }
                CursorUtils.close(c);

                for (Iterator<Long> it = favorites.iterator(); it.hasNext(); ) {
                    boolean hasId = channelHashSet.contains(it.next());
                    if (!hasId) {
                        it.remove();
                        changed = true;
                    }
                }

                if (favorites.size() < AppConfig.recentChannelIdLimit && channelsListResponse.getChannelList() != null) {
                    for (com.welleren.android.client3.model.channel.Channel channel : channelsListResponse.getChannelList()) {
                        if (favorites.size() >= AppConfig.recentChannelIdLimit) {
                            break;
                        }
                        // Only active channels that are not in the list yet are added, so the list
                        // never gets duplicates here.
                        if (1 == channel.getStatusCode() && !favorites.contains(channel.getChannelIdLong())) {
                            favorites.add(channel.getChannelIdLong());
                            changed = true;
                        }
                    }
                }

                // Runs on the main thread because of the observeOn placed before this step.
                if (changed) {
                    saveFavoriteIds(favorites);
                }

                return channelsListResponse;
            }
        };
    }

    /**
     * Turns off the favorites action, clears the account's user data and session, then opens the
     * splash screen.
     */
    private void restartApp() {
        App.getInstance().setActionFavorites(false);

        App.getInstance().getAccountManager().clearUserData();
        App.getInstance().getAccountManager().clearSession();
        App.getInstance().startActivity(SplashActivity.newIntent(App.getInstance(), false));
    }

    /**
     * Restarts the app on any error or on completion; the update chain removes it from the user
     * repository when a failure's message is "LoginTokenChanged".
     */
    private Observer<Object> tokenObserver = new Observer<Object>() {
        @Override
        public void onNext(Object o) {
            AppLog.debug("Retrofit !!! > ON NEXT");
        }

        @Override
        public void onError(Throwable e) {
            AppLog.error("Retrofit !!! > ON ERROR");
            restartApp();
        }

        @Override
        public void onCompleted() {
            AppLog.debug("Retrofit !!! > ON COMPLETED");
            restartApp();
        }
    };

    /**
     * Only removes the favorites key kept by the App; the id list this class stores is not
     * touched.
     */
    private void clearSession() {
        App.getInstance().removeFavoriteChannelsKey();
    }

    /**
     * Defaults to 0, unlike shouldUpdateChannels which defaults to -1, so a device that never
     * synced sends "0" as the since-time of the channel request.
     */
    private long getLastUpdateTime() {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_channel_update_date", 0);
    }

    /**
     * Entries that do not parse as longs are skipped, so "7,,x,3" gives [7,3] and an empty string
     * gives an empty list; each call returns a new list callers may change.
     */
    private List<Long> loadFavoriteIds() {
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString("favorite_channels", "");
        List<Long> result = new ArrayList<>();
        for (String s : str.split(",")) {
            long v;
            try {
                v = Long.parseLong(s);
            } catch (NumberFormatException e) {
                continue;
            }
            result.add(v);
        }

        return result;
    }

    /**
     * With no stored time (-1) an update is always due; a stored 0 from a reset is also due
     * because the difference far exceeds 30 minutes.
     */
    private boolean shouldUpdateChannels() {
        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("last_channel_update_date", -1);

        if (lastUpdateTime >= 0) {

            long currentTime = System.currentTimeMillis();
            Log.d("get-user-pro", "diffe " + (currentTime - lastUpdateTime));
            // For example, 10 minutes since the last sync (600000 ms) gives false, 31 minutes
            // (1860000 ms) gives true.
            return currentTime - lastUpdateTime > 1800000; // 30 minutes
        }

        return true;
    }

    /**
     * The active channel is whatever playChannel last posted as a sticky SelectableItem; null
     * before any switch or after resetAll removes it.
     */
    public Channel getActiveChannel() {
        SelectableItem item = eventBus.getStickyEvent(SelectableItem.class);
        return item != null ? item.getItem() : null;
    }

    /**
     * Lets callers restart the timing that playChannel and getWatchDuration measure from.
     */
    public void setSwitchTime(long switchTime) {
        this.switchTime = switchTime;
    }

    /**
     * Attempts to switch to the channel with the given ID. Returns true if the channel is about to
     * be changed and false if the current channel is the same.
     */
    public boolean switchToChannel(long id, boolean force) {
        final Channel channel = loadChannel(id);
        return playChannel(channel, force);
    }

    /**
     * Attempts to switch to the given channel. Returns true if the channel is about to
     * be changed and false if the current channel is the same.
     */
    public boolean playChannel(Channel channel, boolean forceReload) {
        final Channel activeChannel = getActiveChannel();

        // Channels are compared by id, so a different Channel object for the same id still counts
        // as the same channel.
        if (!forceReload && activeChannel != null && channel.getChannelId() == activeChannel.getChannelId()) {
            return false;
        }

        // Recorded before the switch is posted; a failure here is logged inside pushRecentChannel
        // and does not stop the switch.
        pushRecentChannel(channel);

        long now = new Date().getTime();
        // Keeps the channel being left so getLastChannel can report it after the sticky event
        // points to the new one.
        currentChannel = activeChannel;
        if (currentChannel != null) {
            // Seconds since the previous switch, e.g. a switch at 10000 ms and now at 70000 ms
            // gives 60.
            watchDuration = (now - switchTime) / 1000;
        }
        switchTime = now;

        // Posting replaces the earlier sticky SelectableItem, which is what getActiveChannel
        // reads.
        eventBus.postSticky(new SelectableItem(channel));

        // The channel left is reported stopped and viewed, then the new one started.
        ChannelPlayTracker.reportChannelSwitched();
        ChannelPlayTracker.reportPlayStarted();

        return true;
    }

    /**
     * Always returns true, whether a new chain was started, skipped because one is running, or
     * skipped because the last sync is recent enough.
     */
    public synchronized boolean updateChannels(final Object uiConnection, final DataRefreshTracker refreshTracker,
                                               final boolean forceRefresh, Boolean updateChannelSelection) {

        // The method is synchronized, so the check and the assignment of channelUpdateSub below
        // cannot race with another caller or with the terminal callbacks, which lock the same
        // object.
        if ((forceRefresh || shouldUpdateChannels()) && channelUpdateSub == null) {
            Log.d("channel update", "!!!");

            final ApiService service = App.getInstance().getUserRepository().getService();
            // The repository is reset before its service is used for the profile and channel-list
            // requests.
            App.getInstance().getUserRepository().reset();
            // The refresh registration is created before the requests and unregistered on both
            // completion and error, so the tracker never keeps a finished update.
            final DataRefreshTracker.DataRefreshRegistration reg = refreshTracker != null
                    ? refreshTracker.addItem(DataRefreshTracker.DataRefreshType.CHANNELS, forceRefresh, null)
                    : null;

            channelUpdateSub = service.getUserProfile(App.getUserIdentifier())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<UserProfileResponseBody, UserProfileResponseBody>() {
                        @Override
                        public UserProfileResponseBody call(UserProfileResponseBody userProfileResponseBody) {

                            Language language = App.getInstance().getCurrentLanguage();
                            App.getInstance().setLanguage(language);

                            // The listener is told before the new type is stored, so the
                            // comparison is against the type the App held up to now.
                            if (listener != null && !(App.getInstance().getUserType().equalsIgnoreCase(userProfileResponseBody.getType()))) {
                                listener.onUserTypeChanged(ChannelManager.this, userProfileResponseBody.getType());
                            }

                            App.getInstance().setEmailSubscribed(userProfileResponseBody.getEmailSmsSubscription());
                            App.getInstance().setUserCreatedAt(userProfileResponseBody.getCreatedAt());
                            App.getInstance().setUserType(userProfileResponseBody.getType());
                            App.getInstance().setUserName(userProfileResponseBody.getFirstName(), userProfileResponseBody.getLastName());
                            App.getInstance().setUserCancelOn(userProfileResponseBody.getCancelOn());
                            App.getInstance().setUserStatus(userProfileResponseBody.getStatus());
                            App.getInstance().setInAppSubscription(userProfileResponseBody.getInAppSubscription());
                            App.getInstance().setUserMerchant(userProfileResponseBody.getMerchant());
                            App.getInstance().setNewUser(userProfileResponseBody.getNewUser());

                            // Remaining free-view seconds are kept only for a new user on a free
                            // account; in every other case they are set to "0".
                            if (App.getInstance().isFree() && userProfileResponseBody.getNewUser()) {
                                App.getInstance().setFreeViewSecondsRemaining(userProfileResponseBody.getFreeViewSecondsRemaining());
                            } else {
                                App.getInstance().setFreeViewSecondsRemaining("0");
                            }
                            App.getInstance().setLastUpdated(Calendar.getInstance().getTimeInMillis());
                            HomeActivityV2.updateFreeTrialUi();
                            updateAccountConfig(context);
                            return userProfileResponseBody;
                        }
                    })
                    .flatMap(new Func1<UserProfileResponseBody, Observable<ChannelsListResponseBody>>() {
                                 @Override
                                 public Observable<ChannelsListResponseBody> call(UserProfileResponseBody userProfileResponseBody) {
                                     // Asks for channels changed since the last saved sync time;
                                     // the flatMap delays this request until the profile step has
                                     // finished.
                                     return service.getListOfChannels(App.getUserIdentifier(), getLastUpdateTime() + "")
                                             .subscribeOn(Schedulers.io());
                                 }
                             }
                    )
                    .map(createChannelListHandler(context))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(createFavoritesSyncHandler(context))
                    .map(new Func1<ChannelsListResponseBody, ChannelsListResponseBody>() {
                        @Override
                        public ChannelsListResponseBody call(ChannelsListResponseBody channelsListResponse) {
                            long currentTime = System.currentTimeMillis();
                            // The time is saved only after the database writes and the favorites
                            // sync succeeded, so a failed run leaves the update due.
                            saveLastUpdateTime(currentTime);

                            if (listener != null) {
                                listener.onChannelsUpdated(ChannelManager.this, uiConnection);
                            }
                            return channelsListResponse;
                        }
                    })
                    .subscribe(new Subscriber<ChannelsListResponseBody>() {
                        @Override
                        public void onCompleted() {
                            // Cleared under the same lock updateChannels uses, so a waiting caller
                            // sees null and may start a new update.
                            synchronized (ChannelManager.this) {
                                channelUpdateSub = null;
                            }

                            if (reg != null) {
                                reg.unregister();
                            }


                        }

                        @Override
                        public void onError(Throwable e) {
                            synchronized (ChannelManager.this) {
                                channelUpdateSub = null;
                            }

                            // Only this error message removes tokenObserver; other errors just end
                            // the run.
                            if ("LoginTokenChanged".equals(e.getMessage())) {
                                App.getInstance().getUserRepository().removeListener(tokenObserver);
                            }

                            if (reg != null) {
                                reg.unregister();
                            }

                        }

                        @Override
                        public void onNext(ChannelsListResponseBody channelsListResponse) {
                            // Each delivered channel list starts a favorites fetch through the
                            // App's channel manager, which fetchFavoriteChannels ignores if one is
                            // already running.
                            App.getInstance().getChannelManager().fetchFavoriteChannels();
                        }
                    });
        }

        return true;
    }

    /**
     * Keeps the playing channel as the last channel, the one that the next switch reports as left.
     */
    public void savePreviousChannel() {
        currentChannel = getActiveChannel();
    }

    /**
     * Stores the moment the play state last changed (a stop or a switch), which getLastExitTime
     * reads back, also after a restart.
     */
    public void persist() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last_exit_time", System.currentTimeMillis()).apply();
    }

    /**
     * Epoch ms stored by persist, 0 before the first one.
     */
    public long getLastExitTime() {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_exit_time", 0);
    }

    /**
     * Returns the channel captured by the latest switch or savePreviousChannel, null after
     * clearLastChannel.
     */
    public Channel getLastChannel() {
        return currentChannel;
    }

    /**
     * Also marks now as the tracker's play start, so later timing counts from this call.
     */
    public void clearLastChannel() {
        ChannelPlayTracker.lastPlayStartMillis = System.currentTimeMillis();

        currentChannel = null;
    }

    /**
     * With switchTime at -1, the next playChannel or setSwitchTime must set it before durations
     * mean anything.
     */
    public void resetSwitchTime() {
        ChannelPlayTracker.lastPlayStartMillis = System.currentTimeMillis();
        switchTime = -1;
    }

    /**
     * With -1, getWatchDuration falls back to the live time since switchTime.
     */
    public void resetWatchDuration() {
        watchDuration = -1;
    }

    public long getSwitchTime() {
        return switchTime;
    }

    /**
     * A stored duration wins; otherwise the live one is used, e.g. switchTime 100000 ms and now
     * 145000 ms gives 45 seconds.
     */
    public long getWatchDuration() {
        long now = new Date().getTime();
        long myWatchDuration = watchDuration < 0 ? (now - switchTime) / 1000 : watchDuration;
        return myWatchDuration;
    }


    /**
     * Deletes all TV rows, clears the stored id list and the favorites key, and stores 0 as the
     * sync time so the next updateChannels runs without forceRefresh.
     */
    public void resetAll() {
        context.getContentResolver().delete(DataContentProvider.channelsUri, null, null);
        // This posts an empty sticky IdCriteria, which the removal below then drops, so the
        // removal must stay after this call.
        saveFavoriteIds(null);
        saveLastUpdateTime(0);
        clearSession();
        eventBus.removeStickyEvent(SelectableItem.class);
        eventBus.removeStickyEvent(IdCriteria.class);
        eventBus.removeStickyEvent(NameCriteria.class);
        eventBus.removeStickyEvent(Label.class);
        if (listener != null) {
            // An empty type tells the listener the user type no longer holds.
            listener.onUserTypeChanged(ChannelManager.this, "");
        }
    }


    /**
     * Synchronized like updateChannels; returns true whether it starts a fetch or one is already
     * running.
     */
    public synchronized boolean fetchFavoriteChannels() {
        if (favoriteSub != null) {
            return true;
        }
        Log.d("fetch favorite channels", "!!!");

        final ApiService service = App.getInstance().getUserRepository().getService();

        favoriteSub = service.getFavoriteChannels(App.getUserIdentifier())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(createFavoriteChannelsHandler(context))
                .subscribe(new Subscriber<GetFavoriteChannelsResponse>() {
                    @Override
                    public void onCompleted() {
                        synchronized (ChannelManager.this) {
                            favoriteSub = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        synchronized (ChannelManager.this) {
                            // On failure the user sees a toast and the player is shown again on
                            // the home screen, so the screen does not stay hidden after a failed
                            // fetch.
                            Toast.makeText(context, "Unable to Load Favorite Channels", Toast.LENGTH_LONG).show();
                            homeActivity = (HomeActivityV2) HomeActivityV2.activityInstance;
                            if (HomeActivityV2.activityInstance instanceof HomeActivityV2) {
                                HomeActivityV2 activity = (HomeActivityV2) HomeActivityV2.activityInstance;
                                if (activity != null) {
                                    activity.setPlayerVisible(true);
                                }
                            }
                            favoriteSub = null;
                        }
                    }

                    @Override
                    public void onNext(GetFavoriteChannelsResponse getFavoriteChannelsResponse) {
                        // Each delivered response makes the player visible when the home screen
                        // instance is a HomeActivityV2.
                        homeActivity = (HomeActivityV2) HomeActivityV2.activityInstance;
                        if (HomeActivityV2.activityInstance instanceof HomeActivityV2) {
                            try {
                                ((HomeActivityV2) HomeActivityV2.activityInstance).setPlayerVisible(true);
                            } catch (Exception e) {
                            }
                        }
                    }
                });

        return true;
    }

    /**
     * Storing 0 makes shouldUpdateChannels report an update as due on its next call.
     */
    public void resetLastUpdate() {
        saveLastUpdateTime(0);
    }

    /**
     * Receives the results of updateChannels and resetAll: onChannelsUpdated after a finished sync
     * with the caller's uiConnection, and onUserTypeChanged when the profile's type differs or on
     * reset.
     */
    public interface ChangeListener {
        void onChannelsUpdated(ChannelManager channelManager, Object uiConnection);
        void onUserTypeChanged(ChannelManager channelManager, String newType);
    }
}
