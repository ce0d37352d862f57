/*
 * Application subclass that starts crash reporting, the Facebook and Twitter SDKs and Segment
 * analytics, then builds the app's shared components in onCreate and hands them out through
 * getters reached via the static getInstance(). Most of the other methods are a thin key-value
 * layer over the default SharedPreferences (profile fields, play token, user type, language,
 * screen size), plus Gson JSON snapshots of channels, VOD state and recent lists. Favorites live
 * in separate preference files whose file name and key both end with the static favoritesScope, so
 * changing that field switches which list getFavoriteChannels and the methods built on it see.
 * Network changes travel from NetworkStateReceiver through checkNetworkState to sticky EventBus
 * events. When the UI is hidden, onTrimMemory reports the stop of a playing channel to analytics.
 */
package com.welleren.android.client3.app;

import de.greenrobot.event.EventBus;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterConfig;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.model.channel.ChannelDetails;
import com.welleren.android.client3.model.channel.Language;
import com.welleren.android.client3.model.criteria.NetworkAvailable;
import com.welleren.android.client3.model.criteria.NameCriteria;
import com.welleren.android.client3.model.criteria.NetworkUnavailable;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStopped;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStoppedRequestBody;
import com.welleren.android.client3.rest.model.response_bodies.ChannelsListResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;
import com.welleren.android.client3.rest.model.response_bodies.VodResponse;
import com.welleren.android.client3.session.EpgEntry;
import com.segment.analytics.Analytics;
import com.welleren.android.client3.session.AccountManager;
import com.welleren.android.client3.session.ApiConfig;
import com.welleren.android.client3.session.UserRepository;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.CastController;
import com.welleren.android.client3.utils.ChannelManager;
import com.welleren.android.client3.utils.ChannelTagManager;
import com.welleren.android.client3.utils.DataRefreshTracker;
import com.welleren.android.client3.utils.LineupUpdater;
import com.welleren.android.client3.utils.ObservableCache;

import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps its one instance in a static field so code without a Context reaches components and
 * preferences through App.getInstance(); that field is set only once onCreate runs, so any call
 * before then gets null.
 */
public class App extends Application {
    /**
     * Assigned in onCreate before any component is built, because the ChannelManager listener and
     * onTrimMemory reach components through App.getInstance(); null before onCreate.
     */
    private static App instance = null;
    /**
     * Fixed in the constructor and handed to CastController in onCreate.
     */
    private final String appKey;
    private ChannelTagManager channelMapper;
    /**
     * Created at field initialisation, so unlike the components built in onCreate it exists as
     * soon as the App object does.
     */
    private ObservableCache observableCache = new ObservableCache();
    private ApiConfig apiConfig;
    private UserRepository userRepository;
    private AccountManager accountManager;
    private EventBus eventBus;
    private CastController castController;
    public static List<EpgEntry> channels = new ArrayList<>();


    private com.welleren.android.client3.utils.AdsLoader adsLoader;
    private LineupUpdater lineupUpdater;
    private DataRefreshTracker refreshTracker;
    private ChannelManager channelManager;
    /**
     * These public static fields are process-wide state that other classes read and write
     * directly; they outlive activity recreation but are lost when the process dies, unlike the
     * preference-backed values further down.
     */
    public static HashMap<String, String> stringCache = new HashMap<>();
    public static ArrayList<String> pendingIds = new ArrayList<>();
    public static List<Channel> recentChannelList = new ArrayList<>();
    public static boolean isLoading = false;
    public static int pendingCount;
    private Locale selectedLocale = null;
    // The media mode the user last picked ("LiveTV", "Radio", "VOD"); "" until one is picked
    public static String lastKnownValue = "";
    public static boolean autoPlayOnStart;
    public static ArrayList<String> genreNames = new ArrayList<>();
    public static ArrayList<String> channelNames = new ArrayList<>();
    public static ArrayList<String> tagNames = new ArrayList<>();
    public static ArrayList<String> countryNames = new ArrayList<>();
    public static ArrayList<String> languageNames = new ArrayList<>();
    public static ArrayList<String> categoryNames=new ArrayList<>();
   public static List<com.welleren.android.client3.model.channel.Channel>channelCategories;
    public static Locale currentLocale;
    public static boolean isDebugMode = false;
    public static boolean isVodPlaying = false;
    /**
     * Suffix for the favorites preference file, its list key, the scoped favorite counts and the
     * first-favorite keys; starts as "LiveTV", and each method that reads it uses the scope
     * current at call time.
     */
    public static String favoritesScope = "LiveTV";
    /**
     * onTrimMemory compares this with "VOD" to choose which analytics properties describe the
     * stopped playback.
     */
    public static String contentType = "TV";

    public static boolean isInBackground = false;

    public static List<EpgEntry> favoriteChannelList = new ArrayList<>();
    public static String selectedChannelId = "";

    public static String defaultContentType = "LiveTVorRadio";





