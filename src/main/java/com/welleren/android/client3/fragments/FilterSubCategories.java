/*
 * Shows a two-column grid of sub-category titles for the category whose name is in
 * HomeActivityV2.channelTypeText, and records the entries the user picks in static sets on App.
 * onStart restarts loader 0, which reads the tags content URI. When it finishes,
 * FilterCategoriesResult.loadCategories stores the groups in categoryGroups and calls
 * populateList, which builds the adapter and a grid touch listener. A tap reaches two handlers:
 * the touch listener sets selectedCategoryId, updates pendingIds and selectedIds and sends
 * analytics, and the row's click listener toggles the row colours, genreNames and one per-category
 * set. Most state is static, so onViewCreated must set recyclerView, appContext, filteredText and
 * clearAllText before populateList or any bind runs.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.ChannelEntry;
import com.welleren.android.client3.db.model.ChannelGroup;
import com.welleren.android.client3.model.channel.ChannelValue;
import com.welleren.android.client3.model.criteria.GroupCriteria;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesFilterAddRemoved;
import com.welleren.android.client3.rest.model.request_bodies.FilterAddRemovedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FilterClearedRequestBody;
import com.welleren.android.client3.session.UserRepository;
import com.welleren.android.client3.utils.AsyncCursorLoader;
import com.welleren.android.client3.utils.ChannelTagManager;
import com.welleren.android.client3.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only loader id 0 is used. The callbacks are typed Object, so onLoadFinished casts the result
 * itself. Fields are static so that the static adapter, the touch listener and populateList can
 * reach the views and selection state that onViewCreated stores.
 */
public class FilterSubCategories extends Fragment implements LoaderManager.LoaderCallbacks<Object> {
    private LinearLayout parentCategoriesLayout;
    /**
     * Set in onViewCreated and used there to find the grid; replaced each time a new view is
     * created.
     */
    public static View rootView;
    public static GridLayoutManager gridLayoutManager;
    public static RecyclerView recyclerView = null;
    public static FilterSubCategoryAdapter adapter = null;
    public static List<ChannelGroup> filterItems = com.google.common.collect.Lists.newArrayList();
    public static Context appContext;
    /**
     * selectedGroupIndex is the index into categoryGroups picked by populateList (0 genre, 1
     * language, 2 origin, 3 audience). selectedItemPosition and selectedCategoryId hold the grid
     * position and the int-cast channel id of the last touched entry.
     */
    public static int selectedGroupIndex, selectedItemPosition, selectedCategoryId;
    /**
     * Ids of entries added through the touch listener; emptied again by Clear All or when the
     * touch listener removes an entry.
     */
    public static Set<Integer> selectedIds = new HashSet<>();
    /**
     * Titles of the chosen group, in the group's own order, so a grid position is also an index
     * into that group.
     */
    public static ArrayList<ChannelValue> filterItemsList = null;
    public static int selectedCount = 0;
    /**
     * The grid's one touch listener: populateList replaces it, so a tap toggles once.
     */
    static RecyclerItemClickListener itemTouchListener;
    LinearLayout clearAllLayout, viewFilteredLayout;
    public static TextView filteredText, clearAllText;
    TextView titleText = null;

    /**
     * Groups read from the tags cursor; populateList reads indexes 0 to 3 of this list by category
     * name.
     */
    static List<ChannelGroup> categoryGroups = new ArrayList<>();

    ArrayList<String> filterNames = new ArrayList<>();

