/*
 * Hosts a three-page ViewPager of child fragments (channel list, favourites and recent channels)
 * and reports page changes to the hosting activity, which must implement
 * FavoritesPageSelectListener. It opens on the favourites page when the app has any favourite
 * channels, and on the channel list otherwise. In the first case it also updates the activity's
 * channel-type label. The adapter keeps the favourites and recent pages it creates, so the change
 * listener can refresh them when they come into view.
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

public class FavoritesPagerFragment extends Fragment {
    /**
     * Read from the arguments and logged; the starting page is chosen from the favourite count
     * instead.
     */
    private int pageIndex;
    private FavoritesPagerFragment.FavoritesPageSelectListener pageListener;
    private ViewPager viewPager;
    private FavoritesPagerFragment.FavoritesPagerAdapter pagerAdapter;
    public String contentType;
    /**
     * Null until the adapter creates page 1 (or page 2 for recentPage), which is why each refresh
     * call checks it first.
     */
    FavouriteChannelListFragment favoritesPage;
    RecentChannelsFragment recentPage;

    public FavoritesPagerFragment() {
    }

    public static FavoritesPagerFragment newInstance(int pageIndex, String contentType) {
        FavoritesPagerFragment fragment = new FavoritesPagerFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putInt("param1", pageIndex);
        args.putString("param2", contentType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface throws as soon as the fragment attaches.
        if(context instanceof FavoritesPagerFragment.FavoritesPageSelectListener) {
            this.pageListener = (FavoritesPagerFragment.FavoritesPageSelectListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getArguments() != null) {
            this.pageIndex = this.getArguments().getInt("param1");
            this.contentType = this.getArguments().getString("param2");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Page created", "container Yes ");
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        // The pages are this fragment's children, so they go with it when another list replaces it.
        this.pagerAdapter = new FavoritesPagerFragment.FavoritesPagerAdapter(this.getChildFragmentManager());
        this.viewPager = (ViewPager)view.findViewById(R.id.container);
        this.viewPager.setAdapter(this.pagerAdapter);
        HomeActivityV2.filterCategory = "Audience";
        Log.d("TAG", "page no :: " + this.pageIndex);
        // Any favourites open page 1; a count of 0 opens page 0 and leaves the label untouched.
        if(App.getInstance().getFavoriteChannelsCount() > 0) {
            this.viewPager.setCurrentItem(1);
            // Static view on the activity; it is dereferenced here, so it must exist when this
            // view is created.
            HomeActivityV2.channelTypeText.setText(this.getString(R.string.new_fav_channels));
            // The refresh is skipped while the adapter has not yet created the favourites page.
            if(this.favoritesPage != null) {
                this.favoritesPage.refresh();
            }
        } else {
            this.viewPager.setCurrentItem(0);
        }

        // Added after the initial setCurrentItem, so the opening page is not reported to the host.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 1 && FavoritesPagerFragment.this.favoritesPage != null) {
                    FavoritesPagerFragment.this.favoritesPage.refresh();
                }

                if(position == 2 && FavoritesPagerFragment.this.recentPage != null) {
                    FavoritesPagerFragment.this.recentPage.refreshAdapter();
                }

                if(FavoritesPagerFragment.this.pageListener != null) {
                    FavoritesPagerFragment.this.pageListener.onPageSelected(position);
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
        // Ignored before onCreateView has created the pager.
        if(this.viewPager != null) {
            this.viewPager.setCurrentItem(position);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface FavoritesPageSelectListener {
        void onPageSelected(int position);
    }

    public class FavoritesPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public FavoritesPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages the child manager does not yet hold.
            // Positions 0, 1 and 2 map to the channel list, favourites and recent pages.
            Log.d("Page item", "page no " + position);
            BaseFragment page;
            switch(position) {
                case 0:
                    page = new ChannelListFragment();
                    break;
                case 1:
                    FavoritesPagerFragment.this.favoritesPage = new FavouriteChannelListFragment();
                    page = FavoritesPagerFragment.this.favoritesPage;
                    break;
                case 2:
                    FavoritesPagerFragment.this.recentPage = new RecentChannelsFragment();
                    page = FavoritesPagerFragment.this.recentPage;
                    break;
                default:
                    page = new ChannelListFragment();
            }

            return (Fragment)page;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
