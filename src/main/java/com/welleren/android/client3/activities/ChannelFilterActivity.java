/*
 * Hosts a filtered channel list with a right-side filter drawer that opens from a toolbar action
 * or from horizontal flings. Touches on the drawer layout go through a GestureDetector that uses
 * this activity as its listener. Long flings open or close the drawer, and single taps are
 * replayed as a down/up pair to the layout's first child, so the content under the drawer still
 * gets clicks. The static drawerOpen flag follows the DrawerListener callbacks and decides whether
 * the filter action opens or closes the drawer. A back-stack listener re-runs the list fragment's
 * onResume once the stack is empty, and onResume also calls it directly.
 */
package com.welleren.android.client3.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.fragments.BaseFragment;
import com.welleren.android.client3.fragments.FilteredChannelListFragment;
import com.welleren.android.client3.utils.AppLog;

public class ChannelFilterActivity extends HostActivity implements GestureDetector.OnGestureListener {
    /**
     * When the back stack drops to zero entries, the list fragment is found by the tag it was
     * added under and its onResume is called by hand, but only if it is both resumed and visible.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount == 0) {
                BaseFragment baseFragment = (BaseFragment) fragmentManager.findFragmentByTag("fragment_filtered_channels");
                if (baseFragment != null && baseFragment.isResumed() && baseFragment.isVisible()) {
                    baseFragment.onResume();
                }
            }
        }
    };
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private Menu menu;
    /**
     * Static, so it is shared by every instance and outlives activity recreation; it is reset to
     * false in each onResume and otherwise changed only by the drawer listener.
     */
    private static boolean drawerOpen = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops one fragment off the back stack, and the activity finishes only when
                // there was nothing to pop.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    finish();
                }
                break;
            case R.id.action_filters:
                // The toggle reads the flag set by onDrawerOpened/onDrawerClosed rather than
                // asking the layout, so a drawer still sliding open counts as closed until
                // onDrawerOpened has run.
                if (drawerOpen) {
                    closeDrawer();
                } else {
                    openDrawerFromMenu();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open end-side drawer; only when the drawer is closed does back
        // reach the fragment stack or finish the activity.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    private void openDrawerFromMenu() {
        openDrawer();
    }

    public void openDrawer() {
        AppLog.debug("drawer open");
        drawerLayout.openDrawer(Gravity.RIGHT);
        // Locking open stops a swipe on the drawer itself from closing it; onFling unlocks it
        // before closing on a left-to-right fling.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    public void closeDrawer() {
        AppLog.debug("drawer close");
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel_filters, menu);
        this.menu = menu;
        filtersEnabled = App.getInstance().isActionFavorites();
        return true;
    }

    private static boolean filtersEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_filter);
        com.segment.analytics.Analytics analytics = com.segment.analytics.Analytics.with(getApplicationContext());
        analytics.screen(" ", "Channel Filter Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The list fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FilteredChannelListFragment(), "fragment_filtered_channels").commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The detector is fed from the drawer layout's touch listener below, so only touches the
        // layout receives reach onFling and onSingleTapUp.
        gestureDetector = new GestureDetector(this, this);
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Any exception from the detector is swallowed, and the touch is then reported as
                // not handled.
                try {
                    result = gestureDetector.onTouchEvent(event);
                } catch (Exception exception) {
                    // ignore
                }
                return result;
            }
        });
        // A transparent scrim leaves the content behind an open drawer undimmed.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    @Override
    protected void onResume() {
        // Reset on every resume, so the next tap on the filter action opens the drawer unless
        // onDrawerOpened has fired since.
        drawerOpen = false;
        super.onResume();
        // Called directly so the list fragment gets the same manual resume even when the back
        // stack itself did not change.
        backStackListener.onBackStackChanged();
        if (getCallingActivity() != null) {
            // When started for a result, cancelled is set as the result; nothing in this class
            // sets any other.
            setResult(RESULT_CANCELED);
        }
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Forward the tap as a down/up pair to the content view under the drawer layout
        View view = drawerLayout.getChildAt(0);
        boolean result = false;
        if (view != null) {
            // The copies keep the tap's coordinates and times, and the up event is shifted 1 ms
            // later so the pair reads as a short press; for example, event time 5000 gives a down
            // at 5000 and an up at 5001.
            MotionEvent eventDown = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
            MotionEvent eventUp = MotionEvent.obtain(e.getDownTime() + 1, e.getEventTime() + 1, MotionEvent.ACTION_UP, e.getX(), e.getY(), 0);
            view.dispatchTouchEvent(eventDown);
            view.dispatchTouchEvent(eventUp);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        float startX = e1.getX();
        float endX = e2.getX();
        // The width is divided by 3 as an integer before it becomes a float, e.g. 1080 px gives
        // 360 and 1000 px gives 333.
        float screenSegment = getResources().getDisplayMetrics().widthPixels / 3;
        // A fling counts only when its horizontal travel is at least a third of the screen width;
        // shorter flings are ignored whatever their speed.
        boolean shortSwipe = Math.abs(startX - endX) < screenSegment;

        AppLog.debugWithTag("####", "%s", new Object[]{"onFling: " + startX + " / " + endX + " / " + velocityX + " / " + velocityY});
        if (!shortSwipe) {
            // A positive X velocity is a left-to-right fling, which unlocks and closes the drawer;
            // any other velocity opens and locks it. The result stays false in both cases.
            if (velocityX > 0) {
                AppLog.debugWithTag("####", "%s", new Object[]{"LEFT TO RIGHT"});
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                closeDrawer();
                result = false;
            } else {
                result = false;
                AppLog.debugWithTag("####", "%s", new Object[]{"RIGHT TO LEFT"});
                openDrawer();
            }
        }
        return result;
    }
}
