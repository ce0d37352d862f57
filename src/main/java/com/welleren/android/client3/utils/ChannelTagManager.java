/*
 * Keeps a local copy of the channel tag catalogue and the user's saved tag filters. refreshTags
 * fetches the catalogue on an io thread, replaces the tags table in one batch, drops saved filter
 * ids that no longer exist, records the update time, and finishes on the main thread. Filters are
 * stored as text in default shared preferences. Construction and every save post a sticky
 * GroupCriteria, so listeners always see the current selection. Readers rebuild groups from the
 * tags table through readTagCategories and map a channel's tag ids to group names and titles.
 */
package com.welleren.android.client3.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.ChannelEntry;
import com.welleren.android.client3.db.model.ChannelGroup;
import com.welleren.android.client3.model.channel.ChannelDetails;
import com.welleren.android.client3.model.criteria.GroupCriteria;
import com.welleren.android.client3.rest.model.response_bodies.Category;
import com.welleren.android.client3.rest.model.response_bodies.ChannelTag;
import com.welleren.android.client3.rest.model.response_bodies.TagsResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.greenrobot.event.EventBus;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ChannelTagManager {

    private final EventBus eventBus;
    private final Context context;

    /**
     * Non-null while a fetch is in flight, so refreshTags does not start a second one. It is read
     * and written only under this object's monitor, and the subscriber resets it when the fetch
     * ends, whether it succeeds or fails.
     */
    private Subscription tagsSubscription = null;

    public ChannelTagManager(Context context, EventBus eventBus) {
        this.context = context.getApplicationContext();
        this.eventBus = eventBus;
        // Posting the filters as a sticky event means subscribers that register later still
        // receive them.
        eventBus.postSticky(new GroupCriteria(loadFilters()));
    }

    /**
     * Returns a step that replaces the whole tags table with the response as one ordered batch.
     * The batch first deletes all rows, then adds, per category, a header row with tag_id -1
     * followed by one row per tag. For category "7" with tags 12 and 13 the rows are (7, -1,
     * name), (7, 12, name) and (7, 13, name), which is the layout readTagCategories reads back.
     */
    private Func1<TagsResponseBody, TagsResponseBody> saveTagsFunction(final Context context) {
        return tagsResponseBody -> {
            ArrayList<ContentProviderOperation> list = new ArrayList<>();
            list.add(
                    ContentProviderOperation
                            .newDelete(DataContentProvider.tagsUri)
                            .withYieldAllowed(true)
                            .build()
            );
            for (Category tagCategory : tagsResponseBody.getCategoryList()) {
                // The category id arrives as text. A non-numeric value throws
                // NumberFormatException while the batch is still being built, so nothing is
                // written and the stream ends in onError.
                final long categoryId = Long.valueOf(tagCategory.getId());
                {
                    ContentValues v = new ContentValues();
                    v.put("category_id", categoryId);
                    v.put("tag_id", -1L);
                    v.put("name", tagCategory.getName());
                    list.add(
                            ContentProviderOperation
                                    .newInsert(DataContentProvider.tagsUri)
                                    .withValues(v)
                                    .withYieldAllowed(true)
                                    .build()
                    );
                }
                for (ChannelTag tag : tagCategory.getTags()) {
                    ContentValues v = new ContentValues();
                    v.put("category_id", categoryId);
                    v.put("tag_id", (long) tag.getId());
                    v.put("name", tag.getName());
                    list.add(
                            ContentProviderOperation
                                    .newInsert(DataContentProvider.tagsUri)
                                    .withValues(v)
                                    .withYieldAllowed(true)
                                    .build()
                    );
                }
            }
            try {
                // The authority must name the provider behind DataContentProvider.tagsUri. Any
                // failure is rethrown unchecked so the Rx chain ends in onError, and the update
                // time is not recorded.
                context.getContentResolver().applyBatch("com.welleren.android.client3.db.content_provider", list);
            } catch (Throwable th) {
                throw new RuntimeException(th);
            }
            return tagsResponseBody;
        };
    }

    /**
     * Turns the flat tags table back into groups. Rows with a negative "tag_id" are category
     * headers and rows with a non-negative one are tags filed under their "category_id". Returns
     * an empty list for a null cursor. Categories without tags get an empty entry list.
     */
    public static List<ChannelGroup> readTagCategories(Cursor cursor) {
        final List<ChannelGroup> channelGroups = com.google.common.collect.Lists.newArrayList();
        if (cursor == null) return channelGroups;
        // In both loops, categoryId holds the row's tag_id and channelId holds its category_id.
        final int idx_category_id = cursor.getColumnIndex("tag_id"),
                idx_channel_id = cursor.getColumnIndex("category_id"),
                idx_channel_title = cursor.getColumnIndex("name");
        final Map<Long, List<ChannelEntry>> categoryMap = new HashMap<>();
        // First pass: collects tag rows, meaning rows where both ids are non-negative, into lists
        // keyed by category id, in cursor order.
        if (cursor.moveToFirst()) do {
            {
                final long categoryId = cursor.getLong(idx_category_id),
                        channelId = cursor.getLong(idx_channel_id);
                final String channelName = cursor.getString(idx_channel_title);
                if (categoryId < 0 || channelId < 0) continue;
                List<ChannelEntry> categoryList = categoryMap.get(channelId);
                if (null == categoryList) {
                    categoryList = new LinkedList<>();
                    categoryMap.put(channelId, categoryList);
                }
                categoryList.add(new ChannelEntry(categoryId, channelName));
            }
        } while (cursor.moveToNext());
        // Second pass: emits one group per header row (negative tag_id), in cursor order. Tags
        // whose category has no header row are therefore dropped. Example: rows (7, -1, "Genre")
        // and (7, 12, "Drama") yield group 7 "Genre" holding entry 12 "Drama".
        if (cursor.moveToFirst()) do {
            {
                final long categoryId = cursor.getLong(idx_category_id),
                        channelId = cursor.getLong(idx_channel_id);
                final String channelName = cursor.getString(idx_channel_title);
                if (categoryId >= 0 || channelId < 0) continue;
                channelGroups.add(new ChannelGroup(channelId, channelName, categoryMap.containsKey(channelId) ? categoryMap.get(channelId) : new LinkedList<ChannelEntry>()));
            }
        } while (cursor.moveToNext());
        return channelGroups;
    }

    /**
     * Parses comma-separated ints and silently skips pieces that do not parse. So "3,x,5" gives
     * [3, 5], and an empty string gives an empty list.
     */
    private static List<Integer> parseIdList(final String serialised) {
        final List<Integer> ret = new ArrayList<>();
        final String[] split = serialised.split(",");
        for (final String s : split) {
            try {
                ret.add(Integer.parseInt(s));
            } catch (NumberFormatException ignore) {
            }
        }
        return ret;
    }

    /**
     * Returns a step, run after the tags are saved, that removes from every saved filter group
     * each id missing from the fresh response. It saves only when something was removed. Groups
     * are edited in place and may end up empty; saveFilters leaves empty groups out of the stored
     * text, but the posted GroupCriteria carries the list as given.
     */
    private Func1<TagsResponseBody, TagsResponseBody> pruneFiltersFunction(final Context context) {
        return tagsResponseBody -> {
            final Set<Integer> tagIds = new HashSet<>();
            for (final Category category : tagsResponseBody.getCategoryList()) {
                for (final ChannelTag tag : category.getTags()) {
                    tagIds.add(tag.getId());
                }
            }
            boolean needsToBeUpdated = false;
            final List<List<Integer>> selection = loadFilters();
            for (final List<Integer> conjuntiveGroup : selection) {
                final Iterator<Integer> itr = conjuntiveGroup.iterator();
                while (itr.hasNext()) {
                    final Integer i = itr.next();
                    if (!tagIds.contains(i)) {
                        itr.remove();
                        needsToBeUpdated = true;
                    }
                }
            }
            if (needsToBeUpdated) saveFilters(selection);
            return tagsResponseBody;
        };
    }

    /**
     * Builds a selection clause in which ids within a group are joined with OR and groups are
     * joined with AND. Each id becomes channel_tags LIKE '% id %', so the id must stand between
     * spaces and 1 does not match inside 12. Example: [[1,2],[5]] gives ((channel_tags LIKE '% 1
     * %' OR channel_tags LIKE '% 2 %') AND (channel_tags LIKE '% 5 %')). Null or empty input gives
     * an empty string.
     */
    public static String buildFilterSelection(final List<List<Integer>> filters) {
        final StringBuilder b = new StringBuilder();
        if (filters != null && filters.size() > 0) {
            b.append("(");
            for (int i = 0; i != filters.size(); i++) {
                final List<Integer> filter = filters.get(i);
                if (i != 0) b.append(" AND ");
                b.append("(");
                for (int j = 0; j != filter.size(); j++) {
                    if (j != 0) b.append(" OR ");
                    b.append(
                            String.format("%s LIKE '%% %d %%'",
                                    "channel_tags",
                                    filter.get(j)
                            )
                    );
                }
                b.append(")");
            }
            b.append(")");
        }
        return b.toString();
    }

    /**
     * A negative value marks the tags as never fetched, and isTagUpdateDue treats that as due.
     */
    private void saveLastTagUpdate(final long millis) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_tag_update_date", millis);
        editor.apply();
    }

    /**
     * Stores one group per line with comma-separated ids and skips empty groups. So [[1,2],[],[5]]
     * is stored as the lines "1,2" and "5", and null is stored as an empty string; loadFilters
     * reverses this. The list is then posted unchanged as the sticky GroupCriteria.
     */
    private void saveFilters(final List<List<Integer>> filters) {
        final StringBuilder b = new StringBuilder();
        if (filters != null)
            for (final List<Integer> filter : filters)
                if (filter.size() > 0) {
                    if (b.length() != 0) b.append("\n");
                    b.append(joinIds(filter));
                }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_filters", b.toString());
        editor.apply();
        eventBus.postSticky(new GroupCriteria(filters));
    }

    private static String joinIds(final List<Integer> ids) {
        final StringBuilder b = new StringBuilder();
        if (ids != null)
            for (final int i : ids) {
                if (b.length() != 0) b.append(",");
                b.append(String.valueOf(i));
            }
        return b.toString();
    }

    /**
     * Due when no time is stored (default -1) or when more than 86400000 ms, one day, has passed
     * since the last recorded time. If the clock is set back, the difference is negative and the
     * update is not due.
     */
    private boolean isTagUpdateDue() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Long millis = prefs.getLong("last_tag_update_date", -1);
        final long currMillis = System.currentTimeMillis();
        return (millis < 0 || currMillis - millis > 86400000L);
    }

    /**
     * Reverses saveFilters: splits on newlines, parses each line and drops lines with no valid id,
     * so an empty preference yields an empty list. The returned lists are new and mutable, which
     * pruneFiltersFunction relies on when it removes ids.
     */
    private List<List<Integer>> loadFilters() {
        final List<List<Integer>> selection = new LinkedList<>();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String filters = prefs.getString("channel_filters", "");
        final String[] serialised = filters.split("\n");
        for (final String str : serialised) {
            List<Integer> conjuntiveGroup = parseIdList(str);
            if (conjuntiveGroup != null && conjuntiveGroup.size() > 0)
                selection.add(conjuntiveGroup);
        }
        return selection;
    }

    /**
     * Reads the whole tags table on the calling thread on every call, and closes the cursor after
     * parsing.
     */
    private List<ChannelGroup> loadTagCategories() {
        Cursor c = context.getContentResolver().query(DataContentProvider.tagsUri, null, null, null, null);
        final List<ChannelGroup> ans = readTagCategories(c);
        c.close();
        return ans;
    }

    /**
     * Maps each of the channel's tag ids to the first group holding an entry with that id. If that
     * group's name is Genre, Language, Origin or Audience, the entry's title goes into the
     * matching field. Ids found in no group, or in a group with another name, change nothing, and
     * a later id in the same group overwrites an earlier one. Example: tags [12, 40], with 12
     * "Drama" under Genre and 40 "English" under Language, give Drama, English and two empty
     * strings.
     */
    public ChannelDetails resolveSelectedTags(final Channel channel) {
        List<Integer> tagList = channel.getTagIds();
        Log.d("channel tags", "onEventMainThread: channel tags" + tagList);
        List<ChannelGroup> channelGroups = loadTagCategories();
        String tag_value = "",tag_name="",genre="",language="",origin="",audience="";
        if (tagList != null) {
            for (int j = 0; j < tagList.size(); j++) {
                Integer tagItem = tagList.get(j);
                for (int i = 0; i < channelGroups.size(); i++) {
                    tag_name = channelGroups.get(i).getGroupName();
                    List<ChannelEntry> channelEntries = channelGroups.get(i).getChannels();
                    Boolean flag=false;
                    for(int k = 0; k < channelEntries.size(); k++)
                    {
                        if(tagItem == channelEntries.get(k).getChannelId())
                        {
                            tag_value = channelEntries.get(k).getTitle();
                            flag=true;
                            break;
                        }
                    }
                    if (flag)
                        break;
                    // Reset so that a group scanned without a match does not pass its name to the
                    // switch. After the loop, tag_name is non-empty only on a match.
                    tag_name = "";
                }

                switch (tag_name){
                    case "Genre":
                        genre = tag_value;
                        break;

                    case "Language":
                        language = tag_value;
                        break;

                    case "Origin":
                        origin = tag_value;
                        break;

                    case "Audience":
                        audience = tag_value;
                        break;
                }
            }
        }

        ChannelDetails details = new ChannelDetails(genre,language,origin,audience);
        return details;
    }

    /**
     * Returns the name of the first group that has an entry whose id equals tagId, or an empty
     * string if none does.
     */
    public String getCategoryNameForTag(long tagId) {
        List<ChannelGroup> channelGroups = loadTagCategories();
        String tag_name = "";


        for (int i = 0; i < channelGroups.size(); i++) {
            tag_name = channelGroups.get(i).getGroupName();
            List<ChannelEntry> channelEntries = channelGroups.get(i).getChannels();
            Boolean flag=false;
            for(int k = 0; k < channelEntries.size(); k++)
            {
                if(tagId == channelEntries.get(k).getChannelId())
                {
                    flag=true;
                    break;
                }
            }
            if (flag)
                break;
            tag_name = "";
        }

        return tag_name;

    }

    /**
     * Empties the tags table and the saved filters, and marks the tags as never fetched so the
     * next refreshTags call is due. saveFilters posts a GroupCriteria for null, which is then
     * removed, so no sticky criteria remain.
     */
    public void clearTags() {
        context.getContentResolver().delete(DataContentProvider.tagsUri, null, null);
        saveFilters(null);
        saveLastTagUpdate(-1);
        eventBus.removeStickyEvent(GroupCriteria.class);
    }

    public void setFilters(List<List<Integer>> selection) {
        saveFilters(selection);
    }

    /**
     * Returns false only when not forced and the last update is under a day old. Otherwise it
     * returns true, even when a fetch is already running and no new one is started. When a tracker
     * is given, the fetch is registered under TAGS and unregistered when it completes or fails.
     */
    public synchronized boolean refreshTags(final boolean force, final DataRefreshTracker tracker, boolean progress) {
        if (!force && !isTagUpdateDue()) return false;
        if (tagsSubscription == null) {
            final DataRefreshTracker.DataRefreshRegistration adRequest = (tracker != null) ? tracker.addItem(
                    DataRefreshTracker.DataRefreshType.TAGS,
                    progress,
                    null
            ) : null;
            // The steps must stay in this order: tags are saved before filters are pruned, and the
            // update time is recorded only after both succeed, so a failure leaves the refresh
            // due. All three steps run on the io thread; only the subscriber callbacks run on the
            // main thread.
            tagsSubscription = App.getInstance().getUserRepository().getService().getListOfTags(App.getUserIdentifier())
                    .subscribeOn(Schedulers.io())
                    .map(saveTagsFunction(context))
                    .map(pruneFiltersFunction(context))
                    .map(new Func1<TagsResponseBody, TagsResponseBody>() {
                        @Override
                        public TagsResponseBody call(TagsResponseBody tagsResponseBody) {
                            saveLastTagUpdate(System.currentTimeMillis());
                            return tagsResponseBody;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<TagsResponseBody>() {
                        @Override
                        public void onNext(TagsResponseBody response) {
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Cleared under the same monitor that refreshTags holds, so a later
                            // call can start a new fetch.
                            synchronized (ChannelTagManager.this) {
                                tagsSubscription = null;
                            }
                            if (adRequest != null) {
                                adRequest.unregister();
                            }
                        }

                        @Override
                        public void onCompleted() {
                            synchronized (ChannelTagManager.this) {
                                tagsSubscription = null;
                            }
                            if (adRequest != null) {
                                adRequest.unregister();
                            }
                        }
                    });
        }
        return true;
    }

    public String getFilterSelection() {
        return buildFilterSelection(loadFilters());
    }

    /**
     * Same lookup as resolveSelectedTags, applied to the channel manager's active channel. Returns
     * four empty strings when there is no active channel or it has no tag ids.
     */
    public ChannelDetails getCurrentSelection() {
        List<ChannelGroup> channelGroups = loadTagCategories();
        String tag_value = "",tag_name="",genre="",language="",origin="",audience="";
        if (App.getInstance().getChannelManager().getActiveChannel() != null) {
            List<Integer> tagList = App.getInstance().getChannelManager().getActiveChannel().getTagIds();
            if (tagList != null) {
                for (int j = 0; j < tagList.size(); j++) {
                    Integer tagItem = tagList.get(j);
                    for (int i = 0; i < channelGroups.size(); i++) {
                        tag_name = channelGroups.get(i).getGroupName();
                        List<ChannelEntry> channelEntries = channelGroups.get(i).getChannels();
                        Boolean flag=false;
                        for(int k = 0; k < channelEntries.size(); k++)
                        {
                            if(tagItem == channelEntries.get(k).getChannelId())
                            {
                                tag_value = channelEntries.get(k).getTitle();
                                flag=true;
                                break;
                            }
                        }
                        if (flag)
                            break;
                        tag_name = "";
                    }
                    switch (tag_name) {
                        case "Genre":
                            genre = tag_value;
                            break;

                        case "Language":
                            language = tag_value;
                            break;

                        case "Origin":
                            origin = tag_value;
                            break;

                        case "Audience":
                            audience = tag_value;
                            break;
                    }
                }
            }
        }
        return new ChannelDetails(genre, language, origin, audience);
    }
}
