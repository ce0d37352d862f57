package com.welleren.android.client3.fragments;

import static com.welleren.android.client3.Backend.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.ChannelFilterActivity;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.session.EpgEntry;
import com.welleren.android.client3.utils.EpgListStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The home screen's jobs, each from a signed-in account to HomeActivityV2 against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private ActivityController<HomeActivityV2> home;
    private HomeActivityV2 a;

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Before
    public void signInAndGoHome() {
        Backend.signIn(Backend.newAccount(), Backend.PASSWORD);
        home = Robolectric.buildActivity(HomeActivityV2.class).setup();
        a = home.get();
        Backend.waitFor(() -> count(DataContentProvider.channelsUri) == 4 && count(DataContentProvider.lineupsUri) > 0);
        // The channel list opens 5 s after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void browsesTvAndRadioAndDropsWhatTheServerNoLongerLists() {
        Backend.waitFor(() -> rows(page(0), R.id.channel_list) == 4);
        a.findViewById(R.id.radio).performClick();
        Backend.waitFor(() -> rows(page(0), R.id.channel_list) == 2 && count(DataContentProvider.lineupsUri.buildUpon().appendQueryParameter("type", "Radio").build()) > 0);
        // The start's guide runs are over first (see the README's notes on their overlap with a rewrite).
        Backend.waitFor(() -> App.getInstance().getRefreshTracker().getItems().isEmpty());
        final String dropped = App.stringCache.get("12");
        Backend.store().dropChannel("12");
        App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), true, false);
        Backend.waitFor(() -> rows(page(0), R.id.channel_list) == 1 && count(DataContentProvider.radioChannelsUri) == 1);
        // The TV guide, reloaded after the new channel list, goes to the TV table in Radio mode too.
        Backend.waitFor(() -> count(DataContentProvider.lineupsUri.buildUpon().appendQueryParameter("type", "TV").build()) > 0);
        // The rewrite's cascade took the radio guide as well: it is loaded again, so a radio show has its times.
        Backend.waitFor(() -> count(DataContentProvider.lineupsUri.buildUpon().appendQueryParameter("type", "Radio").build()) > 0);
        // Once the refresh is over, its stored EPG entries hold none of the dropped channel's.
        Backend.waitFor(() -> App.getInstance().getRefreshTracker().getItems().isEmpty());
        for (EpgEntry entry : new EpgListStore(a).loadEpgList()) {
            assertFalse(entry.getTitle(), dropped.equals(entry.getImage()));
        }
    }

    @Test
    public void addsAndRemovesAFavourite() {
        tap(list(page(0), R.id.channel_list), 1);
        final String id = String.valueOf(App.getInstance().getChannelManager().getActiveChannel().getChannelId());
        a.findViewById(R.id.imageButtonFavorite).performClick();
        Backend.waitFor(() -> favourites().contains(id));
        pager().setCurrentItem(1);
        Backend.waitFor(() -> rows(page(1), R.id.channel_list) == 1);
        a.findViewById(R.id.imageButtonFavorite).performClick();
        Backend.waitFor(() -> !favourites().contains(id) && App.getInstance().getFavoriteChannelsCount() == 0);
    }

    @Test
    public void playingChannelsKeepsThemAsRecent() {
        tap(list(page(0), R.id.channel_list), 0);
        tap(list(page(0), R.id.channel_list), 2);
        assertEquals(2, App.getInstance().getRecentChannelList().size());
        // ChannelManager's id list, latest first, is not emptied by its size cap.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(a).getString("favorite_channels", "").startsWith("3,1"));
        pager().setCurrentItem(2);
        Backend.waitFor(() -> rows(page(2), R.id.channel_list) == 2);
    }

    @Test
    public void filtersByTagAndClearsTheFilter() {
        a.findViewById(R.id.filter_icon).performClick();
        Backend.waitFor(() -> rows(shown(), R.id.channel_list) == 5);
        final Fragment filter = shown();
        tap(list(filter, R.id.channel_list), 2);
        assertEquals("[103]", App.channelNames.toString());
        assertEquals(1, App.pendingIds.size());
        filter.getView().findViewById(R.id.view_filtered).performClick();
        Backend.waitFor(() -> rows(page(3), R.id.list) == 1);
        // ChannelFilterActivity shows the same filtered list.
        pager().setCurrentItem(0);
        Backend.waitFor(() -> rows(page(0), R.id.channel_list) == 4);
        page(0).getView().findViewById(R.id.channel_list_icon).performClick();
        final ChannelFilterActivity filterScreen = Robolectric.buildActivity(ChannelFilterActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        final Fragment filtered = filterScreen.getSupportFragmentManager().findFragmentByTag("fragment_filtered_channels");
        assertEquals(1, rows(filtered, R.id.list));
        // Back with the filter drawer open only closes the drawer.
        // (Robolectric draws nothing, so the drawer's slide is skipped.)
        ((android.support.v4.widget.DrawerLayout) filterScreen.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.END, false);
        filterScreen.onBackPressed();
        assertFalse(filterScreen.isFinishing());

        a.findViewById(R.id.filter_icon).performClick();
        Backend.waitFor(() -> rows(shown(), R.id.channel_list) == 5);
        shown().getView().findViewById(R.id.clear_all).performClick();
        a.findViewById(R.id.home_icon).performClick();
        Backend.waitFor(() -> rows(page(0), R.id.channel_list) == 4 && pager().getAdapter().getCount() == 3);
    }

    @Test
    public void searchesProgrammesInStartOrderAndShowsTheEmptyState() {
        a.findViewById(R.id.search_icon).performClick();
        Backend.waitFor(() -> shown() instanceof SearchFragment);
        final SearchFragment search = (SearchFragment) shown();
        final TextView input = search.getView().findViewById(R.id.input);
        input.setText("ort");
        assertTrue(search.results.size() > 2);
        for (int i = 1; i < search.results.size(); i++) {
            assertTrue(search.results.get(i - 1).getStartTime() <= search.results.get(i).getStartTime());
        }
        final View row = row(list(search, R.id.recycler_view), 0);
        assertEquals(search.results.get(0).getProgramName(), ((TextView) row.findViewById(R.id.program_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.channel_and_time)).getText().toString().contains(" - "));
        input.setText("zzzz");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.no_results).getVisibility());
        assertEquals(0, list(search, R.id.recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void showsTheGuideAndPutsAReminderInTheCalendar() {
        tap(list(page(0), R.id.channel_list), 0);
        Backend.waitFor(() -> "Welleren News".equals(((TextView) a.findViewById(R.id.tvshow_title)).getText().toString())
                && ((RecyclerView) a.findViewById(R.id.coming_up)).getAdapter().getItemCount() == 2);
        assertEquals(HomeActivityV2.formatTime(show("1", 0)), ((TextView) a.findViewById(R.id.tvshow_date)).getText().toString());

        a.findViewById(R.id.epg_icon).performClick();
        Backend.waitFor(() -> shown() instanceof EpgChannelListFragmentNew);
        final Fragment epg = shown();
        final RecyclerView rows = list(epg, R.id.epgChannelListRecyclerView);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue(blocks(row(rows, 1)).contains("Futbol en Vivo"));
        ((TextView) epg.getView().findViewById(R.id.editTextEpgSearch)).setText("Weather");
        epg.getView().findViewById(R.id.buttonEpgSearch).performClick();
        assertEquals(1, rows.getAdapter().getItemCount());
        final ViewGroup found = row(rows, 0).findViewById(R.id.epg_card_parent);
        assertTrue(found.getChildCount() > 1 && blocks(row(rows, 0)).matches("(Weather Now )+"));

        // A later show: READ_CALENDAR granted, no such event yet, Save.
        shadowOf(a.getContentResolver()).setCursor(Uri.parse("content://com.android.calendar/events"), new RoboCursor());
        found.getChildAt(found.getChildCount() - 1).performClick();
        epg.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> true);
        final java.util.List<android.content.ContentValues> calendar = new java.util.ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(a.getContentResolver()).getInsertStatements()) {
            if ("com.android.calendar".equals(insert.getUri().getAuthority())) calendar.add(insert.getContentValues());
        }
        assertEquals("Weather Now @ Welleren News", calendar.get(0).getAsString("title"));
        assertEquals(15, (int) calendar.get(1).getAsInteger("minutes"));
    }

    @Test
    public void storesThePromos() {
        Backend.waitFor(() -> count(DataContentProvider.adsUri) == 2);
    }

    @Test
    public void showsAndHidesTheNoInternetDialogInEveryMode() {
        // A free user back from the background, then in the Live TV mode.
        home.pause().resume();
        final ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Backend.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_NO_INTERNET_MESSAGE") != null);
        a.findViewById(R.id.live_tv).performClick();
        home.pause().resume();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        Backend.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_NO_INTERNET_MESSAGE") == null);
    }

    // ------------------------------------------------------------------ helpers

    /** The start time of a channel's show in the provider (0: the one on air now). */
    private static long show(String channelId, int index) {
        final Cursor c = App.getInstance().getContentResolver().query(DataContentProvider.lineupsUri, null,
                "show_channel_id = ? AND show_end_time > ?", new String[]{channelId, String.valueOf(System.currentTimeMillis())}, "show_start_time ASC");
        c.moveToPosition(index);
        final long start = c.getLong(c.getColumnIndex("show_start_time"));
        c.close();
        return start;
    }

    /** The show names an EPG row draws, each followed by a space. */
    private static String blocks(View row) {
        final ViewGroup blocks = row.findViewById(R.id.epg_card_parent);
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < blocks.getChildCount(); i++) {
            b.append(((TextView) blocks.getChildAt(i).findViewById(R.id.epgShowNameTextView)).getText()).append(' ');
        }
        return b.toString();
    }

    private java.util.List<String> favourites() {
        return Backend.store().favourites(Backend.store().session("Bearer " + App.getInstance().getAccountManager().getToken()));
    }

    private android.support.v4.view.ViewPager pager() {
        return (android.support.v4.view.ViewPager) a.findViewById(R.id.container);
    }

    /** The fragment the home screen shows under its tabs. */
    private Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.channels);
    }

    /** The pager's page at a position (FragmentPagerAdapter's tag). */
    private Fragment page(int position) {
        final Fragment pager = shown();
        return pager == null ? null : pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    private static RecyclerView list(Fragment f, int id) {
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(id);
    }

    private static int rows(Fragment f, int id) {
        final RecyclerView r = list(f, id);
        return r == null || r.getAdapter() == null || r.getVisibility() != View.VISIBLE ? -1 : r.getAdapter().getItemCount();
    }

    /** The list's row at the position, laid out. */
    static View row(RecyclerView list, int position) {
        Backend.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            return list.getLayoutManager().findViewByPosition(position) != null;
        });
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger's tap on the list's row at the position. */
    static void tap(RecyclerView list, int position) {
        final View row = row(list, position);
        final float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        Backend.waitFor(() -> true);
    }
}