    /**
     * Only fields are set here; the Context is not usable until attachBaseContext, so SDK and
     * component setup waits for onCreate.
     */
    public App() {
        this.apiConfig = null;
        this.userRepository = null;
        this.appKey = "YOUR_CAST_APP_ID";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts first so that failures in the SDK and component setup below are
        // captured.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        // Consumer key and secret come from string resources; the config below keeps the SDK's
        // debug mode off while its logger is set to DEBUG level.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.Twitter_CONSUMER_KEY),
                getString(R.string.Twitter_CONSUMER_SECRET));
        TwitterConfig twitterConfig = new TwitterConfig.Builder(getApplicationContext())
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(authConfig)
                .debug(false)
                .build();
        Twitter.initialize(twitterConfig);

        // Set after the three SDKs but before everything below, since ChannelManager's listener
        // and later callbacks reach components through App.getInstance().
        instance = this;

        com.welleren.android.client3.utils.AppLog.configure("WelleRen", false, true);

        // This one bus is shared by the user repository, tag manager and channel manager, and by
        // setUserType and checkNetworkState for their sticky events.
        this.eventBus = new EventBus();
        this.accountManager = new AccountManager(this, new AccountManager.AccountSource() {
        });
        // Receives apiConfig as it stands at this point, plus the shared bus; getUserRepository()
        // returns this object for the analytics calls below and in onTrimMemory.
        this.userRepository = new UserRepository(this.apiConfig, this.eventBus);
        this.refreshTracker = new DataRefreshTracker();
        this.adsLoader = new com.welleren.android.client3.utils.AdsLoader(this);
        // onTrimMemory also uses it to resolve a live or radio channel's category, language,
        // country and package.
        this.channelMapper = new ChannelTagManager(this, this.eventBus);
        this.lineupUpdater = new LineupUpdater(this);
        // The listener ties channel updates to guide and tag refreshes, and user type changes to
        // the stored user type.
        this.channelManager = new ChannelManager(this, this.eventBus,
                new ChannelManager.ChangeListener() {

                    @Override
                    public void onChannelsUpdated(ChannelManager manager, Object userInitiated) {
                        // A reference comparison: only the Boolean.TRUE instance, which autoboxing
                        // of true yields, counts as user initiated; null or any other object gives
                        // false.
                        boolean isUserInitiated = userInitiated == Boolean.TRUE;
                        // TV lineups, radio lineups and then tags are refreshed in that order,
                        // each with the same DataRefreshTracker from App and the same
                        // user-initiated flag.
                        getLineupUpdater()
                                .updateLineups(false, App.getInstance().getRefreshTracker(), isUserInitiated);
                        // The channel rewrite's deletes cascade to the radio guide too.
                        getLineupUpdater()
                                .updateRadioLineups(false, App.getInstance().getRefreshTracker(), isUserInitiated);
                        getChannelMapper()
                                .refreshTags(false, App.getInstance().getRefreshTracker(), isUserInitiated);
                    }

                    // Routes a type reported by ChannelManager through setUserType, so it is both
                    // persisted and posted as a sticky NameCriteria.
                    @Override
                    public void onUserTypeChanged(ChannelManager manager, String type) {
                        setUserType(type);
                    }

                });
        // Built with the application context, so it holds no activity.
        this.castController = new CastController(getApplicationContext(), appKey, null);

        // Reapplies the stored language at start; getCurrentLanguage throws
        // IllegalArgumentException when the stored index matches no entry in AppConfig.languages,
        // which would abort onCreate.
        setLanguage(getCurrentLanguage());

        // Refreshes the stored screen width and height on each process start.
        configureScreenSize();


        // Holds the Segment write key chosen by the switch below; that switch is over the literal
        // "PROD", so the PROD branch is the one that runs.
        String bearerToken = "";

        // Segment write key of the build flavour
        switch ("PROD") {
            case "DEV":
                bearerToken = "YOUR_SEGMENT_WRITE_KEY_DEV";
                break;
            case "INT":
                bearerToken = "YOUR_SEGMENT_WRITE_KEY_DEV";
                break;
            case "TEST":
                bearerToken = "YOUR_SEGMENT_WRITE_KEY_TEST";
                break;
            case "PROD":
                bearerToken = "YOUR_SEGMENT_WRITE_KEY_PROD";
                break;
            default:
                bearerToken = "YOUR_SEGMENT_WRITE_KEY_DEV";
        }

        // The singleton must be installed before any Analytics.with call, which then returns it;
        // the builder also turns on Segment's automatic application lifecycle events.
        Analytics.setSingletonInstance(new Analytics.Builder(this, bearerToken)
                .trackApplicationLifecycleEvents()
                .build());

