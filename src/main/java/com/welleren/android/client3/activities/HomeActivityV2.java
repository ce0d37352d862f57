/*
 * Runs the main home screen of the streaming client. It builds the player, the channel-list
 * pagers, the EPG, search and filter panels, the settings drawer and the VOD poster grid, and it
 * switches among live TV, radio and VOD from a curved selector panel. Static fields hold the
 * player views, controllers and section names, so public static methods such as playChannel,
 * updateFreeTrialUi and autoPlayFirstChannel depend on the views that onCreate binds. The mode
 * strings kept on App (lastKnownValue, contentType, favoritesScope) decide what onPause, onResume
 * and the free-trial logic do. Channel picks arrive from fragment callbacks, event-bus handlers
 * and activity results and end in PlayerController.playChannel, while CastController callbacks
 * swap the play and pause buttons between local and cast playback.
 */
package com.welleren.android.client3.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.app.AppConfig;
import com.welleren.android.client3.dialogs.BaseDialogFragment;
import com.welleren.android.client3.dialogs.DialogButtonListener;
import com.welleren.android.client3.dialogs.ProgressDialogFragment;
import com.welleren.android.client3.dialogs.TwoButtonDialogFragment;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.fragments.ChannelListFragment;
import com.welleren.android.client3.fragments.ChannelPagerFragment;
import com.welleren.android.client3.fragments.ChangePasswordFragment;
import com.welleren.android.client3.fragments.ContactUsFragment;
import com.welleren.android.client3.fragments.EpgChannelListFragmentNew;
import com.welleren.android.client3.fragments.FavoritesPagerFragment;
import com.welleren.android.client3.fragments.FavouriteChannelListFragment;
import com.welleren.android.client3.fragments.FilterSubCategories;
import com.welleren.android.client3.fragments.PreferencesFragment;
import com.welleren.android.client3.fragments.ProfileSettingsFragment;
import com.welleren.android.client3.fragments.RecentChannelsFragment;
import com.welleren.android.client3.fragments.SearchFragment;
import com.welleren.android.client3.fragments.SettingsListFragment;
import com.welleren.android.client3.fragments.UserInfoFragment;
import com.welleren.android.client3.fragments.VodDescriptionFragment;
import com.welleren.android.client3.session.UserRepository;
import com.welleren.android.client3.model.channel.ChannelDetails;
import com.welleren.android.client3.model.channel.Language;
import com.welleren.android.client3.model.criteria.Label;
import com.welleren.android.client3.model.criteria.NetworkAvailable;
import com.welleren.android.client3.model.criteria.NameCriteria;
import com.welleren.android.client3.model.criteria.SelectableItem;
import com.welleren.android.client3.model.criteria.NetworkUnavailable;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesAddedFavouriteChannel;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayNotAllowed;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStopped;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayNotAllowed;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStoppedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelViewSec;
import com.welleren.android.client3.rest.model.request_bodies.ClearAllUserSession;
import com.welleren.android.client3.rest.model.request_bodies.EpgRefreshedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FavouriteChannelRequestBody;
import com.welleren.android.client3.rest.model.response_bodies.RefreshTokenResponse;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;
import com.welleren.android.client3.rest.model.response_bodies.VodResponse;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.CastController;
import com.welleren.android.client3.utils.ChannelManager;
import com.welleren.android.client3.utils.ChannelPlayTracker;
import com.welleren.android.client3.utils.CountryStateRequests;
import com.welleren.android.client3.utils.DataRefreshTracker;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ForegroundService;
import com.welleren.android.client3.utils.SendVodPositionService;
import com.welleren.android.client3.utils.FragmentUtils;
import com.welleren.android.client3.utils.FreeTrialTimer;
import com.welleren.android.client3.utils.PlayerController;
import com.welleren.android.client3.utils.RecyclerItemClickListener;
import com.welleren.android.client3.utils.VodPosterAdapter;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;

/**
 * Besides being the activity, the class answers callbacks from audio focus, dialogs, the channel
 * list, the EPG, both pagers, search, contact-us, the settings list, the channel manager and the
 * cast controller, so each of those reports back to this one instance.
 */