    /**
     * A plain double List.get, so an index outside either list throws IndexOutOfBoundsException;
     * for example getItem(1, 4) needs group 1 to hold at least five channels.
     */
    public static Object getItem (int groupIndex, int childIndex) {
        return categoryGroups.get(groupIndex).getChannels().get(childIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_sub_categories, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // restartLoader drops any earlier result, so every start queries the tags again and
        // rebuilds the grid through onLoadFinished. Registration here is paired with the
        // unregister call in onStop.
        getLoaderManager().restartLoader(0, null, this);
        App.getInstance().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        App.getInstance().getEventBus().unregister(this);
    }

    /**
     * Queries DataContentProvider.tagsUri with null for every remaining argument and turns the
     * rows into tag categories on the loader's background work.
     */
    public static class FilterCategoriesLoader extends AsyncCursorLoader {

        public FilterCategoriesLoader(Context context) {
            super(context, DataContentProvider.tagsUri, null, null, null, null, null);
        }

        @Override
        protected FilterCategoriesResult convertCursor(Cursor cursor) {
            List<ChannelGroup> categories = com.google.common.collect.Lists.newArrayList();
            // An empty cursor leaves the list empty, so loadCategories then stores an empty list
            // and populateList draws nothing. readTagCategories is only called with the cursor
            // already on its first row.
            if (cursor.moveToFirst()) {
                categories = ChannelTagManager.readTagCategories(cursor);
            }

            return new FilterCategoriesResult(cursor, categories);
        }
    }

    /**
     * Carries the cursor to the base CursorResult together with the categories parsed from it.
     */
    private static class FilterCategoriesResult extends AsyncCursorLoader.CursorResult {

        private final List<ChannelGroup> categories;

        public FilterCategoriesResult(Cursor cursor, List<ChannelGroup> categories) {
            super(cursor);
            this.categories = categories;
        }

        /**
         * Has side effects beyond returning the list: it replaces the static categoryGroups and
         * rebuilds the grid. onLoadFinished calls it on the main thread, where the views may be
         * touched.
         */
        public List<ChannelGroup> loadCategories () {
            categoryGroups = categories;
            populateList();
            return categories;
        }
    }

    /**
     * Does nothing while categoryGroups is null or empty. Otherwise it picks the group from the
     * label text: for example, if the label equals the language string and group 1 holds five
     * channels, the grid shows those five titles and selectedGroupIndex becomes 1. If the label
     * matches none of the four strings, the grid gets an empty adapter and selectedGroupIndex
     * keeps its earlier value.
     */
    public static void populateList() {
        if (categoryGroups != null && categoryGroups.size() > 0) {
            gridLayoutManager = new GridLayoutManager(appContext, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setHasFixedSize(false);
            filterItemsList = new ArrayList<>();
            if (HomeActivityV2.channelTypeText.getText().toString().equals(appContext.getString(R.string.category_genre))) {
                for (int i=0; i < categoryGroups.get(0).getChannels().size(); i++) {
                    ChannelValue cValue = new ChannelValue();
                    cValue.setValue(((ChannelEntry) categoryGroups.get(0).getChannels().get(i)).getTitle());
                    filterItemsList.add(cValue);
                    // Set inside the loop, so an empty group leaves the previous index in place.
                    selectedGroupIndex = 0;
                }
            } else if (HomeActivityV2.channelTypeText.getText().toString().equals(appContext.getString(R.string.category_language))) {
                for (int i=0; i < categoryGroups.get(1).getChannels().size(); i++) {
                    ChannelValue cValue = new ChannelValue();
                    cValue.setValue(((ChannelEntry) categoryGroups.get(1).getChannels().get(i)).getTitle());
                    filterItemsList.add(cValue);
                    selectedGroupIndex = 1;
                }
            } else if (HomeActivityV2.channelTypeText.getText().toString().equals(appContext.getString(R.string.category_origin))) {
                for (int i=0; i < categoryGroups.get(2).getChannels().size(); i++) {
                    ChannelValue cValue = new ChannelValue();
                    cValue.setValue(((ChannelEntry) categoryGroups.get(2).getChannels().get(i)).getTitle());
                    filterItemsList.add(cValue);
                    selectedGroupIndex = 2;
                }
            } else if (HomeActivityV2.channelTypeText.getText().toString().equals(appContext.getString(R.string.category_audience))) {
                for (int i=0; i < categoryGroups.get(3).getChannels().size(); i++) {
                    ChannelValue cValue = new ChannelValue();
                    cValue.setValue(((ChannelEntry) categoryGroups.get(3).getChannels().get(i)).getTitle());
                    filterItemsList.add(cValue);
                    selectedGroupIndex = 3;
                }
            }

            // A new adapter over the new list replaces the old one, so rows bind against the
            // current pendingIds.
            adapter = new FilterSubCategoryAdapter(filterItemsList, appContext);
            recyclerView.setAdapter(adapter);
            recyclerView.removeOnItemTouchListener(itemTouchListener);
            recyclerView.addOnItemTouchListener(itemTouchListener = new RecyclerItemClickListener(appContext, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                }

                @Override
                public void onItemClickWithEvent(final View view, final int position,
                                                 MotionEvent e) {

                    // The position is used directly as the child index, which works because
                    // filterItemsList was built in the group's order.
                    selectedItemPosition = position;
                    ChannelEntry categoryItem = (ChannelEntry) getItem(selectedGroupIndex, selectedItemPosition);
                    selectedCategoryId = (int) categoryItem.getChannelId();

                    LinearLayout itemBackgroundLayout = (LinearLayout) view.findViewById(R.id.item_background);

                    TextView subCatText = (TextView) view.findViewById(R.id.sub_cat_name);
                    String firstChar = subCatText.getText().toString();

                    // genreNames is the set the row click listener toggles, so this branch follows
                    // whether the entry is already marked. Pending keys are the title followed by
                    // the position; "News" at position 3 gives "News3".
                    if (App.genreNames.contains(String.valueOf(selectedCategoryId))) {
                        selectedIds.remove(selectedCategoryId);
                        if (App.pendingIds.contains(subCatText.getText().toString() + position)) {
                            App.pendingIds.remove(subCatText.getText().toString() + position);

                            // pid is the mapper's category name for the tag, sent with the title
                            // as the analytics properties.
                            String pid = App.getInstance().getChannelMapper().getCategoryNameForTag(categoryItem.getChannelId());

                            AnalyticsPropertiesFilterAddRemoved albProperties = new AnalyticsPropertiesFilterAddRemoved(
                                    categoryItem.getTitle(),
                                    pid
                            );

                            // A removal event is only sent when the key was pending. The callbacks
                            // ignore values and errors and only log on completion.
                            App.getInstance().getUserRepository().trackFilterRemoved(
                                    new FilterAddRemovedRequestBody(
                                            "Filter Removed",
                                            App.getInstance().getAccountManager().getUserId(),
                                            albProperties
                                    ), new UserRepository.ResponseCallback<Object>() {
                                        @Override
                                        public void onNext(Object o) {

                                        }
                                        @Override
                                        public void onError(Throwable error) {

                                        }
                                        @Override
                                        public void onCompleted() {
                                            Log.d("Filter Removed", "onCompleted: ");
                                        }
                                    }
                            );
                        }
                    } else {
                        // Entries that are already pending are skipped, so a repeated tap adds no
                        // duplicate id and sends no second "Filter Added" event.
                        if (!App.pendingIds.contains(subCatText.getText().toString() + position)) {
                            selectedIds.add(selectedCategoryId);
                            App.pendingIds.add(subCatText.getText().toString() + position);

                            String pid = App.getInstance().getChannelMapper().getCategoryNameForTag(categoryItem.getChannelId());

                            AnalyticsPropertiesFilterAddRemoved cTagProperties = new AnalyticsPropertiesFilterAddRemoved(
                                    categoryItem.getTitle(),
                                    pid
                            );

                            App.getInstance().getUserRepository().trackFilterAdded(
                                    new FilterAddRemovedRequestBody(
                                            "Filter Added",
                                            App.getInstance().getAccountManager().getUserId(),
                                            cTagProperties
                                    ), new UserRepository.ResponseCallback<Object>() {
                                        @Override
                                        public void onNext(Object o) {

                                        }
                                        @Override
                                        public void onError(Throwable error) {

                                        }
                                        @Override
                                        public void onCompleted() {
                                            Log.d("Filter Added", "onCompleted: ");
                                        }
                                    }
                            );
                        }
                    }
                }
            }));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view, the application context and the grid are stored statically for populateList
        // and the adapter. The grid is found through rootView, which is set on the line before.
        rootView = view;
        appContext = getActivity().getApplicationContext();
        parentCategoriesLayout = (LinearLayout)view.findViewById(R.id.parent_categories);
        recyclerView = (RecyclerView)FilterSubCategories.rootView.findViewById(R.id.channel_list);

        clearAllText = (TextView) view.findViewById(R.id.clear_all_text);
        clearAllLayout = (LinearLayout) view.findViewById(R.id.clear_all);
        // pendingIds is static on App and outlives this view, so Clear All starts white when
        // selections from an earlier visit remain.
        if (App.pendingIds.size() > 0) {
            clearAllText.setTextColor(Color.parseColor("#ffffff"));
        }
        clearAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when something is pending. The new adapter's binds then set
                // filteredText grey, because pendingIds is empty by then.
                if (App.pendingIds.size() > 0) {
                    clearAllText.setTextColor(Color.parseColor("#bbbbbb"));
                    App.pendingIds.clear();
                    App.genreNames.clear();
                    App.channelNames.clear();
                    selectedIds.clear();
                    App.tagNames.clear();
                    App.countryNames.clear();
                    App.languageNames.clear();
                    App.categoryNames.clear();
                    // The grid gets a fresh adapter to rebind its rows once the sets are
                    // cleared.
                    adapter = new FilterSubCategoryAdapter(filterItemsList, appContext);
                    recyclerView.setAdapter(adapter);


                    // The channel mapper's filters are reset with null along with the local sets.
                    App.getInstance().getChannelMapper().setFilters(null);

                    App.getInstance().getUserRepository().trackFilterCleared(
                            new FilterClearedRequestBody(
                                    "Filter Cleared",
                                    App.getInstance().getAccountManager().getUserId()
                            ), new UserRepository.ResponseCallback<Object>() {
                                @Override
                                public void onNext(Object o) {

                                }
                                @Override
                                public void onError(Throwable error) {

                                }
                                @Override
                                public void onCompleted() {
                                    Log.d("Filter Cleared", "onCompleted: ");
                                }
                            }
                    );
                }

            }
        });

        filteredText = (TextView) view.findViewById(R.id.view_filtered_text);
        viewFilteredLayout = (LinearLayout) view.findViewById(R.id.view_filtered);

        viewFilteredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing without pending entries. Otherwise it switches HomeActivityV2 to a
                // filtered "AllChannels" view and puts a ChannelPagerFragment in the channels
                // container.
                if (App.pendingIds.size() > 0) {
                    HomeActivityV2.currentSection = "AllChannels";
                    HomeActivityV2.channelListType = "filtered";
                    // The current-show panel is shown for free users (both new-user branches do
                    // the same) and hidden for others. It is left as it is when the user status is
                    // null.
                    if (App.getInstance().getUserStatus() != null) {
                        if (App.getInstance().isFree()) {
                            if (App.getInstance().isNewUser()) {
                                HomeActivityV2.currentShowPanel.setVisibility(View.VISIBLE);
                            } else {
                                HomeActivityV2.currentShowPanel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            HomeActivityV2.currentShowPanel.setVisibility(View.GONE);
                        }
                    }
                    HomeActivityV2.channelFragment = ChannelPagerFragment.newInstance(3, "channel");
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.channels, HomeActivityV2.channelFragment)
                            .commit();
                    // The label is set after the transaction is committed; populateList compares
                    // this same label, so the next load reads the new text.
                    HomeActivityV2.channelTypeText.setText(getString(R.string.new_filtered_channels));
                }


            }
        });
    }

    /**
     * Any id other than 0 returns null.
     */
    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        if (i == 0) {
            return new FilterCategoriesLoader(getActivity());
        }

        return null;
    }

    /**
     * The cast relies on loader 0 always producing a FilterCategoriesResult.
     */
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        int loaderId = loader.getId();

        if (loaderId == 0) {
            ((FilterCategoriesResult) result).loadCategories();
        }
    }

    /**
     * Nothing is released, so categoryGroups keeps the last list after a reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Handler for GroupCriteria events while the fragment is registered; its body is empty, so
     * such events change nothing here.
     */
    public void onEventMainThread(GroupCriteria event) {

    }

    /**
     * Binds one row per ChannelValue. Row colours come from pendingIds, and the row click listener
     * toggles the genre and per-category sets using the shared selectedCategoryId.
     */
    public static final class FilterSubCategoryAdapter extends RecyclerView.Adapter<FilterSubCategoryAdapter.CategoryViewHolder> {

        private ChannelValue currentItem;
        private List<ChannelValue> items;
        private Context context;

        /**
         * Keeps a reference to the given list without copying it, so the adapter shows whatever
         * filterItemsList holds.
         */
        public FilterSubCategoryAdapter(List<ChannelValue> countries, Context appContext) {
            items = countries;
            context = appContext;
        }

        public static class CategoryViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            LinearLayout backgroundLayout;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.sub_cat_name);
                backgroundLayout = (LinearLayout) itemView.findViewById(R.id.item_background);
            }
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent,
                                                                            int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_filter_cat_home, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, final int position) {

            currentItem = items.get(position);
            holder.nameText.setText(currentItem.getValue());
            // Uses the same title-plus-position key as the touch handler. Rows whose key is not
            // pending get the unselected colours.
            if (App.pendingIds.contains(items.get(position).getValue() + position)) {
                holder.nameText.setBackgroundColor(Color.parseColor("#6478FF"));
                holder.nameText.setTextColor(Color.parseColor("#ffffff"));
            } else {
                holder.nameText.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.nameText.setTextColor(Color.parseColor("#000000"));
            }
            // Every bind also resets the View Filtered text colour, so it follows pendingIds
            // whenever the grid rebinds.
            if (App.pendingIds.size()>0) {
                filteredText.setTextColor(Color.parseColor("#ffffff"));
            } else if (App.pendingIds.size()==0) {
                filteredText.setTextColor(Color.parseColor("#bbbbbb"));
            }

            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (App.genreNames != null && App.genreNames.size() == 0) {
                        App.lastKnownValue = HomeActivityV2.channelTypeText.getText().toString();
                    }

                    // selectedCategoryId is set by the item touch listener in populateList()
                    if (App.genreNames.contains(String.valueOf(selectedCategoryId))) {
                        holder.nameText.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.nameText.setTextColor(Color.parseColor("#000000"));
                        App.genreNames.remove(String.valueOf(selectedCategoryId));
                        if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_genre))) {
                            App.tagNames.remove(String.valueOf(selectedCategoryId));
                        } else if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_language))) {
                            App.categoryNames.remove(String.valueOf(selectedCategoryId));
                        } else if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_origin))) {
                            App.languageNames.remove(String.valueOf(selectedCategoryId));
                        } else if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_audience))) {
                            App.countryNames.remove(String.valueOf(selectedCategoryId));
                        }
                    } else {
                        holder.nameText.setBackgroundColor(Color.parseColor("#6478FF"));
                        holder.nameText.setTextColor(Color.parseColor("#ffffff"));
                        App.genreNames.add(String.valueOf(selectedCategoryId));
                        if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_genre))) {
                            App.tagNames.add(String.valueOf(selectedCategoryId));
                        } else if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_language))) {
                            App.categoryNames.add(String.valueOf(selectedCategoryId));
                        } else if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_origin))) {
                            App.languageNames.add(String.valueOf(selectedCategoryId));
                        } else if (HomeActivityV2.channelTypeText.getText().toString().equals(context.getString(R.string.category_audience))) {
                            App.countryNames.add(String.valueOf(selectedCategoryId));
                        }
                        // channelNames only gains the id when the label still equals the category
                        // recorded at the first pick.
                        if (App.lastKnownValue.equals(HomeActivityV2.channelTypeText.getText().toString())) {
                            App.channelNames.add(String.valueOf(selectedCategoryId));
                        }
                    }


                    // Both footer texts are recoloured from pendingIds after the toggle: white
                    // when any are pending, grey when none are.
                    if (App.pendingIds.size()>0) {
                        filteredText.setTextColor(Color.parseColor("#ffffff"));
                    } else if (App.pendingIds.size()==0) {
                        filteredText.setTextColor(Color.parseColor("#bbbbbb"));
                    }

                    if (App.pendingIds.size()>0) {
                        clearAllText.setTextColor(Color.parseColor("#ffffff"));
                    } else if (App.pendingIds.size()==0) {
                        clearAllText.setTextColor(Color.parseColor("#bbbbbb"));
                    }


                }
            });
        }

        /**
         * The count is the size of the list passed in, so an empty group gives an empty grid.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