        Analytics analytics = Analytics.with(this);
        // Reports the application start through the user repository; results and errors are
        // ignored and only completion is logged.
        getUserRepository().sendApplicationStarted(new rx.Observer<Object>() {
            @Override
            public void onNext(Object model) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {
                Log.d("Application stared", "onCompleted: " );
            }
        });
        // Only logs once the Segment destination is ready; nothing waits on it.
        analytics.onIntegrationReady("Segment.io", new Analytics.Callback<Object>() {
            @Override
            public void onReady(Object destination) {
                Log.d("Segment integration!", "onReady" );
            }
        });
    }


    /**
     * MultiDex.install runs here because attachBaseContext precedes onCreate, so classes in
     * secondary dex files are loadable before any SDK or component setup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    /**
     * Measures the default display and stores its pixel size for getScreenWidth and
     * getScreenHeight.
     */
    private void configureScreenSize() {
        // Keeps only the size bits of screenLayout: small, normal, large, xlarge or undefined.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // With only a default branch, the same measuring code runs for every screen size class.
        switch (screenSize) {
            default:
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(displayMetrics);
                // The values are in the orientation current when this runs, so a device started in
                // landscape stores the longer side as width, for example 1920 by 1080.
                int pixelWidth = displayMetrics.widthPixels;
                int pixelHeight = displayMetrics.heightPixels;

                String scaled = "{" + pixelWidth + "," + pixelHeight + "}";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // These are the keys getScreenWidth and getScreenHeight read; both return 0 until
                // this has run once.
                editor.putInt("PREFERENCES_KEY_SCREEN_WIDTH", pixelWidth);
                editor.putInt("PREFERENCES_KEY_SCREEN_HEIGHT", pixelHeight);
                editor.apply();
        }
    }


    /**
     * Called by the system with a trim level; only TRIM_MEMORY_UI_HIDDEN is handled, and only
     * while a channel is active, to send the analytics events for the interrupted playback.
     */
    @Override
    public void onTrimMemory(final int level) {

        super.onTrimMemory(level);
        // The UI went to the background: report the stop of the running playback, once (the
        // higher levels that follow in the background would report it again)
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // With no active channel nothing is reset or reported.
            if (App.getInstance().getChannelManager().getActiveChannel() != null) {

                // Seconds since ChannelManager's last switch time, truncated by integer division.
                long totalWatchTimeOnActiveChannel =
                        (new Date().getTime() - App.getInstance().getChannelManager().getSwitchTime()) / 1000;

                // Seconds since the play tracker's last start, truncated: a start 90,500 ms
                // earlier gives 90; this is the play time sent in both events below.
                long playTime = ((System.currentTimeMillis() -
                        com.welleren.android.client3.utils.ChannelPlayTracker.lastPlayStartMillis) / 1000);

                // The last channel, watch duration and switch time are reset as soon as a channel
                // is active, before and regardless of the player state check below.
                App.getInstance().getChannelManager().clearLastChannel();
                App.getInstance().getChannelManager().resetWatchDuration();
                App.getInstance().getChannelManager().resetSwitchTime();

                // Events go out only if the home screen's static player state is PLAYING; a paused
                // or idle player sends none.
                if (HomeActivityV2.playerState == com.longtailvideo.jwplayer.core.PlayerState.PLAYING) {
                    // VOD playback is described by title, subscription plan and tags text;
                    // anything else by title plus the tag details resolved below.
                    if (App.contentType.equals("VOD")) {
                        AnalyticsPropertiesChannelPlayStopped analyticsPropertiesChannelPlayStopped =
                                new AnalyticsPropertiesChannelPlayStopped(
                                        App.getInstance().getChannelManager().getActiveChannel().getTitle(),
                                        App.getInstance().getChannelManager().getActiveChannel().getSubscriptionPlan(),
                                        App.getInstance().getChannelManager().getActiveChannel().getTagsText(), playTime);

                        // Two events, "Channel Play Stopped" and then "Channel Viewed", are sent
                        // with the same properties object and the account email; their observers
                        // ignore results and errors and only log completion.
                        App.getInstance().getUserRepository().sendAnalyticsEvent(
                                new ChannelPlayStoppedRequestBody(
                                        "Channel Play Stopped",
                                        App.getInstance().getAccountManager().getEmail(),
                                        analyticsPropertiesChannelPlayStopped), new rx.Observer<Object>() {
                                    @Override
                                    public void onNext(Object model) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.d("Channel Play Stopped", "onCompleted: Enter Background");
                                    }
                                });

                        // Same properties as the event above, under the second event name.
                        App.getInstance().getUserRepository().sendAnalyticsEvent(
                                new ChannelPlayStoppedRequestBody(
                                        "Channel Viewed",
                                        App.getInstance().getAccountManager().getEmail(),
                                        analyticsPropertiesChannelPlayStopped), new rx.Observer<Object>() {
                                    @Override
                                    public void onNext(Object model) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.d("Channel Viewed", "onCompleted: Enter Background");
                                    }
                                });

                    } else {

                        // Live or radio channel: the tag manager resolves category, language,
                        // country and package name from the active channel.
                        ChannelDetails channelDetails = channelMapper.resolveSelectedTags(
                                App.getInstance().getChannelManager().getActiveChannel());

                        AnalyticsPropertiesChannelPlayStopped analyticsPropertiesChannelPlayStopped =
                                new AnalyticsPropertiesChannelPlayStopped(
                                        App.getInstance().getChannelManager().getActiveChannel().getTitle(),
                                        channelDetails.getCategory(),
                                        channelDetails.getLanguage(),
                                        channelDetails.getCountry(),
                                        channelDetails.getPackageName(), playTime);

                        // Same pair of events as the VOD branch, in the same order.
                        App.getInstance().getUserRepository().sendAnalyticsEvent(
                                new ChannelPlayStoppedRequestBody(
                                        "Channel Play Stopped",
                                        App.getInstance().getAccountManager().getEmail(),
                                        analyticsPropertiesChannelPlayStopped), new rx.Observer<Object>() {
                                    @Override
                                    public void onNext(Object model) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.d("Channel Play Stopped", "onCompleted: Enter Background");
                                    }
                                });

                        App.getInstance().getUserRepository().sendAnalyticsEvent(
                                new ChannelPlayStoppedRequestBody(
                                        "Channel Viewed",
                                        App.getInstance().getAccountManager().getEmail(),
                                        analyticsPropertiesChannelPlayStopped), new rx.Observer<Object>() {
                                    @Override
                                    public void onNext(Object model) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.d("Channel Viewed", "onCompleted: Enter Background");
                                    }
                                });

                    }
                }
            }
        }
    }

    /**
     * A configuration change such as a rotation brings the system locale back into resources, so a
     * language picked through setLanguage is reapplied to the default locale and the base
     * context's resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // selectedLocale is set only by setLanguage; until then the system locale is left alone.
        if (selectedLocale != null) {
            Locale.setDefault(selectedLocale);
            Configuration config = new Configuration(newConfig);
            config.locale = selectedLocale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Returns null before onCreate has assigned the instance.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * The identifier is the account manager's bearer token, so it changes whenever that token
     * does.
     */
    public static String getUserIdentifier() {
        return getInstance().getAccountManager().getBearerToken();
    }

    /**
     * Stored as a long under its own key; a null argument throws when it is unboxed.
     */
    public void setLastUpdated(Long l) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("PREFERENCES_KEY_LAST_UPDATED", l);
        editor.apply();
    }

    /**
     * Writes the token with apply and then commit; commit writes synchronously, so the token is on
     * disk when the method returns.
     */
    public void setPlayToken(String playToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_PLAY_TOKEN", playToken);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns null when no token was stored or after clearPlayToken.
     */
    public String getPlayToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("PREFERENCES_PLAY_TOKEN", null);
    }

    public void clearPlayToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // SharedPreferences treats a null string value as removal of the key, which is why
        // getPlayToken then returns null.
        editor.putString("PREFERENCES_PLAY_TOKEN", null);
        editor.apply();
        editor.commit();
    }

    /**
     * Null until setUserName has stored a first name; getLastName works the same way for the last
     * name.
     */
    public String getFirstName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fn = prefs.getString("PREFERENCES_KEY_USER_INFO_FIRSTNAME", null);
        return fn;

    }

    public String getLastName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ln = prefs.getString("PREFERENCES_KEY_USER_INFO_LASTNAME", null);
        return ln;
    }

    /**
     * Saves both names in the default preferences, then passes them on to the account manager.
     */
    public void setUserName(String firstName, String lastName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_USER_INFO_FIRSTNAME", firstName);
        editor.apply();
        editor.putString("PREFERENCES_KEY_USER_INFO_LASTNAME", lastName);
        editor.apply();
        getAccountManager().saveUserName(firstName, lastName);
    }

    /**
     * Clears only the default preferences file; favorites kept in their own scoped files through
     * getSharedPreferences are untouched.
     */
    public void clearPreferences(){
        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public void setEmailSubscribed(Boolean isEmailSubscribed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFERENCES_KEY_USER_EMAIL_SUBS", isEmailSubscribed);
        editor.apply();
    }

    /**
     * Saves the whole channel list response as Gson JSON under one key, with commit so the write
     * is finished before returning.
     */
    public void setAllChannelData(ChannelsListResponseBody channelListResponseBody) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(channelListResponseBody);
        editor.putString("all_channel_data_pref", json);
        editor.commit();
    }



    /**
     * Any failure, including a null argument failing to unbox, is caught and leaves the stored
     * flag unchanged.
     */
    public void setInAppSubscription(Boolean isInAppSubscription) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(App.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PREFERENCES_KEY_INAPPSUBSCRIPTION", isInAppSubscription);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive match on the stored user type; the "default" value returned when none is
     * stored matches neither "free" nor "comp".
     */
    public boolean isFreeOrComp() {
        String userType = getUserType();
        return userType.equalsIgnoreCase("free") || userType.equalsIgnoreCase("comp");
    }

    /**
     * True only for "free", in any letter case.
     */
    public boolean isFree() {
        return getUserType().equalsIgnoreCase("free");
    }

    public void noOp() {
    }

    public CastController getCastController() {
        return castController;
    }

    /**
     * With nothing stored, the empty default is parsed and Gson returns null for empty input, so
     * callers get null until setCurrentVodChannel has run.
     */
    public VodResponse getCurrentVodChannel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = prefs.getString("currentVodChannel", "");
        VodResponse response = gson.fromJson(json, VodResponse.class);
        return response;
    }

    /**
     * Stored as Gson JSON with commit; passing null stores the JSON text null, which reads back as
     * null.
     */
    public void setCurrentVodChannel(VodResponse vod) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(vod);
        editor.putString("currentVodChannel", json);
        editor.commit();
    }

    /**
     * Returns null until setFirstChannel has stored a channel, as Gson yields null for the empty
     * default.
     */
    public Channel getFirstChannel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = prefs.getString("firstChannelInList", "");
        Channel obj = gson.fromJson(json, Channel.class);
        return obj;
    }

    public void setFirstChannel(Channel channel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(channel);
        editor.putString("firstChannelInList", json);
        editor.commit();
    }

    /**
     * Each scope has its own preference file and key, both suffixed with the scope, for example
     * file PREFERENCES_KEY_FAVORITE_CHANNELSRadio holding key FAVORITE_CHANNELRadio; the list is
     * written as a JSON array of ids with commit.
     */
    public void saveFavoriteChannels(List<String> favoriteChannels, String scope) {
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_KEY_FAVORITE_CHANNELS" + scope, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(favoriteChannels);
        editor.putString("FAVORITE_CHANNEL" + scope, json);
        editor.commit();
    }

    /**
     * Empties the whole scoped file of the current favoritesScope.
     */
    public void clearFavoriteChannels() {
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_KEY_FAVORITE_CHANNELS" + favoritesScope, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Removes just the list key of the current scope, synchronously and only if it exists;
     * getFavoriteChannels then returns null.
     */
    public void removeFavoriteChannelsKey() {
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_KEY_FAVORITE_CHANNELS" + favoritesScope, Context.MODE_PRIVATE);
        if (prefs.contains("FAVORITE_CHANNEL" + favoritesScope)) {
            prefs.edit().remove("FAVORITE_CHANNEL" + favoritesScope).commit();
        }
    }

    /**
     * Reads the current scope's list, appends the id, then writes that one list to both the LiveTV
     * and Radio scopes, so after this call both scopes hold the same ids.
     */
    public void addFavoriteChannel(String channelId) {
        List<String> favoriteChannels = getFavoriteChannels();
        if (favoriteChannels == null) {
            favoriteChannels = new ArrayList<>();
        }

        // No duplicate check: an id added twice is stored twice.
        favoriteChannels.add(channelId);

        saveFavoriteChannels(favoriteChannels, "LiveTV");
        saveFavoriteChannels(favoriteChannels, "Radio");
    }

    /**
     * With no stored list for the current scope nothing is written; otherwise the updated list
     * replaces both the LiveTV and Radio lists.
     */
    public void removeFavoriteChannel(String channelId) {
        List<String> favoriteChannels = getFavoriteChannels();
        if (favoriteChannels == null) {
            return;
        }
        // Removes only the first occurrence of the id; an id not in the list leaves it as it was,
        // and the list is still written back to both scopes.
        favoriteChannels.remove(channelId);
        saveFavoriteChannels(favoriteChannels, "LiveTV");
        saveFavoriteChannels(favoriteChannels, "Radio");
    }

    /**
     * Returns null when the current scope has never had a list saved, which callers can tell apart
     * from an empty saved list.
     */
    public ArrayList<String> getFavoriteChannels() {
        ArrayList<String> favoriteList = null;
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_KEY_FAVORITE_CHANNELS" + favoritesScope, Context.MODE_PRIVATE);
        if (prefs.contains("FAVORITE_CHANNEL" + favoritesScope)) {
            String json = prefs.getString("FAVORITE_CHANNEL" + favoritesScope, null);
            Gson g = new Gson();
            String[] favoriteItems = g.fromJson(json, String[].class);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
            // addFavoriteChannel and removeFavoriteChannel can change.
            List<String> convertedList = Arrays.asList(favoriteItems);
            favoriteList = new ArrayList<>(convertedList);
        }
        return favoriteList;
    }

    /**
     * False until setActionFavorites stores true.
     */
    public boolean isActionFavorites() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean actionFavorites = prefs.getBoolean("PREFERENCE_KEY_ACTION_FAVORITES", false);
        return actionFavorites;
    }

    public void setActionFavorites(boolean actionFavorites) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFERENCE_KEY_ACTION_FAVORITES", actionFavorites);
        editor.apply();
    }

    /**
     * A missing list becomes an empty array, so callers never get null here.
     */
    public String[] getFavoriteChannelsArray() {
        ArrayList<String> favoriteChannels = getFavoriteChannels();
        return favoriteChannels != null ? favoriteChannels.toArray(new String[favoriteChannels.size()]) : new String[0];
    }

    /**
     * Builds a SQL selection with one placeholder per favorite id; the arguments come from
     * getFavoriteChannelsArray, and both read favoritesScope, so the scope must not change between
     * the two calls.
     */
    public String buildFavoriteSelection() {
        String[] favoritesArray = getFavoriteChannelsArray();
        String selection = "_id in (";
        for (int i = 0; i < favoritesArray.length; i++) {
            selection += "?, ";
        }

        // For three ids the loop gives "_id in (?, ?, ?, ", the last two characters are cut and
        // ")" added, giving "_id in (?, ?, ?)"; with no ids the result is "_id in ()".
        selection = favoritesArray.length > 0 ? selection.substring(0, selection.length() - 2) + ")" : selection + ")";
        return selection;
    }

    /**
     * Clears the identity Segment keeps for the current user, so later events are not tied to it.
     */
    public void resetAnalytics() {
        Analytics.with(getApplicationContext()).reset();
    }

    /**
     * The TypeToken keeps the generic element type, so Gson builds Channel objects rather than
     * maps; returns null when nothing is stored or after clearRecentChannelList.
     */
    public List<Channel> getRecentChannelList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String json = prefs.getString("recent_channel_list", "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<Channel>>() {
        }.getType();
        List<Channel> recentList = gson.fromJson(json, type);
        return recentList;
    }

    /**
     * Serialised with the same List<Channel> type that getRecentChannelList reads back, and
     * committed synchronously.
     */
    public void setRecentChannelList(List<Channel> list) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<Channel>>() {
        }.getType();
        String json = gson.toJson(list, type);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recent_channel_list", json);
        editor.commit();
    }

    /**
     * Stores an empty string rather than removing the key; getRecentChannelList reads that back as
     * null.
     */
    public void clearRecentChannelList() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("recent_channel_list", "");
        editor.commit();
    }

    /**
     * True until setFirstTime(false) has been stored.
     */
    public boolean isFirstTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("PREFERENCES_KEY_FIRST_TIME", true);
    }

    public void setFirstTime(boolean isFirstTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFERENCES_KEY_FIRST_TIME", isFirstTime);
        editor.apply();
    }

    /**
     * Returns "default" when no type is stored; isFree and isFreeOrComp rely on this.
     */
    public String getUserType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ut = prefs.getString("PREFERENCES_KEY_USER_TYPE", "default");
        return ut;
    }

    /**
     * The new type is saved and then posted as a sticky NameCriteria, so subscribers that register
     * later still receive the latest type.
     */
    public void setUserType(String userType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_USER_TYPE", userType);
        editor.apply();
        getInstance().getEventBus().postSticky(new NameCriteria(userType));
    }

    /**
     * The count is kept as a string; null until first set.
     */
    public String getFreeViewSecondsRemaining() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ut = prefs.getString("PREFERENCES_FREE_VIEW_SECONDS_REMAINING", null);
        return ut;
    }

    /**
     * The argument is parsed only to check its sign: a negative value stores "0" and a value of 0
     * or more is stored as given, so "-5" stores "0" and "120" stores "120".
     */
    public void setFreeViewSecondsRemaining(String seconds) {
        try {
            // A null or non-numeric string throws here; the catch below swallows it and the
            // previous value stays.
            int freeViewSecondsRemaining = Integer.parseInt(seconds);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            if (freeViewSecondsRemaining >= 0) {
                editor.putString("PREFERENCES_FREE_VIEW_SECONDS_REMAINING", seconds);
                editor.apply();
            } else {
                editor.putString("PREFERENCES_FREE_VIEW_SECONDS_REMAINING", "0");
                editor.apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null until setUserStatus has run; getUserMerchant and getUserCancelOn follow the same
     * pattern with their own keys.
     */
    public String getUserStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fn = prefs.getString("PREFERENCES_KEY_USER_STATUS", null);
        return fn;
    }

    public void setUserStatus(String userStatus) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_USER_STATUS", userStatus);
        editor.apply();
    }

    public void setPaymentPlatform(String paymentPlatform) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_PAYMENT_PLATFORM", paymentPlatform);
        editor.apply();
    }

    public String getUserMerchant() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fn = prefs.getString("PREFERENCES_KEY_USER_MERCHANT", null);
        return fn;
    }

    public void setUserMerchant(String userMerchant) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_USER_MERCHANT", userMerchant);
        editor.apply();
    }

    /**
     * False when never set.
     */
    public Boolean isNewUser() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean fn = prefs.getBoolean("PREFERENCES_KEY_IS_NEW_USER", false);
        return fn;
    }

    public void setNewUser(Boolean isNewUser) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFERENCES_KEY_IS_NEW_USER", isNewUser);
        editor.apply();
    }

    /**
     * Keeps only a salted PBKDF2 hash of the password (salt and hash in Base64, joined by ':'),
     * never the password itself.
     */
    public void setUserPassword(String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // A fresh 16-byte random salt on each call, so the same password gives a different stored
        // value every time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            // 10,000 iterations and a 256-bit key length give a 32-byte hash; checking a password
            // later needs the stored salt and these same two numbers.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // NO_WRAP keeps the Base64 on one line; 16 salt bytes become 24 characters and 32 hash
            // bytes 44, so the stored value is 69 characters with the colon.
            editor.putString("PREFERENCES_KEY_USER_PASSWORD", Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // If the algorithm is unavailable, the key is removed so no hash of an earlier
            // password is left behind.
            editor.remove("PREFERENCES_KEY_USER_PASSWORD");
        }
        // One apply covers either the new hash or the removal.
        editor.apply();
    }

    public void setUserCancelOn(String cancelOn) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_USER_CANCEL_ON", cancelOn);
        editor.apply();
    }

    public String getUserCancelOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fn = prefs.getString("PREFERENCES_KEY_USER_CANCEL_ON", null);
        return fn;
    }

    public void setUserCreatedAt(String createdAt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCES_KEY_USER_CREATED_AT", createdAt);
        editor.apply();
    }

    /**
     * Writes the count under the key of the current favoritesScope; setFavoriteChannelCount writes
     * the same key.
     */
    public void setFavoriteCountForScope(int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFERENCES_KEY_FAVORITE_CHANNELS_COUNT" + favoritesScope, count);
        editor.apply();
    }

    /**
     * Reads the same key as getFavoriteChannelCount, defaulting to 0.
     */
    public int getFavoriteChannelsCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int favoriteChannelsCount = prefs.getInt("PREFERENCES_KEY_FAVORITE_CHANNELS_COUNT" + favoritesScope, 0);
        return favoriteChannelsCount;
    }

    /**
     * Same key pattern with an explicit scope, so one scope's count can be written while another
     * scope is current.
     */
    public void setScopedFavoriteCount(int count, String scope) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFERENCES_KEY_FAVORITE_CHANNELS_COUNT" + scope, count);
        editor.apply();
    }

    public int getFavoriteChannelCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int favoriteChannleCount = prefs.getInt("PREFERENCES_KEY_FAVORITE_CHANNELS_COUNT" + favoritesScope, 0);
        return favoriteChannleCount;
    }

    public void setFavoriteChannelCount(int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFERENCES_KEY_FAVORITE_CHANNELS_COUNT" + favoritesScope, count);
        editor.apply();
    }

    /**
     * Uses the fixed key favrChannleCount, separate from the scoped count keys above.
     */
    public void setFavrChannelCount(int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("favrChannleCount", count);
        editor.apply();
    }

    /**
     * The bus created in onCreate; null before that.
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    public ChannelTagManager getChannelMapper() {
        return channelMapper;
    }

    public DataRefreshTracker getRefreshTracker() {
        return refreshTracker;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public com.welleren.android.client3.utils.AdsLoader getAdsLoader() {
        return adsLoader;
    }

    public LineupUpdater getLineupUpdater() {
        return lineupUpdater;
    }

    public ObservableCache getObservableCache() {
        return observableCache;
    }

    /**
     * A static nested class, so it can be created without an App object; it reaches the
     * application through getInstance.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("NetworkStateReceiver", "Network connectivity change");
            // Intents without extras are only logged; the state is checked only when extras are
            // present.
            if (intent.getExtras() != null) {
                App.getInstance().checkNetworkState(context);
            }
        }
    }

    /**
     * Reads the active network from ConnectivityManager and posts a sticky event for the result.
     */
    public void checkNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        if (ni != null && ni.isConnected()) {
            AppLog.info("App", "Network " + ni.getTypeName() + " connected");
            // EventBus keeps one sticky event per event class, and available and unavailable are
            // different classes, so each keeps its own last instance.
            getInstance().getEventBus().postSticky(new NetworkAvailable());
        } else {
            AppLog.debug("App", "There's no network connectivity");
            getInstance().getEventBus().postSticky(new NetworkUnavailable());
        }
    }

    /**
     * The language is stored as an index rather than a locale; with nothing stored, the index read
     * is 0.
     */
    public Language getCurrentLanguage() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentLanguageOffset = prefs.getInt("PREFERENCES_KEY_CURRENT_LANGUAGE",0);
        for (Language language : AppConfig.languages) {
            if (language.getIndex() == currentLanguageOffset) {
                return language;
            }
        }
        // An index with no matching language throws rather than falling back.
        throw new IllegalArgumentException("Saved language is NOT supported language: " + currentLanguageOffset);
    }

    /**
     * Persists the language's index, keeps its locale in selectedLocale for
     * onConfigurationChanged, sets it as the JVM default and pushes it into the application
     * resources.
     */
    public void setLanguage(Language targetLanguage) {
        Configuration config = getInstance().getResources().getConfiguration();
        if (!"".equals(targetLanguage) && !config.locale.getLanguage().equals(targetLanguage)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Saved first so getCurrentLanguage returns this language on the next start.
            editor.putInt("PREFERENCES_KEY_CURRENT_LANGUAGE", targetLanguage.getIndex());
            editor.apply();

            selectedLocale = targetLanguage.getLocale();
            Locale.setDefault(selectedLocale);
            Configuration configuration = new Configuration(config);
            configuration.locale = selectedLocale;
            getInstance().getResources().updateConfiguration(configuration,
                    getInstance().getResources().getDisplayMetrics());
        }
    }

    /**
     * Per-scope snapshot written by setFirstFavoriteChannel; null when none is stored for the
     * current scope.
     */
    public Channel getFirstFavoriteChannel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = prefs.getString("FirstFavChannelData" + favoritesScope, "");
        Channel obj = gson.fromJson(json, Channel.class);
        return obj;
    }

    public String getResentNumberOrEmail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String resentNumberOrEmail = prefs.getString("resentNumberOrEmail", "");
        return resentNumberOrEmail;
    }

    public void setResentNumberOrEmail(String resentNumberOrEmail) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("resentNumberOrEmail", resentNumberOrEmail);
        editor.apply();
    }

    /**
     * Key suffixed with the current favoritesScope, committed synchronously.
     */
    public void setFirstFavoriteChannel(Channel channel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(channel);
        editor.putString("FirstFavChannelData" + favoritesScope, json);
        editor.commit();
    }

    /**
     * Stores just the id under its own scoped key, separate from the channel snapshot above.
     */
    public void setFirstFavoriteChannelId(String channelId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IdOfFirstFavChannel" + favoritesScope, channelId);
        editor.commit();
    }

    public void setWelcomeOrLoginScreen(String welcomeOrLoginScreen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("welcomeOrLoginScreen", welcomeOrLoginScreen);
        editor.apply();
    }

    public String getWelcomeOrLoginScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String resentNumberOrEmail = prefs.getString("welcomeOrLoginScreen", "");
        return resentNumberOrEmail;
    }

    public void setNonSsoLogin(String isNonSSOlogin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("isNonSSOlogin", isNonSSOlogin);
        editor.apply();
    }

    public String getNonSsoLogin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String isNonSSOlogin = prefs.getString("isNonSSOlogin", "");
        return isNonSSOlogin;
    }

    public void setFirstTimeLoginActivity(String isNonSSOlogin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FirstTimeLoginActivity", isNonSSOlogin);
        editor.apply();
    }

    /**
     * Defaults to "yes" when never set.
     */
    public String getFirstTimeLoginActivity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String isNonSSOlogin = prefs.getString("FirstTimeLoginActivity", "yes");
        return isNonSSOlogin;
    }

    public Boolean getHasToPreDet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean resentNumberOrEmail = prefs.getBoolean("hasToPreDet", false);
        return resentNumberOrEmail;
    }

    public void setHasToPreDet(Boolean hasToPreDet) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasToPreDet", hasToPreDet);
        editor.apply();
    }

    /**
     * Stored with commit under the key getBitratePosition reads.
     */
    public void setBitrate(int pos) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bitratePositon", pos);
        editor.commit();
    }

    /**
     * Defaults to 1 when never set.
     */
    public int getBitratePosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int position = prefs.getInt("bitratePositon", 1);
        return position;
    }

    /**
     * 0 until configureScreenSize has stored a width; getScreenHeight works the same way.
     */
    public int getScreenWidth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int position = prefs.getInt("PREFERENCES_KEY_SCREEN_WIDTH", 0);
        return position;
    }

    public int getScreenHeight() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int position = prefs.getInt("PREFERENCES_KEY_SCREEN_HEIGHT", 0);
        return position;
    }

    /**
     * Replaces the stored positions entirely with the JSON of the new list; nothing is merged with
     * what was saved before.
     */
    public void setVodPositions(List<VODposition> vodPositionsList) {

        if (getInstance().getVodPositions() != null) {
            getInstance().getVodPositions().clear();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(vodPositionsList);
        editor.putString("vod_position", json);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored, as Gson yields null for the empty default; otherwise a
     * list deserialised with the element type kept by the TypeToken.
     */
    public List<VODposition> getVodPositions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        Type type = new TypeToken<List<VODposition>>() {
        }.getType();
        String json = prefs.getString("vod_position", "");
        List<VODposition> positions = gson.fromJson(json, type);
        return positions;

    }
}
