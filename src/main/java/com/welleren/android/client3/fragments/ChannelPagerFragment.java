/*
 * Hosts a ViewPager of channel-list pages as child fragments and reports page changes to the
 * hosting activity, which must implement ChannelPageSelectListener or attaching fails. newInstance
 * stores the start page and content type in arguments, and onCreate reads them back. onCreateView
 * then builds the adapter, jumps to the start page and starts listening for page changes. The
 * adapter keeps references to the favourites and recent pages it creates, so the change listener
 * can refresh them when they become visible.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;

public class ChannelPagerFragment extends Fragment {
    /**
     * The index shown first; a value of 3 also makes the pager show four pages.
     */
    private int startPage;
    private ChannelPagerFragment.ChannelPageSelectListener pageListener;
    private ViewPager viewPager;
    private ChannelPagerFragment.ChannelPagerAdapter pagerAdapter;
    /**
     * Must be non-null before pages are created, because getItem calls equals on it. The value
     * "channel" selects the channel pages, and any other value gives filter pages at every
     * position.
     */
    public String contentType;
    /**
     * Set only when the adapter creates page 1 (or page 2 for recentPage). Until then these fields
     * are null, which is why the page listener checks them.
     */
    FavouriteChannelListFragment secondPage;
    RecentChannelsFragment recentPage;

    public ChannelPagerFragment() {
    }

    public static ChannelPagerFragment newInstance(int startPage, String contentType) {
        ChannelPagerFragment fragment = new ChannelPagerFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putInt("param1", startPage);
        args.putString("param2", contentType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes only from the host context; a context without the interface throws
        // right away.
        if(context instanceof ChannelPagerFragment.ChannelPageSelectListener) {
            this.pageListener = (ChannelPagerFragment.ChannelPageSelectListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getArguments() != null) {
            this.startPage = this.getArguments().getInt("param1");
            this.contentType = this.getArguments().getString("param2");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Page created", "container Yes ");
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        // The pages are this fragment's children, so they go with it when another list replaces it.
        this.pagerAdapter = new ChannelPagerFragment.ChannelPagerAdapter(this.getChildFragmentManager());
        this.viewPager = (ViewPager)view.findViewById(R.id.container);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Static state on the activity, reset each time this view is created.
        HomeActivityV2.filterCategory = "Audience";
        // Set before the change listener is added below, so jumping to the start page does not
        // call onChannelPageSelected.
        this.viewPager.setCurrentItem(this.startPage);
        Log.d("Page ", "number " + this.startPage);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 1 && ChannelPagerFragment.this.secondPage != null) {
                    ChannelPagerFragment.this.secondPage.refresh();
                }

                if(position == 2 && ChannelPagerFragment.this.recentPage != null) {
                    ChannelPagerFragment.this.recentPage.refreshAdapter();
                }

                if(ChannelPagerFragment.this.pageListener != null) {
                    ChannelPagerFragment.this.pageListener.onChannelPageSelected(position);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // ViewPager treats a limit below one as one, so the neighbouring pages stay created.
        this.viewPager.setOffscreenPageLimit(0);
        return view;
    }

    public void setPage(int position) {
        // The pager is null before onCreateView has run, and the call then does nothing.
        if(this.viewPager != null) {
            this.viewPager.setCurrentItem(position);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface ChannelPageSelectListener {
        void onChannelPageSelected(int position);
    }

    public class ChannelPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public ChannelPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a page the child manager does not yet hold,
            // so secondPage and recentPage point at the instances created most recently.
            Log.d("Page item", "page no " + position);
            Fragment page;
            if(ChannelPagerFragment.this.contentType.equals("channel")) {
                switch(position) {
                    case 0:
                        page = new ChannelListFragment();
                        break;
                    case 1:
                        ChannelPagerFragment.this.secondPage = new FavouriteChannelListFragment();
                        page = ChannelPagerFragment.this.secondPage;
                        break;
                    case 2:
                        ChannelPagerFragment.this.recentPage = new RecentChannelsFragment();
                        page = ChannelPagerFragment.this.recentPage;
                        break;
                    case 3:
                        page = new FilteredChannelListFragment();
                        break;
                    default:
                        page = new ChannelListFragment();
                }
            } else {
                switch(position) {
                    case 0:
                        page = new FilterSubCategories();
                        // A shared static is written as each page is built. It holds the index of
                        // the last page created, for example 2 right after page 2 is built, which
                        // is not necessarily the page on screen.
                        FilterSubCategories.selectedCount = 0;
                        break;
                    case 1:
                        page = new FilterSubCategories();
                        FilterSubCategories.selectedCount = 1;
                        break;
                    case 2:
                        page = new FilterSubCategories();
                        FilterSubCategories.selectedCount = 2;
                        break;
                    case 3:
                        page = new FilterSubCategories();
                        FilterSubCategories.selectedCount = 3;
                        break;
                    default:
                        page = new FilterSubCategories();
                        FilterSubCategories.selectedCount = 0;
                }
            }

            return (Fragment)page;
        }

        @Override
        public int getCount() {
            // Four pages when startPage is 3 or App.pendingIds is non-empty, otherwise three. For
            // example, startPage 1 with two pending ids gives 4 and with none gives 3, so position
            // 3 exists only in the four-page case.
            return startPage == 3?4:(App.pendingIds.size() > 0?4:3);
        }
    }
}