public class HomeActivityV2 extends HostActivity implements AudioManager.OnAudioFocusChangeListener, DialogButtonListener,
        ChannelListFragment.IconClickListener, EpgChannelListFragmentNew.EpgActionListener,
        ChannelPagerFragment.ChannelPageSelectListener, FavoritesPagerFragment.FavoritesPageSelectListener,
        SearchFragment.CalendarSaveListener, ContactUsFragment.ContactUsListener, SettingsListFragment.SettingItemClickListener, ChannelManager.ActivityCallback,
        CastController.CastControllerListener {

    /**
     * The static views below are looked up in onCreate and then read by the static methods. Each
     * new instance overwrites them, so they point at the views of the most recently created
     * screen.
     */
    public static TextView channelTypeText;
    public static FrameLayout currentShowPanel;
    public static View comingUpView;
    public static ImageView playerForegroundImage;
    public static FrameLayout jwPlayerContainer;
    private static ImageView currentlyPlayingLogo;
    /**
     * These hold the latest subscriptions returned by the observable cache for the trial-seconds
     * report and the session reset; each new request overwrites the field.
     */
    private static Subscription channelViewedSubscription;
    private static Subscription clearSessionSubscription;
    /**
     * The non-media branch of onPause stores IDLE here, and onResume calls resumeIfPaused only
     * when this holds PLAYING.
     */
    public static PlayerState pausedPlayerState;
    public static PlayerController playerController;
    public static Context appContext;
    public static Activity activityInstance;
    public static ImageButton pauseImageButton;
    public static ImageButton playImageButton;
    static TextView currentlyPlayingTitle;
    static TextView currentlyPlayingTiming;
    public static String currentSection;
    public static ChannelPagerFragment channelFragment;
    public static FavoritesPagerFragment radioChannelFragment;
    public static JWPlayerView jwPlayerView;
    public static CastController castController;
    /**
     * Set during logout and cleared by the first onEventMainThread selection that finds the player
     * paused or idle.
     */
    public static boolean pendingPlaybackResume;
    /**
     * Player state that onPause records; onEventMainThread, onAudioFocusChange, onResume and
     * requestAudioFocusForPlayback branch on it.
     */
    public static PlayerState playerState;
    /**
     * Local player state captured when a cast session connects; onPlayerClicked turns a stored
     * PLAYING into PAUSED.
     */
    public static PlayerState lastPlayerState;
    /**
     * Name of the list now on screen, written by the nav icon clicks and the next and previous
     * buttons.
     */
    public static String channelListType;
    /**
     * Holds the filter category that the next call to nextFilterCategory or previousFilterCategory
     * labels before moving on. The Filter icon sets it to Audience.
     */
    public static String filterCategory;
    /**
     * Copy of the play token, refreshed in onCreate and in the non-media branch of onResume.
     */
    public static String mediaSource = "";
    /**
     * Set true by onCreate and cleared by loadChannelList, so only the first
     * updateChannelPanel(true) after creation takes its upgrade-banner branch.
     */
    private static boolean channelsLoaded = true;

    /**
     * onCastPaused sets this and onCastPlaying clears it. onCastStopped restarts local play only
     * while it is false, and onPlayerClicked resumes the cast only while it is true.
     */
    private static boolean chromecastPaused = false;
    /**
     * The original weight sum and panel weights are read once; a negative value means not yet
     * read. Repeated calls to adjustLayoutForScreen then subtract from the layout's first values
     * and not from a sum that has already shrunk.
     */
    private static float layoutWeightSum = -1;
    private static float currentShowWeight = -1;
    private static float comingUpWeight = -1;

    /**
     * Copy of App.isActionFavorites taken in onCreate.
     */
    private static boolean appFeatureEnabled = false;

    public static String selectedFilter = "";

    public static Boolean isActive = true;

    /**
     * Static, so the blinking warning in updateFreeTrialUi starts at most once per process;
     * nothing in this class sets it back to false.
     */
    static Boolean freeTrialWarningShown = false;

    /**
     * Observable-cache key under which clearAllSessions registers its request.
     */
    public static String upgradeResetKey = "KEY_UPGRADE_RESET_CHANNEL";

    LinearLayout navHeader;
    LinearLayout channelsArea;
    ProgressBar channelsProgress;
    RelativeLayout freeTrialBar;

    /**
     * Created in onCreate; it sees every activity result first and handles the subscribe clicks.
     */
    InAppSubscriptionManager billingHelper;

    FavouriteChannelListFragment filterFragment;
    RecentChannelsFragment recentChannelsFragment;
    EpgChannelListFragmentNew epgFragment;
    TextView homeIconText;
    TextView epgIconText;
    TextView searchIconText;
    TextView filterIconText;
    String currentTitle;
    String currentRuntime;
    String currentSummary;
    String currentPoster;
    ImageView vodGridLeft;
    ImageView vodGridRight;
    /**
     * The pending collapse of the curved panel. Live TV and radio clicks remove the old one from
     * handler before they post a new one.
     */
    Runnable hideTabsRunnable;
    ImageView markerArrow;
    private ImageView favoriteButton;
    private com.github.pwittchen.swipe.library.Swipe swipeDetector;
    private LinearLayout curvedView;
    private FrameLayout vodChooserLayout;
    private FrameLayout comingUpHome;
    private ImageView curvedViewArrow;
    private ImageView liveTvButton;
    private ImageView vodButton;
    private ImageView radioButton;
    ProgressBar vodProgress;
    LinearLayout counterParent;
    LinearLayout upgradeTexts;
    TextView upgradeText1;
    TextView upgradeText2;
    TextView upgradeText3;
    RelativeLayout filterParent;
    /**
     * Backing list of vodAdapter. showVodMode replaces it, vodObserver refills it in place, and
     * poster taps index into it.
     */
    ArrayList<VodResponse> vodList;
    VodPosterAdapter vodAdapter;
    /**
     * True while the drawer shows the profile menu. onBackMenu then closes the drawer; otherwise
     * it goes back to that menu.
     */
    Boolean showingMainMenu;
    Timer epgTimer;
    /**
     * False until the timer's first immediate run, so starting the EPG timer does not refresh
     * lineups at once.
     */
    Boolean epgRefreshReady;
    Subscription vodSubscription;
    Subscription vodPositionSubscription;

    private DrawerLayout drawerLayout;
    /**
     * Set in onResume and used by onPause only when the activity is finishing.
     */
    private UserRepository requestQueue;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The show and its time text, set by the calendar callbacks just before addReminderToCalendar
     * reads them.
     */
    private Show pendingEvent;
    private String pendingEventLocation;

    TextView drawerFirstName;
    TextView drawerLastName;

    ImageView filterIcon;
    ImageView homeIcon;
    ImageView searchIcon;
    ImageView epgIcon;

    /**
     * applyPendingSetup acts only when both resumed and pendingSetup are true. onResume sets
     * resumed and the non-media branch of onPause clears it.
     */
    private boolean resumed = false;
    private boolean pendingSetup = false;
    /**
     * Lets onRecentChannelClicked fall back to onEventMainThread; onEventMainThread and onResume
     * clear it.
     */
    private boolean pendingChannelPlay = false;
    /**
     * Restored from the FULLSCREEN entry of the saved state and passed to PlayerController.
     */
    private boolean isFullscreen = false;
    /**
     * showProgressDialog and dismissProgressDialog share this tag, so the dismiss finds the same
     * dialog.
     */
    private final String progressDialogTag = getClass().getName() + "_dialog_progress";

    /**
     * Either "open" or "closed"; the arrow click decides which way to toggle from this value.
     */
    private String curvedViewState = "closed";
    /**
     * The nav icon clicks set this. The delayed collapse runnables fold the curved panel only
     * while it is false.
     */
    private boolean userInteracted = false;
    /**
     * Created with the activity, it runs the curved panel's delayed collapse on the main thread.
     */
    Handler handler = new Handler();

    /**
     * Receives the server's count of remaining free seconds after each view report sent by
     * trackChannelViewed.
     */
    private static Observer<ChannelViewSec> channelViewedObserver = new Observer<ChannelViewSec>() {
        @Override
        public void onCompleted() {
            Log.d("Api ", "**** send response");
        }

        @Override
        public void onError(Throwable e) {
            String errorMessage = (e.getMessage() != null ? e.getMessage()
                    : "Server has returned HTTP 500 error");
            if (e instanceof RetrofitError) {
                errorMessage += " error kind: " + ((RetrofitError) e).getKind().name();
            }
        }

        // Stores the seconds as a string, stops the countdown when they are zero or less, and then
        // redraws the trial labels. For example, a reply of "0" stops the countdown, and
        // updateFreeTrialUi then shows the ended state. The value must parse as an integer.
        @Override
        public void onNext(ChannelViewSec result) {
            Log.d("Api ", "**** - ");
            App.getInstance().setFreeViewSecondsRemaining(result.getSeconds() + "");
            if (Integer.parseInt(result.getSeconds()) <= 0) {
                FreeTrialTimer.stopCountdown();
            }
            updateFreeTrialUi();
        }
    };

    private Observer<Object> signOutObserver = new Observer<Object>() {

        @Override
        public void onCompleted() {
            AppLog.error("Retrofit !!! > ON COMPLETED");
        }

        @Override
        public void onError(Throwable e) {
            AppLog.error("Retrofit !!! > ON ERROR");
            // The local sign-out is done already: close the progress dialog and go to login
            goToLogin();
        }

        // A normal reply takes the same path as an error, so the local sign-out finishes either
        // way.
        @Override
        public void onNext(Object o) {
            goToLogin();
        }

    };

    /**
     * Both the refresh tracker and the pull-to-refresh handler call this. Whatever the tracker
     * holds, it stops the refresh spinner 3000 ms later.
     */
    private DataRefreshTracker.DataRefreshListener channelListObserver = new DataRefreshTracker.DataRefreshListener() {
        @Override
        public void onDataRefresh(DataRefreshTracker clock) {
            boolean active = false;
            for (DataRefreshTracker.DataRefreshItem item : clock.getItems()) {
                if (item.manual) {
                    active = true;
                    break;
                }
            }

            if (HomeActivityV2.this.swipeRefresh != null) {
                HomeActivityV2.this.swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivityV2.this.swipeRefresh.setRefreshing(false);
                    }
                }, 3000L);
            }
        }

    };
    /**
     * Observes the server add request that toggleFavorite starts after it has already changed the
     * local list. On completion it sends a favourite-added analytics event named after the active
     * channel's title and shows a toast. An error only shows the failure toast.
     */
    private Observer<Object> addFavoriteObserver = new Observer<Object>() {
        @Override
        public void onCompleted() {
            Log.d("Streamly_HomeActiviey_Cast", "add favorite channel !!! > ON COMPLETED");
            AnalyticsPropertiesAddedFavouriteChannel properties = new AnalyticsPropertiesAddedFavouriteChannel(App.getInstance().getChannelManager().getActiveChannel().getTitle());
            App.getInstance().getUserRepository().sendFavouriteAdded(new FavouriteChannelRequestBody("Favorite Channel Added", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                @Override
                public void onCompleted() {

                    Log.d("Favourite added", "onCompleted: ");
                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onNext(Object o) {

                }
            });
            Toast.makeText(HomeActivityV2.this, R.string.add_favorite_channel, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(Throwable e) {
            AppLog.error("add favorite channel !!! > ON ERROR");
            Toast.makeText(HomeActivityV2.this, R.string.add_favorite_channel_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNext(Object o) {
            Log.d("Streamly_HomeActiviey_Cast", "add favorite channel !!! > ON NEXT");
        }

    };
    /**
     * Same flow for removal. The analytics call reuses sendFavouriteAdded but sends the event name
     * "Favorite Channel Removed".
     */
    private Observer<Object> removeFavoriteObserver = new Observer<Object>() {
        @Override
        public void onCompleted() {
            Log.d("Streamly_HomeActiviey_Cast", "remove favorite channel !!! > ON COMPLETED");
            AnalyticsPropertiesAddedFavouriteChannel properties = new AnalyticsPropertiesAddedFavouriteChannel(App.getInstance().getChannelManager().getActiveChannel().getTitle());
            App.getInstance().getUserRepository().sendFavouriteAdded(new FavouriteChannelRequestBody("Favorite Channel Removed", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                @Override
                public void onCompleted() {

                    Log.d("Favourite removed", "onCompleted: ");
                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onNext(Object o) {

                }
            });
            Toast.makeText(HomeActivityV2.this, R.string.remove_favorite_channel, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(Throwable e) {
            AppLog.error("remove favorite channel !!! > ON ERROR" + e);
            Toast.makeText(HomeActivityV2.this, R.string.remove_favorite_channel_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNext(Object o) {
            Log.d("Streamly_HomeActiviey_Cast", "remove favorite channel !!! > ON NEXT");
        }

    };

    /**
     * Observes the session-clearing request started by clearAllSessions.
     */
    private Observer<RefreshTokenResponse> resetSessionObserver = new Observer<RefreshTokenResponse>() {
        @Override
        public void onCompleted() {
            Log.d("Api ", "**** send response");
        }

        @Override
        public void onError(Throwable e) {
            String errorMessage = (e.getMessage() != null ? e.getMessage() : "Server has returned HTTP 500 error");
            if (e instanceof RetrofitError) {
                errorMessage += " error kind: " + ((RetrofitError) e).getKind().name();
            }
        }

        // Drops the cached play token, stores the token returned by the server as the account
        // token, and confirms with a toast.
        @Override
        public void onNext(RefreshTokenResponse result) {
            App.getInstance().clearPlayToken();
            App.getInstance().getAccountManager().setToken(result.getToken());
            Toast toast = Toast.makeText(getApplicationContext(), R.string.reset_session_success_message, Toast.LENGTH_LONG);
            toast.show();
            Log.d("Api ", "reset **** - ");
        }

    };
    /**
     * Observable-cache keys for the VOD list request and the VOD position request in loadVodData.
     */
    String vodType = "VOD";
    String vodPositionType = "VODPosition";
    private Observer<List<VodResponse>> vodObserver = new Observer<List<VodResponse>>() {
        @Override
        public void onCompleted() {
            Log.d("Response ", "Response vod completed ");
            vodProgress.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            Log.d("Response ", "Response vod error ");
        }

        // Replaces the contents of the same list that vodAdapter holds, so notifyDataSetChanged
        // shows them. The first item becomes the current VOD, so the reply must hold at least one
        // item, and the cast expects the repository to emit an ArrayList.
        @Override
        public void onNext(List<VodResponse> result) {
            ArrayList<VodResponse> channelArray = (ArrayList<VodResponse>) result;
            vodList.clear();
            vodList.addAll(channelArray);
            App.getInstance().setCurrentVodChannel(vodList.get(0));
            vodAdapter.notifyDataSetChanged();
            Log.d("Response ", "Response vod ");
        }

    };

    private Observer<List<VODposition>> vodPositionObserver = new Observer<List<VODposition>>() {
        @Override
        public void onCompleted() {
            vodProgress.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {

        }

        // Stores the saved playback positions in App. Both VOD observers hide the spinner on
        // completion, so the first of the two requests to finish hides it.
        @Override
        public void onNext(List<VODposition> result) {
            ArrayList<VODposition> VODPostionArry = (ArrayList<VODposition>) result;
            App.getInstance().setVodPositions(result);
        }

    };

    /**
     * Builds the swipe detector that dispatchTouchEvent feeds, and only in the Filter and EPG
     * sections. A left swipe steps forward: to the next filter category, or shiftForward on the
     * EPG. A right swipe steps back. When the VOD chooser grid is visible, either swipe also
     * returns to the player through switchToVod.
     */
    private void setupSwipeGestures() {
        swipeDetector = new com.github.pwittchen.swipe.library.Swipe();
        swipeDetector.setListener(new com.github.pwittchen.swipe.library.SwipeListener() {

            @Override
            public void onSwipingLeft(MotionEvent ev) {
                Log.d("TAG", "swipe Left");
            }

            @Override
            public void onSwipedLeft(MotionEvent ev) {
                Log.d("TAG", "swipe Left");
                if (currentSection.equals("Filter")) {
                    nextButtonClick(null);
                } else if (currentSection.equals("EPG")) {
                    epgFragment.shiftForward(null);
                }
                if (vodChooserLayout.getVisibility() == View.VISIBLE) {
                    switchToVod();
                }
            }

            @Override
            public void onSwipingRight(MotionEvent ev) {
                Log.d("TAG", "swipe Right");
            }

            @Override
            public void onSwipedRight(MotionEvent ev) {
                Log.d("TAG", "swipe Right");
                // Outside Filter this branch treats the section as EPG, since touches reach the
                // detector only in those two. epgFragment is set by the EPG icon click.
                if (currentSection.equals("Filter")) {
                    previousButtonClick(null);
                } else {
                    epgFragment.shiftBack(null);
                }
                if (vodChooserLayout.getVisibility() == View.VISIBLE) {
                    switchToVod();
                }
            }

            @Override
            public void onSwipingUp(MotionEvent ev) {
                Log.d("TAG", "swipe Up");
            }

            @Override
            public void onSwipedUp(MotionEvent ev) {
                Log.d("TAG", "swipe Up");
            }

            @Override
            public void onSwipingDown(MotionEvent ev) {
                Log.d("TAG", "swipe Down");
            }

            @Override
            public void onSwipedDown(MotionEvent ev) {
                Log.d("TAG", "swipe Down");
            }
        });

    }

    /**
     * Puts the profile menu in the drawer and clears its title. The setting items replace it and
     * set showingMainMenu false, so onBackMenu can come back here.
     */
    private void showMainMenu() {
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_container, new ProfileSettingsFragment()).commit();
        ((TextView) findViewById(R.id.menu_title)).setText("");
        showingMainMenu = Boolean.valueOf(true);
    }

    /**
     * Asks the channel manager to reload channels and report progress to the shared refresh
     * tracker; onResume calls it.
     */
    private void refreshChannelsData() {
        App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), true, false);
    }

    /**
     * Reloads tags, ad preferences and lineups through the refresh tracker and registers the
     * country and state requests. It runs on create and whenever the NetworkAvailable event
     * arrives.
     */
    private void resetCachedData() {
        App.getInstance().getChannelMapper().refreshTags(false, App.getInstance().getRefreshTracker(), false);
        App.getInstance().getAdsLoader().refreshPreferences(false, App.getInstance().getRefreshTracker(), false);
        App.getInstance().getLineupUpdater().updateLineups(false, App.getInstance().getRefreshTracker(), true);
        CountryStateRequests.registerCountriesRequest();
        CountryStateRequests.registerStatesRequest();
    }

    /**
     * Asks App to check the network state with this activity. The Retry button of the no-internet
     * dialog calls it as well.
     */
    private void registerAppListener() {
        App.getInstance().checkNetworkState(this);
    }

    /**
     * Rebuilds the screen with the activity_home layout only when a setup is pending and the
     * activity is resumed, and clears the flag so it runs once. The player receives the current
     * configuration first, and the fragment back stack is emptied before the new content view is
     * set.
     */
    private void applyPendingSetup() {
        if (pendingSetup && resumed) {
            playerController.onConfigChanged(getResources().getConfiguration());
            FragmentUtils.clearBackStack(getSupportFragmentManager());
            setContentView(R.layout.activity_home);
            setupToolbarAndRefresh(null);
            pendingSetup = false;
        }
    }

    /**
     * For a free user whose remaining seconds are zero or less, it hides the player, writes the
     * no-subscription text into the overlay, shows a toast when fullscreen and sends a Channel
     * Play Not Allowed event. In radio mode nothing is hidden, and a null seconds value skips the
     * check.
     */
    private static void showNoSubscriptionMessage() {
        if (App.getInstance().isFree()) {
            if (App.getInstance().getFreeViewSecondsRemaining() != null) {
                if (Integer.parseInt(App.getInstance().getFreeViewSecondsRemaining()) <= 0) {
                    if (!App.getInstance().lastKnownValue.equals("Radio")) {
                        FrameLayout playerPlaceholder = (FrameLayout) jwPlayerView.getParent();

                        jwPlayerView.setVisibility(View.INVISIBLE);
                        // This needs the player's parent to hold a RelativeLayout at child index 3
                        // whose first child is the message TextView; a different layout breaks
                        // these casts.
                        RelativeLayout layout = (RelativeLayout) playerPlaceholder.getChildAt(3);
                        TextView tvNoSubscription = (TextView) layout.getChildAt(0);
                        tvNoSubscription.setTextSize(15);
                        tvNoSubscription.setText(R.string.noSubscription);

                        playerController.showToastIfFullscreen(appContext.getResources().getString(R.string.noSubscription), Toast.LENGTH_SHORT);

                        AnalyticsPropertiesChannelPlayNotAllowed properties = new AnalyticsPropertiesChannelPlayNotAllowed(App.getInstance().getAccountManager().getUserId(), "User's free trial has ended");
                        App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayNotAllowed("Channel Play Not Allowed", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                            @Override
                            public void onCompleted() {

                                Log.d("Channel Play", "Not allowed onCompleted: ");
                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }

                            @Override
                            public void onNext(Object o) {

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * signOutObserver calls this once the logout request returns, whether it succeeded or failed.
     * It closes the progress dialog, turns off action favourites, clears the stored user data and
     * session, and starts LoginActivity in a fresh task, so back cannot return here.
     */
    private void goToLogin() {
        dismissProgressDialog();
        App.getInstance().setActionFavorites(false);
        App.getInstance().getAccountManager().clearUserData();
        App.getInstance().getAccountManager().clearSession();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Writes the pending show into the device calendar through the calendar content provider,
     * using its raw column names. The event goes to calendar id 1, titled "show title @ times",
     * with start and end in epoch milliseconds, the default time zone and an alarm flag.
     * pendingEvent and pendingEventLocation must be set first, as both calendar callbacks do.
     */
    private void addReminderToCalendar() {

        Calendar cal = Calendar.getInstance();

        // Both inserts use the same base from getCalendarUri, so the event and its reminder go to
        // one provider.
        Uri EVENTS_URI = Uri.parse(getCalendarUri(true) + "events");
        ContentResolver cr = getContentResolver();
        TimeZone timeZone = TimeZone.getDefault();

        long startTime = pendingEvent.getStartTime();
        long endTime = pendingEvent.getEndTime();
        String schedule = pendingEvent.getTitle() + " @ " + pendingEventLocation;

        ContentValues values = new ContentValues();
        values.put("calendar_id", 1);
        values.put("title", schedule);
        values.put("description", pendingEvent.getDescription());
        values.put("allDay", 0);
        values.put("dtstart", startTime);
        values.put("dtend", endTime);
        values.put("eventTimezone", timeZone.getID());
        values.put("hasAlarm", 1);

        Uri event = cr.insert(EVENTS_URI, values);

        // display a reminder 15 min before the event
        final Uri REMINDERS_URI = Uri.parse(getCalendarUri(true) + "reminders");
        values = new ContentValues();
        // The reminder links to the event through the id at the end of the URI the event insert
        // returns; for example, a URI ending in /events/42 gives event id 42.
        values.put("event_id", Long.parseLong(event.getLastPathSegment()));
        values.put("method", 1);
        values.put("minutes", 15);
        cr.insert(REMINDERS_URI, values);

    }

    /**
     * Shows the channel area and puts a fresh pager in the channels container, the radio pager or
     * the TV pager according to App.contentType. With no favourites it opens page 0 under the
     * all-channels label. With any favourites it opens page 1 under the favourites label. It ends
     * by clearing channelsLoaded, so later updateChannelPanel(true) calls skip their upgrade
     * branch.
     */
    private void loadChannelList() {

        channelsProgress.setVisibility(View.GONE);
        navHeader.setVisibility(View.VISIBLE);
        channelsArea.setVisibility(View.VISIBLE);
        currentSection = "AllChannels";
        App.getInstance().getFavoriteChannelsCount();
        if (App.getInstance().getFavoriteChannelsCount() == 0) {
            channelListType = "favorites";
            channelTypeText = (TextView) findViewById(R.id.channel_type_name);
            if (App.contentType.equals("Radio")) {
                radioChannelFragment = FavoritesPagerFragment.newInstance(0, "channel");
                getSupportFragmentManager().beginTransaction().replace(R.id.channels, radioChannelFragment).commit();
            } else {
                channelFragment = ChannelPagerFragment.newInstance(0, "channel");
                getSupportFragmentManager().beginTransaction().replace(R.id.channels, channelFragment).commit();
            }
            if (channelTypeText != null) {
                channelTypeText.setText(getString(R.string.new_all_channels));
            }

        } else {
            channelListType = "all";
            channelTypeText = (TextView) findViewById(R.id.channel_type_name);
            if (App.contentType.equals("Radio")) {
                radioChannelFragment = FavoritesPagerFragment.newInstance(1, "channel");
                getSupportFragmentManager().beginTransaction().replace(R.id.channels, radioChannelFragment).commit();
            } else {
                channelFragment = ChannelPagerFragment.newInstance(1, "channel");
                getSupportFragmentManager().beginTransaction().replace(R.id.channels, channelFragment).commit();
            }
            if (channelTypeText != null) {
                channelTypeText.setText(getString(R.string.new_fav_channels));
            }

        }

        channelsLoaded = false;
        channelsProgress.setVisibility(View.GONE);

    }

    /**
     * Cancels any running timer first, so only one is scheduled at a time. The task runs on the
     * Timer's background thread at once and then every 1000 * 60 * 15 = 900000 ms, that is 15
     * minutes. The immediate run only sets epgRefreshReady, so the first real refresh (an
     * analytics event plus a lineup update) comes 15 minutes after the start.
     */
    private void startEpgRefreshTimer() {
        stopEpgRefreshTimer();

        epgTimer = new Timer();
        TimerTask hourlyTask = new TimerTask() {
            @Override
            public void run() {

                Log.e("EpgTimer ", "Epg requested :: called once");
                // the first run only arms the timer, later runs refresh the EPG
                if (HomeActivityV2.this.epgRefreshReady) {
                    App.getInstance().getUserRepository().sendEpgRefreshed(new EpgRefreshedRequestBody("EPG Refreshed", App.getInstance().getAccountManager().getUserId()), new Observer<Object>() {
                        @Override
                        public void onCompleted() {

                            Log.d("Epg Refreshed", "onCompleted: ");
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
                    App.getInstance().getLineupUpdater().updateLineups(false, App.getInstance().getRefreshTracker(), false);
                } else {
                    HomeActivityV2.this.epgRefreshReady = Boolean.valueOf(true);
                }
            }

        };
        epgTimer.schedule(hourlyTask, 0l, 1000 * 60 * 15);

    }

    /**
     * Resets epgRefreshReady so a restarted timer again skips its first run. startEpgRefreshTimer
     * and the non-media branch of onPause call it.
     */
    private void stopEpgRefreshTimer() {
        epgRefreshReady = Boolean.valueOf(false);
        if (epgTimer != null) {
            epgTimer.cancel();
            epgTimer = null;
        }
    }

    /**
     * Starts the home screen as the root of a new task and clears whatever task was there.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, HomeActivityV2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Formats epoch milliseconds as hour, minutes and an AM/PM marker in the default time zone and
     * locale. For example, a show starting at 14:05 local time gives "2:05 PM" in an English
     * locale.
     */
    public static String formatTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        return df.format(date);
    }

    /**
     * Returns the channel's lineup rows that air at currentTime: start at or before it and end
     * strictly after it, earliest start first. For a show from 10:00 to 10:30, a time of 10:15
     * matches, and 10:30 exactly no longer does. An empty list means nothing airs. It needs
     * appContext, so onCreate must have run.
     */
    private static List<Show> queryCurrentShows(Channel channel, long currentTime) {
        ContentResolver resolver = appContext.getContentResolver();
        final String selection = "show_channel_id = "
                + String.valueOf(channel.getChannelId()) + " AND show_end_time > " + String.valueOf(currentTime)
                + " AND show_start_time <= " + String.valueOf(currentTime);
        final String sortOrder = "show_start_time ASC";

        Cursor cursor = resolver.query(DataContentProvider.lineupsUri, null, selection, null, sortOrder);

        List<Show> shows = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                shows.add(Show.fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return shows;
    }

    /**
     * Sets the toolbar with no title or home arrow and the pull-to-refresh colours, leaves
     * pull-to-refresh disabled until the EPG icon enables it, and registers channelListObserver
     * with the refresh tracker. With saved state and not fullscreen, the play button is hidden
     * while it is attached to a layout.
     */
    private void setupToolbarAndRefresh(Bundle savedInstanceState) {

        if ((savedInstanceState != null) && (isFullscreen == false) && (playImageButton.getParent() != null)) {
            playImageButton.setVisibility(View.GONE);
        }
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.color_swiperefreshlayout_background));
        swipeRefresh.setColorSchemeResources(R.color.color_swiperefreshlayout_foreground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull starts a refresh only when no manual task is pending in the tracker. It then
            // reports EPG Refreshed, reloads channels and ad preferences, and has
            // channelListObserver stop the spinner 3 s later. Otherwise the spinner stops at once.
            @Override
            public void onRefresh() {
                DataRefreshTracker tracker = App.getInstance().getRefreshTracker();

                if (hasUnfinishedTasks(tracker) == false) {
                    App.getInstance().getUserRepository().sendEpgRefreshed(new EpgRefreshedRequestBody("EPG Refreshed", App.getInstance().getAccountManager().getUserId()), new Observer<Object>() {
                        @Override
                        public void onCompleted() {

                            Log.d("Epg Refreshed", "onCompleted: ");
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
                    App.getInstance().getChannelManager().updateChannels(true, tracker, true, false);
                    App.getInstance().getAdsLoader().refreshPreferences(true, tracker, true);

                    channelListObserver.onDataRefresh(tracker);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        swipeRefresh.setEnabled(false);

        App.getInstance().getRefreshTracker().addListener(channelListObserver, true);
    }

    /**
     * True when any tracker item is marked manual; an empty tracker gives false.
     */
    private boolean hasUnfinishedTasks(DataRefreshTracker tracker) {
        boolean result = false;
        for (DataRefreshTracker.DataRefreshItem item : tracker.getItems()) {
            if (item.manual) {
                result = true;
                break;
            }
        }

        return result;
    }

    private String getCalendarUri(boolean eventUri) {
        Uri calendarURI = null;
        try {
            if (Build.VERSION.SDK_INT <= 7) {
                calendarURI = (eventUri) ? Uri.parse("content://calendar/")
                        : Uri.parse("content://calendar/calendars");
            } else {
                calendarURI = (eventUri) ? Uri.parse("content://com.android.calendar/")
                        : Uri.parse("content://com.android.calendar/calendars");
            }
        } catch (Exception e) {
        }

        return calendarURI.toString();
    }

    /**
     * Static play path used by onChannelSelected and autoplay. It clears the player banner, shows
     * the coming-up panel outside VOD, moves the channel to the end of the recent list and fills
     * the now-playing panel before it starts playback. The panel shows the first show airing now
     * with its times, or the channel title with blank times when none airs. After playback starts,
     * an expired free trial may hide the player, and free users get the trial countdown started.
     */
    public static void playChannel(Channel channel) {

        playerForegroundImage.setVisibility(View.GONE);
        jwPlayerView.setForeground(null);
        if (!App.lastKnownValue.equals("VOD")) {
            comingUpView.setVisibility(View.VISIBLE);
        }

        // Entries with the same title are removed as the loop walks the list, and then the channel
        // is appended, so the newest play comes last. The updated list is saved through App.
        int removeIndex;
        if (App.recentChannelList != null) {
            for (removeIndex = 0; removeIndex < App.recentChannelList.size(); removeIndex++) {
                if (App.recentChannelList.get(removeIndex) != null
                        && channel.getTitle().equals(App.recentChannelList.get(removeIndex).getTitle())) {
                    App.recentChannelList.remove(App.recentChannelList.get(removeIndex));
                }
            }
        }
        App.recentChannelList.add(channel);
        App.getInstance().setRecentChannelList(App.recentChannelList);
        Picasso.with(appContext).load(channel.getLogo()).into(currentlyPlayingLogo);
        List<Show> currentShows = queryCurrentShows(channel, System.currentTimeMillis());
        if ((currentShows != null) && (currentShows.size() > 0)) {
            currentlyPlayingTitle.setText(currentShows.get(0).getTitle());
            currentlyPlayingTiming.setText(formatTime(currentShows.get(0).getStartTime()) + " - "
                    + formatTime(currentShows.get(0).getEndTime()));
        } else {
            currentlyPlayingTitle.setText(channel.getTitle());
            currentlyPlayingTiming.setText("");
        }
        if (playImageButton.getParent() != null) {
            playImageButton.setVisibility(View.GONE);
        }
        playerController.playChannel(channel, false);
        showNoSubscriptionMessage();
        // A free user's play runs the trial countdown, which reports the seconds watched.
        if (App.getInstance().isFree()) {
            FreeTrialTimer.startFreeTrial();
        }
    }

    /**
     * Outside radio, it reports a view of channelId under the cache key
     * KEY_UPGRADE_CHANNEL_VIEWED, and the reply (the remaining free seconds) goes to
     * channelViewedObserver. It first attaches the observer to any cached result for the key, then
     * gets or creates the request itself; the field keeps the second subscription. An
     * IllegalArgumentException from the cache is swallowed.
     */
    public static void trackChannelViewed(String channelId) {

        try {
            if (!App.lastKnownValue.equals("Radio")) {
                final ChannelViewSec channelViewedRequestBody = new ChannelViewSec(channelId);
                channelViewedSubscription = App.getInstance().getObservableCache().subscribeCached("KEY_UPGRADE_CHANNEL_VIEWED",
                        channelViewedObserver, true);

                channelViewedSubscription = App.getInstance().getObservableCache().getOrCreateSubscription("KEY_UPGRADE_CHANNEL_VIEWED",
                        new Func0<Observable<ChannelViewSec>>() {
                            @Override
                            public Observable<ChannelViewSec> call() {
                                return App.getInstance().getUserRepository()
                                        .updateChannelViewed(channelViewedRequestBody);
                            }
                        }, channelViewedObserver, true);

            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Paid users lose the current-show panel. On screens whose height times width is at most
     * 153600, both the current-show and coming-up panels are hidden and their weights come off the
     * layout's weight sum, so the player gets the space. For example, a sum of 10 with panel
     * weights 2 and 1 becomes 7. A screen size of zero skips the size step.
     */
    private void adjustLayoutForScreen(String userType) {

        if (!userType.equals("free") && userType.equals("paid")) {
            findViewById(R.id.current_show_panel).setVisibility(View.GONE);
        }

        if ((App.getInstance().getScreenHeight() != 0) && (App.getInstance().getScreenWidth() != 0)) {
            if (App.getInstance().getScreenHeight() * App.getInstance().getScreenWidth() <= 153600) {
                LinearLayout homeLayout = (LinearLayout) findViewById(R.id.layout_home);
                if (layoutWeightSum < 0) {
                    layoutWeightSum = homeLayout.getWeightSum();
                }

                FrameLayout currentShow = (FrameLayout) findViewById(R.id.current_show_panel);
                if (currentShowWeight < 0) {
                    currentShowWeight = ((LinearLayout.LayoutParams) currentShow.getLayoutParams()).weight;
                }
                currentShow.setVisibility(View.GONE);
                FrameLayout comingUp = (FrameLayout) findViewById(R.id.coming_up_home);
                if (comingUpWeight < 0) {
                    comingUpWeight = ((LinearLayout.LayoutParams) comingUp.getLayoutParams()).weight;
                }
                comingUp.setVisibility(View.GONE);

                // Free up space for the player
                homeLayout.setWeightSum(layoutWeightSum - currentShowWeight - comingUpWeight);

            }
        }
    }

    /**
     * Resets the channel manager's last-update time and opens SettingsActivity on its upgrade
     * fragment with request code 1. onActivityResult restarts this screen when the result reports
     * upgrade_subscription_success.
     */
    private void handleUpgradeSubscriptionClicked() {
        App.getInstance().getChannelManager().resetLastUpdate();
        final Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("Fragment", "upgrade_subscription");
        startActivityForResult(intent, 1);
    }

    /**
     * Starts playback on launch. Without favourites it copies the first channel into a new Channel
     * and plays it. With favourites it plays the first favourite and records its id as the first
     * favourite id. Each path updates the UI through playChannel and also tells the channel
     * manager, whose active channel the rest of the screen reads. Nothing plays when the chosen
     * channel is null.
     */
    public static void autoPlayFirstChannel() {
        if (App.getInstance().getFavoriteChannelsCount() == 0) {
            if (App.getInstance().getFirstChannel() != null) {
                ArrayList<Channel> arrayList = new ArrayList<Channel>();

                List<Integer> tags = App.getInstance().getFirstChannel().getTagIds();
                Channel channel = new Channel(App.getInstance().getFirstChannel().getChannelId(), App.getInstance().getFirstChannel().getTitle(), App.getInstance().getFirstChannel().getLogo(), App.getInstance().getFirstChannel().getStatus(), App.getInstance().getFirstChannel().getSubscription(), tags, App.getInstance().getFirstChannel().getChtype());

                playChannel(channel);
                App.getInstance().getChannelManager().playChannel(channel, false);

            }
        } else {
            if (App.getInstance().getFirstFavoriteChannel() != null) {
                playChannel(App.getInstance().getFirstFavoriteChannel());
                AppLog.info("firstChannelPlayData", new Object[]{App.getInstance().getFirstFavoriteChannel().getTitle().toString()});

                App.getInstance().getChannelManager().playChannel(App.getInstance().getFirstFavoriteChannel(), false);
                App.getInstance().setFirstFavoriteChannelId(String.valueOf(App.getInstance().getChannelManager().getActiveChannel().getChannelId()));
            }
        }
    }

    /**
     * Redraws the free-trial labels and the current-show panel from the user status and the
     * remaining free seconds, which App holds as a string. Non-free users get every trial view and
     * the panel hidden, and the method returns before the seconds are read. For free users, zero
     * or fewer seconds shows the ended text, hides the hint and stops playback or casting. More
     * seconds show whole minutes rounded up, in the warning colour at four or fewer.
     */
    public static void updateFreeTrialUi() {

        if (App.getInstance().getUserStatus() != null) {
            if (!App.getInstance().isFree()) {
                if (FreeTrialTimer.trialLabel != null) {
                    FreeTrialTimer.trialLabel.setVisibility(View.GONE);
                }
                if (FreeTrialTimer.trialHint != null) {
                    FreeTrialTimer.trialHint.setVisibility(View.GONE);
                }
                if (FreeTrialTimer.trialContainer != null) {
                    FreeTrialTimer.trialContainer.setVisibility(View.GONE);
                }
                if (HomeActivityV2.currentShowPanel != null) {
                    HomeActivityV2.currentShowPanel.setVisibility(View.GONE);
                }
                return;
            }
            // New free users see the trial counter and other free users have it hidden; both keep
            // the current-show panel except in VOD.
            if (App.getInstance().isNewUser()) {
                if (FreeTrialTimer.trialLabel != null) {
                    FreeTrialTimer.trialLabel.setVisibility(View.VISIBLE);
                }
                if (FreeTrialTimer.trialHint != null) {
                    FreeTrialTimer.trialHint.setVisibility(View.VISIBLE);
                }
                if (FreeTrialTimer.trialContainer != null) {
                    FreeTrialTimer.trialContainer.setVisibility(View.VISIBLE);
                }
                if (!App.lastKnownValue.equals("VOD")) {
                    if (HomeActivityV2.currentShowPanel != null) {
                        HomeActivityV2.currentShowPanel.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (FreeTrialTimer.trialLabel != null) {
                    FreeTrialTimer.trialLabel.setVisibility(View.GONE);
                }
                if (FreeTrialTimer.trialHint != null) {
                    FreeTrialTimer.trialHint.setVisibility(View.GONE);
                }
                if (FreeTrialTimer.trialContainer != null) {
                    FreeTrialTimer.trialContainer.setVisibility(View.GONE);
                }
                if (!App.lastKnownValue.equals("VOD")) {
                    if (HomeActivityV2.currentShowPanel != null) {
                        HomeActivityV2.currentShowPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The EPG, Search and Filter sections never show the current-show panel, whatever was
            // set above.
            if (currentSection != null) {
                if (currentSection.equals("EPG") || currentSection.equals("Search")
                        || currentSection.equals("Filter")) {
                    if (HomeActivityV2.currentShowPanel != null) {
                        HomeActivityV2.currentShowPanel.setVisibility(View.GONE);
                    }
                }
            }
        }
        // This also runs while the user status is still unknown. A null seconds value leaves the
        // labels as they are.
        if (App.getInstance().getFreeViewSecondsRemaining() != null) {
            double timeLeft = Double.parseDouble(App.getInstance().getFreeViewSecondsRemaining());
            if (timeLeft <= 0) {
                if (FreeTrialTimer.trialLabel != null) {
                    FreeTrialTimer.trialLabel.setText(R.string.free_trial_ended);
                    FreeTrialTimer.trialLabel.clearAnimation();
                    FreeTrialTimer.trialLabel.setTextColor(Color.parseColor("#ff0000"));
                }
                if (FreeTrialTimer.trialHint != null) {
                    FreeTrialTimer.trialHint.setVisibility(View.GONE);
                }
                if (FreeTrialTimer.trialContainer != null) {
                    FreeTrialTimer.trialContainer.setVisibility(View.GONE);
                }
                if (playerController != null) {
                    playerController.showToastIfFullscreen(
                            appContext.getResources().getString(R.string.free_trial_ended),
                            Toast.LENGTH_LONG);
                    // Stop casting or playing (before the home screen is built there is neither)
                    if (castController.isCasting()) {
                        castController.stopCasting();
                    } else {
                        playerController.getPlayerView().stop();
                    }
                }
                FreeTrialTimer.stopCountdown();
            } else {
                // Minutes are rounded up. 250 seconds gives ceil(4.17) = 5, drawn in the normal
                // colours. 100 seconds gives ceil(1.67) = 2, drawn in the warning colour and, if
                // the warning has not been shown yet, blinking.
                double mins = (int) Math.ceil(timeLeft / 60);
                String freeLabel = App.getInstance().getString(R.string.free_mins);
                if (FreeTrialTimer.trialLabel != null) {
                    FreeTrialTimer.trialLabel.setText(freeLabel + ": ");
                }
                if (FreeTrialTimer.trialHint != null) {
                    FreeTrialTimer.trialHint.setText((int) mins + "");
                }
                if ((int) mins <= 4) {
                    if ((FreeTrialTimer.trialLabel != null) && (FreeTrialTimer.trialHint != null)) {
                        FreeTrialTimer.trialLabel.setTextColor(Color.parseColor("#ff0000"));
                        FreeTrialTimer.trialHint.setTextColor(Color.parseColor("#ff0000"));
                    }
                } else if ((FreeTrialTimer.trialLabel != null) && (FreeTrialTimer.trialHint != null)) {
                    FreeTrialTimer.trialLabel.setTextColor(Color.parseColor("#6476FF"));
                    FreeTrialTimer.trialHint.setTextColor(Color.parseColor("#ffffff"));
                }
                if (mins <= 4) {
                    if (FreeTrialTimer.trialLabel != null) {
                        if ((FreeTrialTimer.trialLabel != null) && (FreeTrialTimer.trialHint != null)) {
                            FreeTrialTimer.trialLabel.setTextColor(Color.parseColor("#ff0000"));
                            FreeTrialTimer.trialHint.setTextColor(Color.parseColor("#ff0000"));
                        }
                        if ((freeTrialWarningShown == false) && (mins <= 2) && (mins > 0)) {
                            if ((FreeTrialTimer.trialLabel != null) && (FreeTrialTimer.trialHint != null)) {
                                // blink the remaining minutes
                                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                                anim.setDuration(500);
                                anim.setStartOffset(20);
                                anim.setRepeatMode(Animation.REVERSE);
                                anim.setRepeatCount(Animation.INFINITE);
                                FreeTrialTimer.trialLabel.startAnimation(anim);
                                FreeTrialTimer.trialHint.startAnimation(anim);
                                freeTrialWarningShown = true;
                            }
                        } else if (mins <= 0) {
                            if ((FreeTrialTimer.trialLabel != null) && (FreeTrialTimer.trialHint != null)) {
                                FreeTrialTimer.trialLabel.clearAnimation();
                                FreeTrialTimer.trialHint.clearAnimation();
                                App.getInstance().setFreeViewSecondsRemaining("0");
                                // Stop casting or playing
                                if (castController.isCasting()) {
                                    castController.stopCasting();
                                } else {
                                    playerController.getPlayerView().stop();
                                }

                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Leaves the VOD chooser grid for the player in VOD mode. It collapses the curved panel,
     * resumes the cast or the local player, marks VOD as selected, shows the player and coming-up
     * area, hides the favourite button, highlights Home and puts the VOD description fragment in
     * the channels container.
     */
    private void switchToVod() {
        collapseCurvedView();
        curvedViewArrow.setVisibility(View.INVISIBLE);
        if (castController.isCasting()) {
            castController.resumeCasting();
        } else {
            playerController.getPlayerView().onResume();
        }
        vodButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_vod_01));
        liveTvButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_livetv_00));
        radioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_music_00));
        App.lastKnownValue = "VOD";
        comingUpView.setVisibility(View.GONE);
        navHeader.setVisibility(View.GONE);
        jwPlayerContainer.setVisibility(View.VISIBLE);
        vodChooserLayout.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        comingUpHome.setVisibility(View.VISIBLE);
        filterParent.setVisibility(View.VISIBLE);
        resetNavIcons();
        Picasso.with(appContext).load(R.drawable.appmenu_items_grid_selected).into(homeIcon);
        homeIconText.setTextColor(Color.parseColor("#6277FC"));
        if (channelTypeText != null) {
            channelTypeText.setText(getString(R.string.new_all_channels));
        }
        HomeActivityV2.currentSection = "AllChannels";
        updateFreeTrialUi();

        VodDescriptionFragment dis = new VodDescriptionFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.channels, dis).commit();
    }

    /**
     * Enters the VOD chooser. Live TV or radio playback is stopped first, while an item already in
     * VOD keeps playing. Both mode strings become VOD, the player is hidden, and a four-column
     * staggered poster grid is built on a fresh list and adapter before loadVodData fills it.
     * Tapping a poster plays that item and brings back the player layout.
     */
    public void showVodMode() {
        if (!App.lastKnownValue.equals("VOD")) {
            if (castController.isCasting()) {
                castController.stopCasting();
            } else {
                playerController.getPlayerView().stop();
            }
        }
        collapseCurvedView();
        curvedViewArrow.setVisibility(View.INVISIBLE);
        vodButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_vod_01));
        liveTvButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_livetv_00));
        radioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_music_00));

        App.lastKnownValue = "VOD";
        App.contentType = "VOD";
        currentShowPanel.setVisibility(View.GONE);
        comingUpView.setVisibility(View.GONE);
        navHeader.setVisibility(View.GONE);
        jwPlayerContainer.setVisibility(View.GONE);
        vodChooserLayout.setVisibility(View.VISIBLE);
        favoriteButton.setVisibility(View.GONE);
        filterParent.setVisibility(View.VISIBLE);
        // A new list and adapter each time, so the clear and addAll in vodObserver update the grid
        // now on screen.
        vodList = new ArrayList<VodResponse>();
        RecyclerView myrv = (RecyclerView) findViewById(R.id.recycler_view);
        myrv.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        vodProgress = (ProgressBar) findViewById(R.id.vod_progress);
        vodProgress.setVisibility(View.VISIBLE);
        vodAdapter = new VodPosterAdapter(vodList, getApplicationContext());
        myrv.setAdapter(vodAdapter);

        loadVodData();

        myrv.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), myrv,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                    }

                    // The plain onItemClick is empty and taps are handled here. The tapped
                    // position indexes vodList, which must already hold the loaded posters.
                    @Override
                    public void onItemClickWithEvent(View view, int itemPosition, MotionEvent event) {
                        collapseCurvedView();
                        curvedViewArrow.setVisibility(View.INVISIBLE);
                        navHeader.setVisibility(View.GONE);
                        currentShowPanel.setVisibility(View.VISIBLE);
                        comingUpHome.setVisibility(View.VISIBLE);
                        jwPlayerContainer.setVisibility(View.VISIBLE);
                        vodChooserLayout.setVisibility(View.GONE);
                        favoriteButton.setVisibility(View.VISIBLE);
                        filterParent.setVisibility(View.VISIBLE);
                        resetNavIcons();
                        Picasso.with(appContext).load(R.drawable.appmenu_items_grid_selected).into(homeIcon);
                        homeIconText.setTextColor(Color.parseColor("#6277FC"));
                        if (channelTypeText != null) {
                            channelTypeText.setText(getString(R.string.new_all_channels));
                        }
                        HomeActivityV2.currentSection = "AllChannels";
                        updateFreeTrialUi();

                        // A pager is committed and then replaced by the description fragment in
                        // the same container. Transactions run in commit order, so the description
                        // is what stays shown.
                        if (App.contentType.equals("Radio")) {
                            radioChannelFragment = FavoritesPagerFragment.newInstance(0, "channel");
                            getSupportFragmentManager().beginTransaction().replace(R.id.channels, radioChannelFragment)
                                    .commit();
                        } else {
                            channelFragment = ChannelPagerFragment.newInstance(0, "channel");
                            getSupportFragmentManager().beginTransaction().replace(R.id.channels, channelFragment).commit();
                        }
                        // Collapses the curved panel after 5000 ms unless a nav icon was clicked
                        // in the meantime.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (userInteracted == false) {
                                    collapseCurvedView();
                                }
                            }
                        }, 5000);

                        VodDescriptionFragment dis = new VodDescriptionFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.channels, dis).commit();

                        // The VOD id must parse as a long. The item becomes a Channel typed "VOD",
                        // so the channel manager can hold it as the active channel. playVod starts
                        // at position 0, and the title, runtime, summary and poster are kept for
                        // the getters below.
                        VodResponse vodChannel = vodList.get(itemPosition);
                        Channel virtualChannel = new Channel(Long.parseLong(vodChannel.getId()), vodChannel.getTitle(), vodChannel.getPoster(), "", vodChannel.getGenre(), vodChannel.getRating(), "VOD");
                        App.getInstance().getChannelManager().playChannel(virtualChannel, false);
                        jwPlayerView.setForeground(null);
                        playerController.playVod(vodChannel.getMediaId(), vodChannel.getManifest(), 0, false, vodChannel.getDerivatives(), vodChannel.getId());
                        App.getInstance().setCurrentVodChannel(vodChannel);
                        currentTitle = vodChannel.getTitle();
                        currentRuntime = vodChannel.getRuntime();
                        currentSummary = vodChannel.getSummary();
                        currentPoster = vodChannel.getPoster();
                    }
                }));
        if (App.defaultContentType != null) {
            if (App.defaultContentType.equals("LiveTVorRadio")) {
                comingUpHome.setVisibility(View.VISIBLE);
            }
        }
        // The second upgrade text shows only for the "free" user type; paid and any other type
        // hide it.
        if (App.getInstance().getUserType().equals("paid")) {
            upgradeText2.setVisibility(View.GONE);
        } else if (App.getInstance().getUserType().equals("free")) {
            upgradeText2.setVisibility(View.VISIBLE);
        } else {
            upgradeText2.setVisibility(View.GONE);
        }

    }

    /**
     * Reuses the configuration handler, so a display change reapplies the landscape-fullscreen
     * rule.
     */
    @Override
    protected void onDisplayChanged(int width, int length) {
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Only the positive button acts, and the dialog tag picks the operation. Retry on the
     * no-internet dialog rechecks the network, the reset-device dialog clears all sessions, and
     * the logout dialog signs out. An unknown tag leaves the operation at -1, so nothing runs.
     */
    @Override
    public void onDialogButtonClick(BaseDialogFragment dialogFragment, DialogInterface dialog, int which) {
        int TOP_MENU_APP_SETTINGS = 0;
        int TOP_MENU_LOGOUT = 1;
        int TOP_MENU_RESET_DEVICE = 2;

        if (DialogInterface.BUTTON_POSITIVE == which) {
            int operation = -1;
            final String tag = dialogFragment.getTag();
            switch (tag) {

                case "TAG_DIALOG_NO_INTERNET_MESSAGE":
                    operation = TOP_MENU_APP_SETTINGS;
                    break;
                case "dialog_reset_device":
                    operation = TOP_MENU_RESET_DEVICE;
                    break;
                case "dialog_logout":
                    operation = TOP_MENU_LOGOUT;
                    break;
            }

            switch (operation) {
                case 0:
                    registerAppListener();
                    break;
                case 2:
                    clearAllSessions();
                    break;
                case 1:
                    try {
                        // Before the logout call, the background-play service stops, the next
                        // selection is marked to play, and a non-cancelable progress dialog stays
                        // up until goToLogin dismisses it.
                        stopForegroundService();
                        pendingPlaybackResume = true;
                        showProgressDialog("Processing sign out..");
                        // Sent first, while the session and play token are still stored: the
                        // clearing below wipes both. The login screen opens from signOutObserver.
                        App.getInstance().getUserRepository().logout(signOutObserver);
                        App.getInstance().clearRecentChannelList();
                        // The language is read before clearPreferences and written back
                        // afterwards, so it survives the sign-out.
                        Language language = App.getInstance().getCurrentLanguage();
                        App.getInstance().clearPreferences();
                        App.getInstance().setLanguage(language);
                        App.pendingIds.clear();
                        App.genreNames.clear();
                        FilterSubCategories.selectedIds.clear();
                        App.channelNames.clear();
                        App.tagNames.clear();
                        App.countryNames.clear();
                        App.languageNames.clear();
                        App.categoryNames.clear();
                        // The same four favourite-clearing calls run once in the "Radio" favourites
                        // scope and once in "LiveTV". The method leaves lastKnownValue and the
                        // scope as "LiveTV" and contentType as "TV".
                        App.lastKnownValue = "Radio";
                        App.favoritesScope = "Radio";
                        App.getInstance().setFavoriteCountForScope(0);
                        App.getInstance().setFavoriteChannelCount(0);
                        App.getInstance().removeFavoriteChannelsKey();
                        App.getInstance().clearFavoriteChannels();
                        App.lastKnownValue = "LiveTV";
                        App.favoritesScope = "LiveTV";
                        App.getInstance().setFavoriteCountForScope(0);
                        App.getInstance().setFavoriteChannelCount(0);
                        App.getInstance().removeFavoriteChannelsKey();
                        App.getInstance().clearFavoriteChannels();
                        App.getInstance().setBitrate(1);

                        // When a channel was active and had a switch time, play-stopped and
                        // channel-viewed events go out with the same properties. VOD items report
                        // title, plan and tags from the channel itself. Other channels report
                        // category, language, country and package resolved by the channel mapper.
                        Channel channel = App.getInstance().getChannelManager().getActiveChannel();
                        if (channel != null) {

                            App.getInstance().getChannelManager().clearLastChannel();
                            App.getInstance().getChannelManager().resetWatchDuration();
                            Log.d("Channel Play Stopped", "onCompleted: onDestroy before");
                            if (App.getInstance().getChannelManager().getSwitchTime() > 0) {
                                if (App.contentType.equals("VOD")) {
                                    Channel channelPlaying = App.getInstance().getChannelManager().getActiveChannel();
                                    AnalyticsPropertiesChannelPlayStopped properties = new AnalyticsPropertiesChannelPlayStopped(channelPlaying.getTitle(), channelPlaying.getSubscriptionPlan(), channelPlaying.getTagsText(), App.getInstance().getChannelManager().getWatchDuration());
                                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Play Stopped", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                                        @Override
                                        public void onCompleted() {

                                            Log.d("Channel Play Stopped", "onCompleted: onDestroy");
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {

                                        }

                                        @Override
                                        public void onNext(Object o) {

                                        }
                                    });
                                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                                        @Override
                                        public void onCompleted() {

                                            Log.d("Channel Viewed", "onCompleted: onDestroy");
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {

                                        }

                                        @Override
                                        public void onNext(Object o) {

                                        }
                                    });

                                } else {
                                    ChannelDetails details = App.getInstance().getChannelMapper().resolveSelectedTags(App.getInstance().getChannelManager().getActiveChannel());
                                    Channel channelPlaying = App.getInstance().getChannelManager().getActiveChannel();
                                    AnalyticsPropertiesChannelPlayStopped properties = new AnalyticsPropertiesChannelPlayStopped(channelPlaying.getTitle(), details.getCategory(), details.getLanguage(), details.getCountry(), details.getPackageName(), App.getInstance().getChannelManager().getWatchDuration());
                                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Play Stopped", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                                        @Override
                                        public void onCompleted() {

                                            Log.d("Channel Play Stopped", "onCompleted: onDestroy");
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {

                                        }

                                        @Override
                                        public void onNext(Object o) {

                                        }
                                    });
                                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                                        @Override
                                        public void onCompleted() {

                                            Log.d("Channel Viewed", "onCompleted: onDestroy");
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {

                                        }

                                        @Override
                                        public void onNext(Object o) {

                                        }
                                    });
                                }

                            }
                        }

                        // Sets the first-run flags and the login entry point for the next start
                        // and drops the play token; any exception in these steps is swallowed.
                        App.contentType = "TV";
                        App.getInstance().setFirstTime(false);
                        App.getInstance().setWelcomeOrLoginScreen("login");
                        App.getInstance().setFirstTimeLoginActivity("no");
                        App.getInstance().clearPlayToken();
                    } catch (Exception ex) {

                    }

                    break;
            }
        }
    }

    /**
     * Channel-list callback; it plays through the static playChannel.
     */
    @Override
    public void onChannelSelected(Channel channel) {
        playChannel(channel);
    }

    /**
     * Stores the show and its time text for addReminderToCalendar, confirms with a toast and
     * writes the calendar event; onCalendarEventSaved does the same.
     */
    @Override
    public void onSaveProgram(Show show, String displayTimes) {
        pendingEvent = show;
        pendingEventLocation = displayTimes;
        Toast.makeText(getApplication(), R.string.event_saved, Toast.LENGTH_SHORT).show();
        addReminderToCalendar();
    }

    /**
     * Plays the icon animation and opens ChannelFilterActivity with request code 1.
     * onActivityResult switches to the channel id carried by a channel_list_result reply.
     */
    @Override
    public void onIconClick(ChannelListFragment fragment, View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anmi_imageview));
        Intent intent = new Intent(this, ChannelFilterActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Plays the item through the channel manager with the given manual flag. When the manager
     * returns false and a play is pending, the selection is replayed through onEventMainThread.
     * The fragment and view arguments are not read, so onCastReplay passes null for them.
     */
    public void onRecentChannelClicked(RecentChannelsFragment fragment, Channel item, View v, Boolean manual) {

        if (playImageButton.getParent() != null) {
            playImageButton.setVisibility(View.GONE);
        }
        if (!App.getInstance().getChannelManager().playChannel(item, manual) && pendingChannelPlay) {
            onEventMainThread(new SelectableItem(item));
        }
        showNoSubscriptionMessage();
    }

    /**
     * Handles the settings list in the drawer. Upgrade starts the billing flow. The other items
     * swap the drawer content and title and set showingMainMenu false, so the back arrow returns
     * to the profile menu. Reset device and logout open a yes/no dialog, skipped when one with the
     * same tag is already showing, and Yes lands in onDialogButtonClick under that tag.
     */
    @Override
    public void onItemClick(SettingsListFragment fragment, SettingsListFragment.SettingItem item) {
        if (SettingsListFragment.SettingType.UPGRADE_SUBSCRIPTION == item.type) {
            billingHelper.onSubscribeClick();
        }
        if (SettingsListFragment.SettingType.PREFERENCES == item.type) {
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_container,
                    new PreferencesFragment()).commit();
            ((TextView) findViewById(R.id.menu_title))
                    .setText(getResources().getString(R.string.setting_preferences));
            showingMainMenu = Boolean.valueOf(false);

        } else if (SettingsListFragment.SettingType.USER_INFO == item.type) {
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_container, new UserInfoFragment()).commit();
            ((TextView) findViewById(R.id.menu_title))
                    .setText(getResources().getString(R.string.setting_user_info));
            showingMainMenu = Boolean.valueOf(false);

        } else if (SettingsListFragment.SettingType.CHANGE_PASSWORD == item.type) {
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_container,
                    new ChangePasswordFragment()).commit();
            ((TextView) findViewById(R.id.menu_title))
                    .setText(getResources().getString(R.string.setting_change_password));
            showingMainMenu = Boolean.valueOf(false);

        } else if (SettingsListFragment.SettingType.CHANGE_PASSWORD == item.type) {
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_container,
                    new ChangePasswordFragment()).commit();
            ((TextView) findViewById(R.id.menu_title))
                    .setText(getResources().getString(R.string.setting_change_password));
            showingMainMenu = Boolean.valueOf(false);

        } else if (SettingsListFragment.SettingType.REST_DEVICE == item.type) {
            if (DialogUtils.isDialogShowing(this, "dialog_reset_device") == false) {
                final BaseDialogFragment dialog = TwoButtonDialogFragment.newInstance(null,
                        getString(R.string.resetDeviceMessage),
                        getString(R.string.yes),
                        getString(R.string.no));
                DialogUtils.showDialog(this, dialog, "dialog_reset_device");
            }

        } else if (SettingsListFragment.SettingType.CONTACT_US == item.type) {
            // Opened after sign-in, not from LoginActivity (which sets the flag).
            SplashActivity.isSuper = false;
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_container, new ContactUsFragment()).commit();
            ((TextView) findViewById(R.id.menu_title))
                    .setText(getResources().getString(R.string.setting_contact_us));
            showingMainMenu = Boolean.valueOf(false);
        } else if (SettingsListFragment.SettingType.LOGOUT == item.type) {

            if (DialogUtils.isDialogShowing(this, "dialog_logout") == false) {
                final BaseDialogFragment dialog = TwoButtonDialogFragment.newInstance(null,
                        getString(R.string.setting_logout_message),
                        getString(R.string.yes),
                        getString(R.string.no));
                DialogUtils.showDialog(this, dialog, "dialog_logout");
            }
        }
    }

    /**
     * True hides the placeholder over the player and shows the pause button. False shows the
     * placeholder and hides pause.
     */
    public void setPlayerVisible(Boolean visible) {
        if (visible) {
            findViewById(R.id.player_placeholder).setVisibility(View.GONE);
            pauseImageButton.setVisibility(View.VISIBLE);
        } else {
            // Hiding the player also stops any media on the cast device.
            if (castController != null) {
                castController.stopCasting();
            }
            findViewById(R.id.player_placeholder).setVisibility(View.VISIBLE);
            pauseImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * With setVisibility true and channelsLoaded still set from onCreate, it picks the upgrade
     * banner: a free user with "0" seconds left is moved to radio mode and sees the third upgrade
     * text, and any other user sees the first. Otherwise it only shows the channel area. Both
     * paths end in loadChannelList, which clears channelsLoaded, so the autoplay call 5 s after
     * creation takes the banner branch and later calls do not.
     */
    public void updateChannelPanel(boolean setVisibility) {

        if (setVisibility && channelsLoaded) {

            if (App.getInstance().isFree()) {
                // The check compares the string with "0" exactly, so a value such as "-3" does not
                // switch to radio.
                if (App.getInstance().getFreeViewSecondsRemaining().equals("0")) {
                    App.lastKnownValue = "Radio";
                    App.contentType = "Radio";
                    App.favoritesScope = "Radio";
                    vodButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_vod_00));
                    liveTvButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_livetv_00));
                    radioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_music_01));
                    upgradeTexts.setVisibility(View.GONE);
                    upgradeText1.setVisibility(View.GONE);
                    upgradeText3.setVisibility(View.VISIBLE);
                } else {
                    upgradeTexts.setVisibility(View.VISIBLE);
                    upgradeText1.setVisibility(View.VISIBLE);
                    upgradeText3.setVisibility(View.GONE);

                }
            } else {
                upgradeTexts.setVisibility(View.VISIBLE);
                upgradeText1.setVisibility(View.VISIBLE);
                upgradeText3.setVisibility(View.GONE);
            }

        } else {

            channelsProgress.setVisibility(View.GONE);
            navHeader.setVisibility(View.VISIBLE);
            channelsArea.setVisibility(View.VISIBLE);
        }
        loadChannelList();
    }

    /**
     * Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds. For example, 60
     * dp on a 320 xdpi screen gives 60 × 2 = 120 px, and -60 dp gives -120.
     */
    public int dpToPx(int dp) {
        float density = getApplicationContext().getResources().getDisplayMetrics().xdpi;
        float px = Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
        return (int) px;
    }

    /**
     * The VOD title last tapped in the grid, null until a poster is tapped; the runtime, summary
     * and poster getters below work the same way.
     */
    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Same steps as onSaveProgram, for the search screen's callback.
     */
    @Override
    public void onCalendarEventSaved(Show show, String displayTimes) {
        pendingEvent = show;
        pendingEventLocation = displayTimes;
        Toast.makeText(getApplication(), R.string.event_saved, Toast.LENGTH_SHORT).show();
        addReminderToCalendar();
    }

    /**
     * With update true, the coming-up panel is shown outside VOD when the player is playing or
     * paused, or when the panel is already visible. In any other player state with the panel not
     * visible, it is set to GONE. With update false nothing changes.
     */
    public void updateComingUpVisibility(Boolean update) {
        if (update) {
            if (playerController.getPlayerView().getState() != PlayerState.PLAYING
                    && playerController.getPlayerView().getState() != PlayerState.PAUSED
                    && comingUpView.getVisibility() != View.VISIBLE) {
                comingUpView.setVisibility(View.GONE);
            } else if (!App.lastKnownValue.equals("VOD")) {
                comingUpView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the local state and shows the pause button. If the local player was playing, it
     * pauses it and re-sends the active channel through onEventMainThread; otherwise the play
     * button is shown. Portrait is locked while connected.
     */
    @Override
    public void onCastConnected() {
        Log.d("Streamly_HomeActiviey_Cast", "chromecast connected!");
        lastPlayerState = playerController.getPlayerView().getState();
        setPlayerVisible(true);
        if (playerController.getPlayerView().getState() == PlayerState.PLAYING) {
            playerController.getPlayerView().pause();
            onEventMainThread(new SelectableItem(App.getInstance().getChannelManager().getActiveChannel()));
        } else {
            pauseImageButton.setVisibility(View.GONE);
            playImageButton.setVisibility(View.VISIBLE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Turns the visible pager: the TV pager when contentType is "TV" and the radio pager
     * otherwise. The matching pager must already exist from loadChannelList or a nav click.
     */
    public void selectChannelTab(int selected) {
        if (App.contentType.equals("TV")) {
            channelFragment.setPage(selected);

        } else {
            radioChannelFragment.setPage(selected);

        }

    }

    @Override
    public void onCastMessage(String msg) {

    }

    /**
     * Shows pause and hides play. Clearing chromecastPaused lets onCastStopped fall back to local
     * playback.
     */
    @Override
    public void onCastPlaying() {
        Log.d("Streamly_HomeActiviey_Cast", "chromecast is playing!");
        chromecastPaused = false;
        pauseImageButton.setVisibility(View.VISIBLE);
        findViewById(R.id.playerImageButton).setVisibility(View.GONE);
    }

    /**
     * Keeps the header label in step with the TV pager. In the channel section, pages 0 to 3 are
     * all, favourites, recent and filtered; in Filter they are genre, audience, origin and
     * language. Any other page falls back to the first label, and other sections change nothing.
     */
    @Override
    public void onChannelPageSelected(int page) {
        if (currentSection.equals("AllChannels")) {

            switch (page) {
                case 0:
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_all_channels));
                    }
                    break;
                case 1:
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_fav_channels));
                    }
                    break;
                case 2:
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_recent_channels));
                    }
                    break;
                case 3:
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_filtered_channels));
                    }
                    break;
                default:
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_all_channels));
                    }
                    break;
            }
        } else if (currentSection.equals("Filter")) {

            switch (page) {
                case 0:
                    if (channelTypeText != null) {
                        channelTypeText.setText(appContext.getString(R.string.category_genre));
                    }
                    break;
                case 1:
                    if (channelTypeText != null) {
                        channelTypeText.setText(appContext.getString(R.string.category_audience));
                    }
                    break;
                case 2:
                    if (channelTypeText != null) {
                        channelTypeText.setText(appContext.getString(R.string.category_origin));
                    }
                    break;
                case 3:
                    if (channelTypeText != null) {
                        channelTypeText.setText(appContext.getString(R.string.category_language));
                    }
                    break;
                default:
                    if (channelTypeText != null) {
                        channelTypeText.setText(appContext.getString(R.string.category_genre));
                    }
                    break;
            }

        }
    }

    /**
     * Non-cancelable, so it stays until dismissProgressDialog removes it by the same tag.
     */
    protected void showProgressDialog(String message) {
        final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message);
        dialog.setCancelable(false);
        DialogUtils.showDialog(this, dialog, progressDialogTag);
    }

    /**
     * While casting, the volume keys also change the cast device's volume. The event still goes on
     * to super, so normal handling runs as well.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (castController.isCasting()) {
            int action = event.getKeyCode();
            switch (action) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    castController.volumeUp();
                    Log.d("key up", "yes");
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    castController.volumeDown();
                    Log.d("key up", "yes noooo");
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Feeds touches to the swipe detector only in Filter and EPG, then passes every touch on, so
     * the views underneath still receive them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (currentSection != null) {
            if (currentSection.equals("Filter") || currentSection.equals("EPG")) {
                if (this.swipeDetector != null) {
                    this.swipeDetector.dispatchTouchEvent(ev);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Shows the play button. chromecastPaused makes onPlayerClicked resume the cast and keeps
     * onCastStopped from restarting local play.
     */
    @Override
    public void onCastPaused() {
        Log.d("Streamly_HomeActiviey_Cast", "chromecast paused!");
        chromecastPaused = true;
        findViewById(R.id.playerImageButton).setVisibility(View.VISIBLE);
        pauseImageButton.setVisibility(View.GONE);

    }

    /**
     * Same labelling for the radio pager, which has three pages: all, favourites and recent.
     */
    @Override
    public void onPageSelected(int page) {

        switch (page) {
            case 0:
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
                break;
            case 1:
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_fav_channels));
                }
                break;
            case 2:
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_recent_channels));
                }
                break;
            default:
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
                break;
        }

    }

    /**
     * Draws the selected favourite icon when channelId is in the stored favourites, and the plain
     * one when it is not or the list is null. While the favourites list is on screen, it also
     * reloads the list, so an added or removed channel shows at once.
     */
    public void updateFavoriteButton(String channelId) {

        ArrayList<String> favoriteChannels = App.getInstance().getFavoriteChannels();
        if (favoriteChannels == null) {
            Picasso.with(getApplicationContext()).load(R.drawable.blue_favorite).fit().into(favoriteButton);
        } else if (favoriteChannels.contains(channelId)) {
            Picasso.with(getApplicationContext()).load(R.drawable.blue_favorite_selected).fit().into(favoriteButton);
        } else {
            Picasso.with(getApplicationContext()).load(R.drawable.blue_favorite).fit().into(favoriteButton);
        }
        if (channelTypeText != null && channelTypeText.getText() != null) {
            if (channelTypeText.getText().toString().equals(getString(R.string.new_fav_channels))) {
                loadChannelList();
            }
        }
    }

    /**
     * Shows the placeholder, which stops casting. When the cast ended without being paused, it
     * switches to the paused UI, hides play and restarts the active channel on the local player.
     */
    @Override
    public void onCastStopped() {

        setPlayerVisible(false);
        if (chromecastPaused == false) {
            onCastPaused();
            playImageButton.setVisibility(View.GONE);
            SelectableItem selected = new SelectableItem(App.getInstance().getChannelManager().getActiveChannel());
            playerController.playChannel(selected.getItem(), selected.isSelected());
        }

    }

    /**
     * Hides play. While still casting, it replays the active channel as a manual pick and shows
     * pause.
     */
    @Override
    public void onCastReplay() {
        Log.d("Streamly_HomeActiviey_Cast", "chromecast is replaying");
        playImageButton.setVisibility(View.GONE);
        if (castController.isCasting()) {
            onRecentChannelClicked(null, App.getInstance().getChannelManager().getActiveChannel(), null, Boolean.valueOf(true));
            pauseImageButton.setVisibility(View.VISIBLE);
        }
    }

    public String getCurrentRuntime() {
        return currentRuntime;
    }

    public String getCurrentSummary() {
        return currentSummary;
    }

    public String getCurrentPoster() {
        return currentPoster;
    }

    /**
     * stopService stops the service whatever action the intent carries; the action here matches
     * the one onPause uses to start it.
     */
    public void stopForegroundService() {
        Intent stopIntent = new Intent(HomeActivityV2.this, ForegroundService.class);
        stopIntent.setAction("com.welleren.foregroundservice.action.startforeground");
        stopService(stopIntent);
    }

    protected void dismissProgressDialog() {
        DialogUtils.dismissDialog(this, progressDialogTag);
    }


    /**
     * Steps the pager forward by reading the header label: All → Favourites → Recent → Filtered →
     * All. Filtered is skipped unless filter ids are pending and the mode is TV; for example,
     * Recent with no pending ids goes straight to All. In the Filter section it moves to the next
     * filter category instead. The header label must be bound here.
     */
    public void nextButtonClick(View view) {

        recentChannelsFragment = new RecentChannelsFragment();
        filterFragment = new FavouriteChannelListFragment();
        filterFragment.clearAdapter();
        recentChannelsFragment.refreshAdapter();
        if (currentSection.equals("AllChannels")) {
            if (channelTypeText.getText().toString().equalsIgnoreCase(getString(R.string.new_fav_channels))) {
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_recent_channels));
                }
                channelListType = "recently_viewed";
                selectChannelTab(2);
            } else if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_recent_channels))) {
                if (App.pendingIds.size() > 0 && App.contentType.equals("TV")) {
                    selectChannelTab(3);
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_filtered_channels));
                    }
                    channelListType = "filtered";
                } else {
                    selectChannelTab(0);
                    channelListType = "all";
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_all_channels));
                    }

                }
            } else if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_filtered_channels))) {
                selectChannelTab(0);
                channelListType = "all";
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
            } else if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_all_channels))) {
                selectChannelTab(1);
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_fav_channels));
                }
                channelListType = "favorites";
            }
        } else if (currentSection.equals("Filter")) {
            nextFilterCategory();
        }
    }

    public void logPlayerError() {
        Log.e("Home_playerError", "restart playing the channel");
    }

    /**
     * The billing helper sees every result first, and results it does not handle are passed to
     * super a second time.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent okIntent) {
        super.onActivityResult(requestCode, resultCode, okIntent);

        // Pass on the activity result to the billing helper for handling
        if (billingHelper.billingHelper != null && !billingHelper.billingHelper.handleActivityResult(requestCode, resultCode, okIntent)) {
            super.onActivityResult(requestCode, resultCode, okIntent);
        } else {
            Log.d("Streamly_HomeActiviey_Cast", "onActivityResult handled by IABUtil.");
        }
        // Request code 1 is used by both the filter activity and the settings upgrade screen, and
        // the "result" extra says which outcome arrived. Upgrade and preference changes restart
        // this activity with its own intent. User-info changes refresh the drawer names, and
        // channel results switch to the returned id, which defaults to -1 when missing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            final String requestData = okIntent.getStringExtra("result");
            if (requestData != null) {
                if (requestData.equalsIgnoreCase("upgrade_subscription_success")) {
                    App.getInstance().getChannelManager().resetLastUpdate();
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);

                } else if (requestData.equalsIgnoreCase("change_preference_success")) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else if (requestData.equalsIgnoreCase("change_user_info_success")) {
                    // The names are refreshed only when drawerFirstName has already been assigned.
                    if (drawerFirstName != null) {
                        drawerFirstName = (TextView) findViewById(R.id.drawerFirstnameText);
                        drawerLastName = (TextView) findViewById(R.id.drawerLastNameTextView);
                        drawerFirstName.setText(App.getInstance().getFirstName());
                        drawerLastName.setText(App.getInstance().getLastName());
                    }
                } else if (requestData.equalsIgnoreCase("channel_list_result")) {
                    final long channelId = okIntent.getLongExtra("channel_id", -1);
                    App.getInstance().getChannelManager().switchToChannel(channelId, false);
                } else if (requestData.equalsIgnoreCase("epg_channel_result")) {
                    final long channelId = okIntent.getLongExtra("channel_id", -1);
                    App.getInstance().getChannelManager().switchToChannel(channelId, false);
                }
            }
        }

    }

    /**
     * Pauses on permanent or transient loss of audio focus. On regaining it, it replays the active
     * channel only when playerState is PLAYING. Other changes, such as ducking, are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            playerController.pauseIfPlaying();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (playerState == PlayerState.PLAYING)
                playerController.playChannel(App.getInstance().getChannelManager().getActiveChannel(), false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            playerController.pauseIfPlaying();
        }
    }

    /**
     * The drawer's back arrow: it closes the drawer from the profile menu and otherwise returns to
     * that menu.
     */
    public void onBackMenu(View v) {
        if (showingMainMenu == true) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            showMainMenu();
        }
    }

    /**
     * Empty, so outside fullscreen the back key never closes the home screen; onKeyDown handles
     * leaving fullscreen before this is reached.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Landscape means fullscreen. The second argument is true only when the player view is
     * visible.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        if (jwPlayerView.getVisibility() == View.VISIBLE) {
            jwPlayerView.setFullscreen(config.orientation == Configuration.ORIENTATION_LANDSCAPE, true);
        } else {
            jwPlayerView.setFullscreen(config.orientation == Configuration.ORIENTATION_LANDSCAPE, false);
        }

        super.onConfigurationChanged(config);
    }

    /**
     * Builds the screen in a fixed order: the layout, static views and trial labels, cast and
     * player controllers, toolbar and drawer menu, the appContext used by Picasso, the four nav
     * icons, billing, swipe gestures, a delayed autoplay and the mode selector. Later steps read
     * fields set by earlier ones, so reordering can leave a static view or appContext null when a
     * listener or resetNavIcons runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, and portrait is
        // locked from the start.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_v2);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Lets the first updateChannelPanel(true) after creation show the upgrade banner.
        channelsLoaded = true;
        homeIconText = (TextView) findViewById(R.id.home_icon_text);
        epgIconText = (TextView) findViewById(R.id.epg_icon_text);
        searchIconText = (TextView) findViewById(R.id.search_icon_text);
        filterIconText = (TextView) findViewById(R.id.filter_icon_text);

        markerArrow = (ImageView) findViewById(R.id.marker_arrow);
        counterParent = (LinearLayout) findViewById(R.id.counter_parent);
        upgradeTexts = (LinearLayout) findViewById(R.id.upgrade_texts);
        upgradeText1 = (TextView) findViewById(R.id.upgrade);
        upgradeText2 = (TextView) findViewById(R.id.upgrade2);
        upgradeText3 = (TextView) findViewById(R.id.upgrade3);

        filterParent = (RelativeLayout) findViewById(R.id.filter_parent);
        // Recent channels saved in App replace the in-memory list only when there is at least one.
        if (App.getInstance().getRecentChannelList() != null) {

            if (App.getInstance().getRecentChannelList().size() > 0) {
                App.recentChannelList = App.getInstance().getRecentChannelList();
            }
        }
        navHeader = (LinearLayout) findViewById(R.id.nav_header);
        channelsArea = (LinearLayout) findViewById(R.id.channels_area);
        channelsProgress = (ProgressBar) findViewById(R.id.progressChannels);
        freeTrialBar = (RelativeLayout) findViewById(R.id.free_trial_min_bar);
        playerForegroundImage = (ImageView) findViewById(R.id.player_foreground_image);
        jwPlayerContainer = (FrameLayout) findViewById(R.id.jw_player_container);

        HomeActivityV2.activityInstance = this;
        currentSection = "AllChannels";

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        com.segment.analytics.Analytics.with(getApplicationContext()).screen(" ", "Channels Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
        ((App) getApplication()).noOp();
        // A new screen starts with no switch time, watch duration or last channel, so the
        // play-stopped reports measure from here.
        App.getInstance().getChannelManager().resetSwitchTime();
        App.getInstance().getChannelManager().resetWatchDuration();
        App.getInstance().getChannelManager().clearLastChannel();
        // FreeTrialTimer's static labels point at this layout's views, and the container is the
        // hint's parent.
        FreeTrialTimer.trialLabel = (TextView) findViewById(R.id.clockTicks);
        FreeTrialTimer.trialHint = (TextView) findViewById(R.id.clockTicksNumber);
        FreeTrialTimer.trialContainer = (LinearLayout) FreeTrialTimer.trialHint.getParent();

        currentShowPanel = (FrameLayout) findViewById(R.id.current_show_panel);

        if (savedInstanceState != null) {
            isFullscreen = savedInstanceState.getBoolean("FULLSCREEN");
        } else {
            isFullscreen = false;
        }

        // The cast controller comes from App and reports back through the CastControllerListener
        // methods of this class.
        castController = App.getInstance().getCastController();
        castController.registerListener(this);
        playImageButton = (ImageButton) findViewById(R.id.playerImageButton);
        pauseImageButton = (ImageButton) findViewById(R.id.pauseImageButton);

        favoriteButton = (ImageView) findViewById(R.id.imageButtonFavorite);
        Picasso.with(getApplicationContext()).load(R.drawable.blue_favorite).fit().into(favoriteButton);
        currentlyPlayingLogo = (ImageView) findViewById(R.id.currently_playing_ch_logo);
        currentlyPlayingTitle = (TextView) findViewById(R.id.currently_playing_ch_title);
        currentlyPlayingTiming = (TextView) findViewById(R.id.currently_playing_ch_timing);
        comingUpView = findViewById(R.id.coming_up);
        comingUpView.setVisibility(View.GONE);
        // Draws the favourite icon for a channel that an earlier screen left active.
        Channel channel = App.getInstance().getChannelManager().getActiveChannel();
        if (channel != null) {
            updateFavoriteButton(String.valueOf(channel.getChannelId()));

        }

        resetCachedData();

        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleFavorite();
                            Channel channel = App.getInstance().getChannelManager().getActiveChannel();
                            if (channel != null) {
                                updateFavoriteButton(String.valueOf(channel.getChannelId()));
                            }
                        }
                    });
        }
        // The banner foreground stays until playChannel or a VOD tap clears it. The player is
        // paused and stopped before PlayerController takes it over.
        jwPlayerView = (JWPlayerView) findViewById(R.id.jwplayer);
        jwPlayerView.setForeground(getResources().getDrawable(R.drawable.friend_banner));

        jwPlayerView.pause();
        jwPlayerView.stop();
        playerController = new PlayerController(this, jwPlayerView, isFullscreen, castController);
        appFeatureEnabled = App.getInstance().isActionFavorites();
        playerController.getPlayerView().stop();
        playerController.getPlayerView().pause();
        playerController.pauseIfPlaying();
        setupToolbarAndRefresh(savedInstanceState);
        adjustLayoutForScreen(App.getInstance().getUserType());
        showMainMenu();

        // appContext is set here, before the nav setup below, because resetNavIcons and the
        // Picasso calls load images with it.
        mediaSource = App.getInstance().getPlayToken();
        appContext = this.getApplicationContext();
        updateFreeTrialUi();
        filterIcon = (ImageView) findViewById(R.id.filter_icon);
        // Acts only when Filter is not already open. It turns pull-to-refresh off, highlights
        // Filter, hides the current-show panel, sets the label to genre and filterCategory to
        // Audience, so the first step forward shows Audience.
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInteracted = true;
                com.segment.analytics.Analytics.with(getApplicationContext()).screen(" ", "Filter Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
                if (!currentSection.equals("Filter")) {
                    swipeRefresh.setEnabled(false);
                    resetNavIcons();
                    Picasso.with(appContext).load(R.drawable.appmenu_items_filter_selected).into(filterIcon);
                    filterIconText.setTextColor(Color.parseColor("#6277FC"));
                    navHeader.setVisibility(View.VISIBLE);
                    currentSection = "Filter";
                    currentShowPanel.setVisibility(View.GONE);
                    updateComingUpVisibility(true);
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.category_genre));
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.channels, new FilterSubCategories()).commit();
                    filterCategory = "Audience";
                }
            }
        });

        homeIcon = (ImageView) findViewById(R.id.home_icon);
        // Rebuilds the pager on page 0 (radio or TV by contentType) under the all-channels label
        // and reruns updateFreeTrialUi, which brings back the current-show panel for this section.
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInteracted = true;
                com.segment.analytics.Analytics.with(getApplicationContext()).screen(" ", "Channels Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
                swipeRefresh.setEnabled(false);
                resetNavIcons();
                Picasso.with(appContext).load(R.drawable.appmenu_items_grid_selected).into(homeIcon);
                homeIconText.setTextColor(Color.parseColor("#6277FC"));
                navHeader.setVisibility(View.VISIBLE);
                updateComingUpVisibility(true);
                currentSection = "AllChannels";
                updateFreeTrialUi();
                channelListType = "favorites";
                if (App.contentType.equals("Radio")) {
                    radioChannelFragment = FavoritesPagerFragment.newInstance(0, "channel");
                    getSupportFragmentManager().beginTransaction().replace(R.id.channels, radioChannelFragment).commit();
                } else {
                    channelFragment = ChannelPagerFragment.newInstance(0, "channel");
                    getSupportFragmentManager().beginTransaction().replace(R.id.channels, channelFragment).commit();
                }
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
            }
        });
        searchIcon = (ImageView) findViewById(R.id.search_icon);
        // Search hides the list header and the current-show panel and replaces the channels
        // container with a new search fragment.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInteracted = true;
                com.segment.analytics.Analytics.with(getApplicationContext()).screen(" ", "Search Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
                swipeRefresh.setEnabled(false);
                resetNavIcons();
                Picasso.with(appContext).load(R.drawable.appmenu_items_search_selected).into(searchIcon);
                searchIconText.setTextColor(Color.parseColor("#6277FC"));
                currentSection = "Search";
                channelListType = "Search";
                navHeader.setVisibility(View.GONE);
                currentShowPanel.setVisibility(View.GONE);
                updateComingUpVisibility(true);
                getSupportFragmentManager().beginTransaction().replace(R.id.channels, new SearchFragment()).commit();
            }
        });

        epgIcon = (ImageView) findViewById(R.id.epg_icon);
        // EPG is the only section that enables pull-to-refresh. The fragment is kept in
        // epgFragment for the swipe handlers and is committed allowing state loss.
        epgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInteracted = true;
                com.segment.analytics.Analytics.with(getApplicationContext()).screen(" ", "Epg Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
                swipeRefresh.setEnabled(true);
                resetNavIcons();
                Picasso.with(appContext).load(R.drawable.appmenu_items_list_selected).into(epgIcon);
                epgIconText.setTextColor(Color.parseColor("#6277FC"));
                currentShowPanel.setVisibility(View.GONE);
                navHeader.setVisibility(View.GONE);
                updateComingUpVisibility(true);
                currentSection = "EPG";
                channelListType = "EPG";
                epgFragment = new EpgChannelListFragmentNew();
                getSupportFragmentManager().beginTransaction().replace(R.id.channels, epgFragment).commitAllowingStateLoss();
            }
        });
        // Home starts highlighted.
        resetNavIcons();
        Picasso.with(appContext).load(R.drawable.appmenu_items_grid_selected).into(homeIcon);
        homeIconText.setTextColor(Color.parseColor("#6277FC"));

        // This second toolbar setup overrides setupToolbarAndRefresh: the home button now shows a
        // person icon, and onOptionsItemSelected opens the drawer when it is pressed.
        billingHelper = new InAppSubscriptionManager(this);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_person);
        SplashActivity.splashVisible = false;

        setupSwipeGestures();
        // Five seconds after creation, autoplay runs once if the autoPlayOnStart flag from onStart
        // is still set. It clears the flag, shows the channel panel and plays the first channel.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (App.autoPlayOnStart) {
                    App.autoPlayOnStart = false;
                    updateChannelPanel(true);
                    autoPlayFirstChannel();
                }
            }
        }, 5000);
        curvedView = (LinearLayout) findViewById(R.id.curved_view);
        curvedViewArrow = (ImageView) findViewById(R.id.curved_view_arrow);
        // The arrow toggles the curved selector between open and closed.
        curvedViewArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curvedViewState.equals("closed")) {
                    expandCurvedView();
                } else if (curvedViewState.equals("open")) {
                    collapseCurvedView();
                }
            }
        });
        // The marker starts at -60 dp, the live TV position; VOD uses 0 and radio +60.
        markerArrow.animate().translationX(dpToPx(-60)).setDuration(20).start();

        liveTvButton = (ImageView) findViewById(R.id.live_tv);
        vodButton = (ImageView) findViewById(R.id.vod);
        radioButton = (ImageView) findViewById(R.id.radio);
        // jwPlayerContainer is looked up again here for the mode buttons below.
        jwPlayerContainer = (FrameLayout) findViewById(R.id.jw_player_container);
        vodChooserLayout = (FrameLayout) findViewById(R.id.vod_chooser_layout);
        comingUpHome = (FrameLayout) findViewById(R.id.coming_up_home);
        vodGridLeft = (ImageView) findViewById(R.id.vod_grid_left);
        vodGridRight = (ImageView) findViewById(R.id.vod_grid_right);

        // Either side arrow of the VOD grid returns to the player.
        vodGridLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switchToVod();
            }
        });
        vodGridRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switchToVod();
            }
        });

        // Switches to live TV. It sets the three mode strings, reloads the channel list,
        // highlights the TV button and Home, expands the curved selector and schedules its
        // collapse in 5000 ms. userInteracted is cleared after posting, so a nav click within
        // those 5 s keeps the selector open.
        liveTvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                markerArrow.animate().translationX(dpToPx(-60)).setDuration(20).start();

                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
                currentSection = "AllChannels";
                App.lastKnownValue = "LiveTV";
                App.contentType = "TV";
                App.favoritesScope = "LiveTV";
                loadChannelList();
                com.segment.analytics.Properties analyticsProperties = new com.segment.analytics.Properties();
                analyticsProperties.putValue("media", "Television");
                // Removes the previous collapse, so only the newest one is pending.
                handler.removeCallbacks(hideTabsRunnable);
                vodButton
                        .setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_vod_00));
                liveTvButton.setImageDrawable(
                        android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_livetv_01));
                radioButton
                        .setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_music_00));
                curvedViewArrow.setVisibility(View.VISIBLE);
                navHeader.setVisibility(View.VISIBLE);
                jwPlayerContainer.setVisibility(View.VISIBLE);
                vodChooserLayout.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.VISIBLE);
                filterParent.setVisibility(View.VISIBLE);
                expandCurvedView();
                resetNavIcons();
                Picasso.with(appContext).load(R.drawable.appmenu_items_grid_selected).into(homeIcon);
                homeIconText.setTextColor(Color.parseColor("#6277FC"));
                updateFreeTrialUi();
                hideTabsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (userInteracted == false) {
                            collapseCurvedView();
                        }
                    }
                };
                handler.postDelayed(hideTabsRunnable, 5000);
                userInteracted = false;
                if (App.defaultContentType != null) {
                    if (App.defaultContentType.equals("LiveTVorRadio")) {
                        comingUpHome.setVisibility(View.VISIBLE);
                        comingUpView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Moves the marker to 0 dp and enters the VOD chooser.
        vodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                markerArrow.animate().translationX(dpToPx(0)).setDuration(20).start();
                com.segment.analytics.Properties analyticsProperties = new com.segment.analytics.Properties();
                analyticsProperties.putValue("media", "Video On Demand");

                showVodMode();

            }
        });

        // Works like the live TV button, for radio. It also reloads the radio lineups, hides the
        // filter area and the counter, and sets the trial label to the radio-free text in white
        // with any blinking stopped.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerArrow.animate().translationX(dpToPx(60)).setDuration(20).start();
                App.lastKnownValue = "Radio";
                App.contentType = "Radio";
                App.favoritesScope = "Radio";
                loadChannelList();
                com.segment.analytics.Properties analyticsProperties = new com.segment.analytics.Properties();
                analyticsProperties.putValue("media", "Radio");
                // Switching to radio loads the radio EPG.
                App.getInstance().getLineupUpdater().updateRadioLineups(false, App.getInstance().getRefreshTracker(), true);

                handler.removeCallbacks(hideTabsRunnable);
                curvedViewArrow.setVisibility(View.VISIBLE);
                vodButton
                        .setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_vod_00));
                liveTvButton.setImageDrawable(
                        android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_livetv_00));
                radioButton
                        .setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.nav_music_01));
                App.lastKnownValue = "Radio";
                App.contentType = "Radio";
                navHeader.setVisibility(View.VISIBLE);
                jwPlayerContainer.setVisibility(View.VISIBLE);
                vodChooserLayout.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.VISIBLE);
                filterParent.setVisibility(View.GONE);
                expandCurvedView();
                resetNavIcons();
                Picasso.with(appContext).load(R.drawable.appmenu_items_grid_selected).into(homeIcon);
                homeIconText.setTextColor(Color.parseColor("#6277FC"));
                currentSection = "AllChannels";
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
                updateFreeTrialUi();
                hideTabsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (userInteracted == false) {
                            collapseCurvedView();
                        }
                    }
                };
                handler.postDelayed(hideTabsRunnable, 5000);
                userInteracted = false;
                if (App.defaultContentType != null) {
                    if (App.defaultContentType.equals("LiveTVorRadio")) {
                        comingUpHome.setVisibility(View.VISIBLE);
                        comingUpView.setVisibility(View.VISIBLE);
                    }
                }
                counterParent.setVisibility(View.GONE);

                if (FreeTrialTimer.trialLabel != null) {
                    FreeTrialTimer.trialLabel.setText(getString(R.string.radio_free));
                    FreeTrialTimer.trialLabel.setTextColor(Color.parseColor("#ffffff"));
                    FreeTrialTimer.trialLabel.clearAnimation();
                }
            }

        });

    }

    /**
     * Inflates the home menu and adds the cast items to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        castController.addMenuItems(menu);

        return true;
    }

    /**
     * Stops the background-play service and casting, or stops the local player. For an active
     * channel that had a switch time, it reports play-stopped and channel-viewed. The purchase
     * receiver is unregistered last, before super.
     */
    @Override
    protected void onDestroy() {
        stopForegroundService();
        if (castController != null) {
            castController.stopCasting();
        }

        if (castController.isCasting()) {
            castController.stopCasting();
        } else {
            playerController.getPlayerView().stop();
        }

        Channel channel = App.getInstance().getChannelManager().getActiveChannel();
        if (channel != null) {

            App.getInstance().getChannelManager().clearLastChannel();
            App.getInstance().getChannelManager().resetWatchDuration();
            Log.d("Channel Play Stopped", "onCompleted: onDestroy before");
            if (App.getInstance().getChannelManager().getSwitchTime() > 0) {

                ChannelDetails details = App.getInstance().getChannelMapper().resolveSelectedTags(App.getInstance().getChannelManager().getActiveChannel());
                Channel channelPlaying = App.getInstance().getChannelManager().getActiveChannel();
                AnalyticsPropertiesChannelPlayStopped properties = new AnalyticsPropertiesChannelPlayStopped(channelPlaying.getTitle(), details.getCategory(), details.getLanguage(), details.getCountry(), details.getPackageName(), App.getInstance().getChannelManager().getWatchDuration());
                App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Play Stopped", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                    @Override
                    public void onCompleted() {

                        Log.d("Channel Play Stopped", "onCompleted: onDestroy");
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
                App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
                    @Override
                    public void onCompleted() {

                        Log.d("Channel Viewed", "onCompleted: onDestroy");
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
            }
        }
        billingHelper.unregisterPurchaseReceiver();
        super.onDestroy();
    }

    /**
     * Plays a channel selection. It refreshes the favourite icon, stamps the switch time when a
     * last channel exists and none is set yet (negative), and plays the item on every path. A
     * pending resume is used up here, and while casting portrait is locked.
     */
    public void onEventMainThread(final SelectableItem selected) {
        Log.i("section112", "3");
        pendingChannelPlay = false;

        updateFavoriteButton(String.valueOf(selected.getItem().getChannelId()));
        if (App.getInstance().getChannelManager().getLastChannel() != null) {
            if (App.getInstance().getChannelManager().getSwitchTime() < 0) {
                App.getInstance().getChannelManager().setSwitchTime(new Date().getTime());
            }
        }
        if ((playerState != PlayerState.PAUSED) && (playerState != PlayerState.IDLE)) {
            playerController.playChannel(selected.getItem(), selected.isSelected());

        } else {
            if (pendingPlaybackResume) {
                pendingPlaybackResume = false;
                playerController.playChannel(selected.getItem(), selected.isSelected());

            } else if (castController.isCasting()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                playerController.playChannel(selected.getItem(), selected.isSelected());
            } else {
                playerController.playChannel(selected.getItem(), selected.isSelected());
            }
        }

    }

    /**
     * Passes the user type name to adjustLayoutForScreen and resets the drawer to the profile
     * menu.
     */
    public void onEventMainThread(NameCriteria selected) {
        Log.i("section112", "5");
        adjustLayoutForScreen(selected.getName());
        showMainMenu();
    }

    /**
     * Dismisses the no-internet dialog by its tag and reloads the cached data.
     */
    public void onEventMainThread(NetworkAvailable internetAvailable) {
        Log.i("section112", "2");
        DialogUtils.dismissDialog(this, "TAG_DIALOG_NO_INTERNET_MESSAGE");
        resetCachedData();
    }

    /**
     * Shows a non-cancelable dialog with only a Retry button; pressing it rechecks the network
     * through onDialogButtonClick.
     */
    public void onEventMainThread(NetworkUnavailable event) {
        Log.i("section112", "1");
        final BaseDialogFragment dialog = TwoButtonDialogFragment.newInstance(null,
                getString(R.string.no_internet),
                getString(R.string.retry),
                null);

        dialog.setCancelable(false);
        DialogUtils.showDialog(this, dialog, "TAG_DIALOG_NO_INTERNET_MESSAGE");
    }

    /**
     * Reloads the lineups through the refresh tracker.
     */
    public void onEventMainThread(Label event) {
        Log.i("section112", "4");
        App.getInstance().getLineupUpdater().updateLineups(false, App.getInstance().getRefreshTracker(), false);

    }

    /**
     * Back in fullscreen leaves fullscreen and returns false; every other key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (jwPlayerView.getFullscreen())) {
            jwPlayerView.setFullscreen(false, true);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Any menu item opens the drawer on the profile menu, and super still receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showMainMenu();
        drawerLayout.openDrawer(Gravity.START);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the foreground service for background play unless casting, and reports the position
     * of a loaded VOD.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (!castController.isCasting()) {
            Intent startIntent = new Intent(HomeActivityV2.this, ForegroundService.class);
            startIntent.setAction("com.welleren.foregroundservice.action.startforeground");
            startService(startIntent);
        }
        // Leaving a VOD that is loaded saves where it is, so its next play resumes there.
        if (App.contentType.equals("VOD") && App.getInstance().getCurrentVodChannel() != null
                && playerController.getPlayerView().getState() != PlayerState.IDLE) {
            Intent positionIntent = new Intent(HomeActivityV2.this, SendVodPositionService.class);
            positionIntent.putExtra("id", App.getInstance().getCurrentVodChannel().getId());
            // The position is sent in whole seconds as a string, so 95500 ms becomes "95".
            positionIntent.putExtra("position", "" + playerController.getPlayerView().getPosition() / 1000);
            startService(positionIntent);
        }

        try {
            // Outside the three media modes, it records the player state, clears resumed, detaches
            // from the tracker and the event bus, drops the trial label and stops the EPG timer.
            // In a media mode, a playing or buffering player with a non-empty play token gets
            // audio focus and a replay of the active channel, and playerState becomes PLAYING.
            if (!App.lastKnownValue.equals("Radio") && !App.lastKnownValue.equals("LiveTV") && !App.lastKnownValue.equals("VOD")) {
                Log.d("Streamly", "Home screen onPause state");
                playerState = playerController.getPlayerView().getState();
                // pausedPlayerState ends as IDLE on every path of this branch.
                if ((playerState == PlayerState.PLAYING) && (!castController.isCasting())) {
                    pausedPlayerState = PlayerState.IDLE;
                    playerState = PlayerState.PLAYING;
                } else {
                    if (!castController.isCasting()) {
                        pausedPlayerState = PlayerState.IDLE;
                    } else {
                        pausedPlayerState = PlayerState.IDLE;
                    }
                }
                resumed = false;

                App.getInstance().getRefreshTracker().removeListener(channelListObserver);

                App.getInstance().getEventBus().unregister(this);

                FreeTrialTimer.trialLabel = null;

                if (this.isFinishing()) {
                    if (requestQueue != null) {
                        requestQueue.registerEventTypes();
                    }
                }
                stopEpgRefreshTimer();
            } else {

                if (((playerController.getPlayerView().getState() == PlayerState.PLAYING)
                        || (playerController.getPlayerView().getState() == PlayerState.BUFFERING)
                )
                        && (App.getInstance().getPlayToken() != null)
                        && (!App.getInstance().getPlayToken().equals(""))) {
                    requestAudioFocusForPlayback();

                    playerController.playChannel(App.getInstance().getChannelManager().getActiveChannel(), false);
                    playerState = PlayerState.PLAYING;
                }

            }
        } catch (AndroidRuntimeException e) {
        }
    }

    /**
     * Only an active cast session is paused. The local player is left untouched.
     */
    public void onPauseClicked(View v) {
        Log.e("*******", "***** paused");
        pauseImageButton.setVisibility(View.GONE);
        playImageButton.setVisibility(View.VISIBLE);
        if (castController.hasActiveSession()) {
            castController.pauseCasting();
        }

    }

    public void onPlayerClicked(View v) {
        Log.e("*******", "***** played");
        // PLAYING is demoted to PAUSED. While casting and paused, the cast is resumed when the
        // session has a remote media client, and otherwise the active channel is re-sent.
        if (lastPlayerState == PlayerState.PLAYING) {
            lastPlayerState = PlayerState.PAUSED;
        }
        playImageButton.setVisibility(View.GONE);
        if (castController.isCasting()) {
            if (chromecastPaused == true) {
                if (castController.castSession.getRemoteMediaClient() != null) {
                    castController.resumeCasting();
                } else {
                    onEventMainThread(new SelectableItem(App.getInstance().getChannelManager().getActiveChannel()));
                }
            }

            pauseImageButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Outside the three media modes, it rebuilds the screen state: locale, play token, upgrade
     * texts, channel refresh, tracker listener, trial label, player foreground, play timing and
     * the EPG timer. In a media mode it only locks portrait while casting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Back on the screen: the background-play notification that onPause started goes away.
        stopForegroundService();
        // The bus handlers (channel switch, user type, connectivity dialogs, lineup reload) are
        // needed in every mode, free users included, so the activity registers here. onPause
        // unregisters it only outside the media modes, which keep playing in the background.
        if (!App.getInstance().getEventBus().isRegistered(this)) {
            App.getInstance().getEventBus().register(this);
        }
        registerAppListener();
        if (!App.lastKnownValue.equals("Radio") && !App.lastKnownValue.equals("LiveTV") && !App.lastKnownValue.equals("VOD")) {
            Log.d("Streamly", "Home screen onResume state");
            App.currentLocale = getResources().getConfiguration().locale;
            if (castController.isCasting()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            mediaSource = App.getInstance().getPlayToken();

            // The upgrade text is set in steps, and the last one wins. Free users return here with
            // it hidden and skip the rest of the resume work. For other users it shows when the
            // remaining seconds are "0" and hides otherwise, and paid users always end with it
            // hidden.
            if (App.getInstance().getUserStatus() != null) {
                if (App.getInstance().isFree()) {
                    upgradeText2.setVisibility(View.GONE);
                    return;
                }
                if (App.getInstance().isNewUser()) {
                    upgradeText2.setVisibility(View.VISIBLE);
                } else {
                    upgradeText2.setVisibility(View.VISIBLE);
                }
                if (App.getInstance().getFreeViewSecondsRemaining().equals("0")) {
                    upgradeText2.setVisibility(View.VISIBLE);
                } else {
                    upgradeText2.setVisibility(View.GONE);
                }
                if (App.getInstance().getUserType().equals("paid")) {
                    upgradeText2.setVisibility(View.GONE);
                }
            }
            upgradeText1.setText(this.getResources().getString(R.string.setting_upgrade_subscription));
            refreshChannelsData();
            Log.d("Streamly_HomeActiviey_Cast", "HomeActivity onResume");
            // A sticky selection on the bus means a channel was picked, so the switch time starts
            // now.
            if (App.getInstance().getEventBus().getStickyEvent(SelectableItem.class) != null) {
                App.getInstance().getChannelManager().setSwitchTime(new Date().getTime());
            }
            appContext = this.getApplicationContext();
            resumed = true;
            pendingChannelPlay = false;

            // The screen stays on while the home screen is resumed.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requestQueue = App.getInstance().getUserRepository();

            applyPendingSetup();

            App.getInstance().getRefreshTracker().addListener(channelListObserver, true);

            FreeTrialTimer.trialLabel = (TextView) findViewById(R.id.clockTicks);
            updateFreeTrialUi();

            if ((!castController.isCasting())
                    && ((playerState == PlayerState.PLAYING)
                    || (playerState == PlayerState.PLAYING))) {
                jwPlayerView.setForeground(null);

            }
            // With an active channel, a stored PLAYING pausedPlayerState reports the play start
            // and resumes the player; otherwise only the play start time is reset to now.
            if (App.getInstance().getChannelManager().getActiveChannel() != null) {
                if (pausedPlayerState == PlayerState.PLAYING) {

                    ChannelPlayTracker.reportPlayStarted();
                    playerController.resumeIfPaused();
                } else {
                    ChannelPlayTracker.lastPlayStartMillis = System.currentTimeMillis();

                }

            }

            startEpgRefreshTimer();
        } else {
            if (castController.isCasting()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * The FULLSCREEN flag is the only state saved here; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("FULLSCREEN", isFullscreen);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Arms the one-time autoplay that the delayed task in onCreate checks, and sets
     * App.isVodPlaying.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App.autoPlayOnStart = true;
        App.isVodPlaying = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Flips the active channel's favourite state. The stored list decides, and null counts as not
     * a favourite. App's local list changes first, then the server request runs with the matching
     * observer. The scope count is set from the count read after the local change, minus or plus
     * one, and when the count is then exactly one the channel becomes the first favourite. Nothing
     * happens without an active channel.
     */
    public void toggleFavorite() {
        final Channel activeChannel = App.getInstance().getChannelManager().getActiveChannel();

        if (activeChannel != null) {
            final String channelId = String.valueOf(activeChannel.getChannelId());
            Boolean isFavorite = Boolean.valueOf(true);
            ArrayList<String> favorites = App.getInstance().getFavoriteChannels();
            if (favorites == null) {
                isFavorite = Boolean.valueOf(false);
            } else if (favorites.contains(channelId)) {
                isFavorite = Boolean.valueOf(true);
            } else {
                isFavorite = Boolean.valueOf(false);
            }

            ChannelListFragment channelListFragment = null;
            // Finds a ChannelListFragment by exact class name among the added fragments;
            // subclasses do not match and null slots are skipped.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (int index = 0; index < fragments.size(); index++) {

                final Fragment fragment = fragments.get(index);
                if (fragment != null) {
                    if (fragment.getClass().getName().equals(ChannelListFragment.class.getName())) {
                        channelListFragment = (ChannelListFragment) fragment;
                        break;
                    }
                }
            }

            int count;
            if (isFavorite.booleanValue()) {
                App.getInstance().removeFavoriteChannel(channelId);
                App.getInstance().getUserRepository().removeFavoriteChannel(channelId, removeFavoriteObserver);
                count = App.getInstance().getFavoriteChannelsCount() - 1;
                App.getInstance().setFavoriteCountForScope(count);

            } else {
                App.getInstance().addFavoriteChannel(channelId);
                App.getInstance().getUserRepository().addFavoriteChannel(channelId, addFavoriteObserver);
                count = App.getInstance().getFavoriteChannelsCount() + 1;
                App.getInstance().setFavoriteCountForScope(count);
                App.getInstance().getChannelManager().getActiveChannel();
            }

            if (App.getInstance().isActionFavorites() && (channelListFragment != null)) {
            }

            if (App.getInstance().getFavoriteChannelsCount() == 1) {

                App.getInstance().setFirstFavoriteChannelId(channelId);
            }

        }
    }

    /**
     * Steps the pager backward by the header label. All goes to Filtered when filter ids are
     * pending and to Recent otherwise; Filtered → Recent → Favourites → All. In the Filter section
     * it moves to the previous category instead.
     */
    public void previousButtonClick(View view) {

        recentChannelsFragment = new RecentChannelsFragment();
        filterFragment = new FavouriteChannelListFragment();
        filterFragment.clearAdapter();
        recentChannelsFragment.refreshAdapter();
        if (currentSection.equals("AllChannels")) {

            if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_fav_channels))) {
                selectChannelTab(0);
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_all_channels));
                }
                channelListType = "filtered";
            } else if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_recent_channels))) {
                selectChannelTab(1);
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_fav_channels));
                }

                channelListType = "all";

            } else if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_filtered_channels))) {
                selectChannelTab(2);
                if (channelTypeText != null) {
                    channelTypeText.setText(getString(R.string.new_recent_channels));
                }
                channelListType = "favorites";

            } else if (channelTypeText.getText().toString()
                    .equalsIgnoreCase(getString(R.string.new_all_channels))) {
                if (App.pendingIds.size() > 0) {
                    selectChannelTab(3);
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_filtered_channels));
                    }

                    channelListType = "recently_viewed";
                } else {
                    selectChannelTab(2);
                    if (channelTypeText != null) {
                        channelTypeText.setText(getString(R.string.new_recent_channels));
                    }

                    channelListType = "favorites";

                }
            }
        } else if (currentSection.equals("Filter")) {
            previousFilterCategory();
        }

    }

    /**
     * Shows the label named by filterCategory, then advances it in the order Genre → Audience →
     * Origin → Language → Genre and repopulates the filter list. Opening Filter leaves the label
     * at genre and filterCategory at Audience, so the first step shows Audience and stores Origin.
     */
    public void nextFilterCategory() {
        if (filterCategory.equals("Genre")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_genre));
            }
            filterCategory = "Audience";
        } else if (filterCategory.equals("Language")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_language));
            }
            filterCategory = "Genre";
        } else if (filterCategory.equals("Origin")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_origin));
            }
            filterCategory = "Language";
        } else if (filterCategory.equals("Audience")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_audience));
            }
            filterCategory = "Origin";
        }
        FilterSubCategories.populateList();
    }

    /**
     * Same rule in the reverse order Genre → Language → Origin → Audience → Genre. For example,
     * from Audience the label shows audience and filterCategory becomes Genre.
     */
    public void previousFilterCategory() {
        if (filterCategory.equals("Genre")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_genre));
            }
            filterCategory = "Language";
        } else if (filterCategory.equals("Language")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_language));
            }
            filterCategory = "Origin";

        } else if (filterCategory.equals("Origin")) {
            filterCategory = "Audience";
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_origin));
            }

        } else if (filterCategory.equals("Audience")) {
            if (channelTypeText != null) {
                channelTypeText.setText(appContext.getString(R.string.category_audience));
            }
            filterCategory = "Genre";

        }
        FilterSubCategories.populateList();
    }

    /**
     * Draws all four nav icons and labels as unselected; callers then highlight one. It needs
     * appContext and the nav views from onCreate.
     */
    public void resetNavIcons() {
        Picasso.with(appContext).load(R.drawable.appmenu_items_grid1).into(homeIcon);
        Picasso.with(appContext).load(R.drawable.appmenu_items_list1).into(epgIcon);
        Picasso.with(appContext).load(R.drawable.appmenu_items_search1).into(searchIcon);
        Picasso.with(appContext).load(R.drawable.appmenu_items_filter1).into(filterIcon);
        homeIconText.setTextColor(Color.parseColor("#4C4C4C"));
        epgIconText.setTextColor(Color.parseColor("#4C4C4C"));
        searchIconText.setTextColor(Color.parseColor("#4C4C4C"));
        filterIconText.setTextColor(Color.parseColor("#4C4C4C"));
    }


    /**
     * Sets App.isLoading and starts or reuses the cached session-clear request under
     * upgradeResetKey; resetSessionObserver stores the new token. An IllegalArgumentException from
     * the cache is swallowed.
     */
    public void clearAllSessions() {
        try {
            final ClearAllUserSession request = new ClearAllUserSession(App.getInstance().getAccountManager().getUserId());

            App.isLoading = true;

            clearSessionSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(upgradeResetKey,
                    new Func0<Observable<RefreshTokenResponse>>() {
                        @Override
                        public Observable<RefreshTokenResponse> call() {

                            return App.getInstance().getUserRepository().clearUserSessions2(request);
                        }
                    }, resetSessionObserver, true);

        } catch (IllegalArgumentException e) {

        }


    }

    @Override
    public void onContactUsSent() {
        showMainMenu();
    }

    /**
     * Click target that starts the subscription purchase flow.
     */
    public void upgradeSubscription(View view) {
        billingHelper.onSubscribeClick();
    }

    /**
     * Slides the curved selector up by 45 dp over 300 ms and shows the contract arrow; the arrow
     * click reads curvedViewState to pick the next move.
     */
    public void expandCurvedView() {
        curvedViewState = "open";
        curvedViewArrow.setBackgroundResource(R.drawable.arrow_contract);
        curvedView.animate().translationY(dpToPx(-45)).setDuration(300).start();
    }

    /**
     * Slides the selector back to 0 over 300 ms and shows the expand arrow.
     */
    public void collapseCurvedView() {
        curvedViewState = "closed";
        curvedViewArrow.setBackgroundResource(R.drawable.arrow_expand);
        curvedView.animate().translationY(dpToPx(0)).setDuration(300).start();
    }

    /**
     * Starts, or rejoins through the observable cache, the VOD list and saved-position requests
     * under their keys. vodObserver fills the grid, and vodPositionObserver stores the positions
     * in App.
     */
    public void loadVodData() {
        vodSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(vodType, new Func0<Observable<List<VodResponse>>>() {
                    @Override
                    public Observable<List<VodResponse>> call() {
                        return App.getInstance().getUserRepository().getVod2();
                    }
                }, vodObserver,
                true);

        vodPositionSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(vodPositionType, new Func0<Observable<List<VODposition>>>() {
                    @Override
                    public Observable<List<VODposition>> call() {
                        return App.getInstance().getUserRepository().getVodPositions();
                    }
                }, vodPositionObserver,
                true);
    }


    /**
     * Requests lasting focus on the music stream with this activity as listener. Only when focus
     * is granted and playerState is PLAYING does it resume the player.
     */
    public void requestAudioFocusForPlayback() {

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (playerState == PlayerState.PLAYING) {
                playerController.resumeIfPaused();
            }
        }
    }
}
