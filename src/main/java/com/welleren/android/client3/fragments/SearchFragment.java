/*
 * Searches the program guide for shows whose titles contain the typed text and lists them by start
 * time. Each row offers playback or a calendar reminder, depending on whether the show has
 * started. onCreateView loads the channel list once from the content provider and wires up the
 * search box. Each change of at least three characters queries the lineups once per channel,
 * refills the shared results list and refreshes SearchResultAdapter, which tags rows "play" or
 * "schedule". Tapping a "schedule" row stores the show in the static pending fields and requests
 * READ_CALENDAR. onRequestPermissionsResult then offers to delete a matching calendar event or
 * passes the show to a CalendarSaveListener.
 */
package com.welleren.android.client3.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.session.EpgEntry;
import com.welleren.android.client3.session.UserSettings;
import com.welleren.android.client3.utils.DateFormats;
import com.welleren.android.client3.utils.EpgListStore;
import com.welleren.android.client3.utils.RecyclerItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchFragment extends Fragment {

    EditText searchInput;
    RecyclerView resultsView;
    ImageView clearButton;
    TextView noResultsView;
    /**
     * Rows the adapter displays; the adapter holds this same list, so changes made here appear
     * after notifyDataSetChanged.
     */
    ArrayList<UserSettings> results;
    SearchResultAdapter adapter;
    List<EpgEntry> channelItems;
    /**
     * Channels loaded in onCreateView in channel_order; the search loop queries them in this
     * order.
     */
    private CopyOnWriteArrayList<Channel> channels;
    /**
     * Receives one null per channel, keeping it index-aligned with channels.
     */
    private CopyOnWriteArrayList<List<Show>> programsByChannel;
    private ImageView favoriteButton;
    /**
     * Set once in onCreateView; the search compares show end times with this fixed moment, not
     * with the time of typing.
     */
    private long currentTime;
    /**
     * Channel and show of the last tapped schedule row, kept in static fields until the permission
     * result arrives; onRequestPermissionsResult reads them.
     */
    public static Channel pendingChannel;
    public static Show pendingProgram;

    /**
     * Activity stored in onCreateView; the delete confirmation toast uses it.
     */
    public static Context appContext;

    /**
     * Builds the calendar provider base as a string: SDK 7 and lower use the old calendar
     * authority, later versions the com.android.calendar authority. isAccount true gives the
     * authority root ending in a slash, and false appends calendars. onRequestPermissionsResult
     * passes true and appends events to reach the events table.
     */
    private String GetCalanderUri(boolean isAccount) {
        Uri calendarURL = null;

        try {

            if (Build.VERSION.SDK_INT <= 7) {

                //this is the uri for android version 2.1 and older
                if (isAccount) {

                    //see if its an account
                    calendarURL = Uri.parse("content://calendar/");

                } else {

                    //otherwise not an account
                    calendarURL = Uri.parse("content://calendar/calendars");

                }

            } else {

                //this is the uri for android version 2.2 and beyond
                if (isAccount) {

                    //see if its an account
                    calendarURL = Uri.parse("content://com.android.calendar/");

                } else {

                    //otherwise not an account
                    calendarURL = Uri.parse("content://com.android.calendar/calendars");

                }

            }

        } catch (Exception e) {

        }

        return calendarURL.toString();

    }

    /**
     * Implemented by a holder found through findListener; when the user chooses to save, the
     * fragment writes nothing to the calendar itself and only passes the show and channel title
     * here.
     */
    public interface CalendarSaveListener {
        void onCalendarEventSaved(Show show, String channelTitle);
    }

    /**
     * Checks the target fragment, then the parent fragment, then the activity, and returns the
     * first that implements clazz, or null when none does.
     */
    protected <T> T findListener(final Class<T> clazz) {
        final Object[] fragmentHolders = new Object[]{
                getTargetFragment(),
                getParentFragment(),
                getActivity()
        };
        for (Object holder : fragmentHolders) {
            if (holder != null && clazz.isInstance(holder)) {
                return clazz.cast(holder);
            }
        }
        return null;
    }

    /**
     * Requests READ_CALENDAR with request code 1, the same code the schedule tap uses, so the
     * result goes through the calendar branch of onRequestPermissionsResult; the dialog is then
     * cancelled.
     */
    DialogInterface.OnClickListener calendarPermissionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SearchFragment.this.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 1);
            dialog.cancel();
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.search_v2, container, false);

        this.appContext = getActivity();

        // The favorite button belongs to the activity's layout, not this fragment's view, so it is
        // looked up on the activity and may be absent.
        favoriteButton = (ImageView) getActivity().findViewById(R.id.imageButtonFavorite);
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles the favorite through the activity's static instance, then refreshes
                    // the button for the channel manager's active channel, if there is one.
                    final HomeActivityV2 activity = (HomeActivityV2) HomeActivityV2.activityInstance;
                    activity.toggleFavorite();
                    final Channel channel = App.getInstance().getChannelManager().getActiveChannel();
                    if (channel != null) {
                        activity.updateFavoriteButton(String.valueOf(channel.getChannelId()));
                    }
                }
            });
        }

        Cursor channelsCursor;
        // The four queries differ by two choices. Favorites mode restricts rows with the favorite
        // selection and its channel-id arguments; otherwise the channel mapper's filter applies
        // with no arguments. A contentType of "TV" picks the TV channel table and any other value
        // the radio table. All four sort by channel_order.
        if (App.getInstance().isActionFavorites()) {
            if (App.contentType.equals("TV")) {
                final String[] channelsArray = App.getInstance().getFavoriteChannelsArray();
                final String selection = App.getInstance().buildFavoriteSelection();
                channelsCursor = getActivity().getContentResolver().query(DataContentProvider.channelsUri, null, selection, channelsArray, "channel_order ASC");
            } else {
                final String[] channelsArray = App.getInstance().getFavoriteChannelsArray();
                final String selection = App.getInstance().buildFavoriteSelection();
                channelsCursor = getActivity().getContentResolver().query(DataContentProvider.radioChannelsUri, null, selection, channelsArray, "channel_order ASC");
            }
        } else {
            if (App.contentType.equals("TV")) {
                channelsCursor = getActivity().getContentResolver().query(DataContentProvider.channelsUri, null, App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");
            } else {
                channelsCursor = getActivity().getContentResolver().query(DataContentProvider.radioChannelsUri, null, App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");
            }

        }
        // Both lists get one entry per cursor row, so index i refers to the same channel in each.
        channels = new CopyOnWriteArrayList<>();
        programsByChannel = new CopyOnWriteArrayList<>();
        if (channelsCursor != null && channelsCursor.moveToFirst()) {
            do {
                channels.add(Channel.fromCursor(channelsCursor));
                programsByChannel.add(null);
            } while (channelsCursor.moveToNext());

        }
        channelsCursor.close();

        currentTime = System.currentTimeMillis();
        EpgListStore epgStore = new EpgListStore(getActivity());
        channelItems = epgStore.loadEpgList();
        noResultsView = (TextView) view.findViewById(R.id.no_results);
        clearButton = (ImageView) view.findViewById(R.id.btn_clear);
        // The adapter receives this list itself, so the watcher and the clear button change it in
        // place and then notify the adapter.
        results = new ArrayList<UserSettings>();
        resultsView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new SearchResultAdapter(results, getActivity());
        resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsView.setAdapter(adapter);
        searchInput = (EditText) view.findViewById(R.id.input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear button shows only while the box holds text.
                if(searchInput.getText().toString().equals("")){
                    clearButton.setVisibility(View.GONE);
                }else{
                    clearButton.setVisibility(View.VISIBLE);
                }

                // Results are cleared on every change, so a key shorter than three characters
                // leaves an empty list and afterTextChanged shows the no-results view.
                if (results != null) {
                    results.clear();
                }

                final String searchKey = s.toString().toLowerCase();
                // Search starts at three characters: "ne" only clears the list, while "new" runs
                // one query per channel. Each query keeps shows on that channel that end after
                // currentTime and whose title contains the key, ordered by start time.
                if (!searchKey.equals("") && searchKey.length() > 2) {
                    for (int i = 0; i < channels.size(); i++) {
                        Channel channel = channels.get(i);
                        String channelId = String.valueOf(channel.getChannelId());
                        // single quotes are doubled so the search text stays inside the SQL literal
                        final String sel = "show_channel_id = " + channelId + " AND show_end_time > " + String.valueOf(currentTime)
                                + " AND show_title LIKE '%" + searchKey.replace("'", "''") + "%'";
                        Cursor c = getActivity().getContentResolver().query(DataContentProvider.lineupsUri, null, sel, null, "show_start_time ASC");
                        List<Show> programs = new ArrayList<>();

                        if (c != null && c.moveToFirst()) {
                            do {
                                programs.add(Show.fromCursor(c));

                                // Each cursor row becomes one UserSettings entry carrying the
                                // show, its channel, the channel title and logo, and a display
                                // line.
                                UserSettings result = new UserSettings();
                                result.setStartTime(Show.fromCursor(c).getStartTime());
                                result.setProgramName(Show.fromCursor(c).getTitle());
                                result.setDescription("some dummy data");

                                String startTime = DateFormats.formatTime(Show.fromCursor(c).getStartTime());
                                String endTime = DateFormats.formatTime(Show.fromCursor(c).getEndTime());
                                String title = channel.getTitle();
                                result.setChannel(channel);
                                result.setChannelTitle(channel.getTitle());
                                result.setChannelIcon(channel.getLogo());

                                Date date = new Date(Show.fromCursor(c).getStartTime());
                                String month =  new SimpleDateFormat("MMM").format(date);
                                String day = String.valueOf(date.getDate());
                                String currentYear = String.valueOf(DateFormats.formatYear(Show.fromCursor(c).getStartTime()));
                                // The display line is the day, the short month name, a comma, the
                                // year, two spaces, then start and end times joined by " - ". Any
                                // "null" text from the formatting is removed, so a null end time
                                // leaves the line ending in " - ".
                                String dateAndTime = day + " " + month + ", "+ currentYear + "  " + startTime +" - "+ endTime;
                                dateAndTime = dateAndTime.replace("null", "");
                                result.setChannelAndTime(dateAndTime);
                                result.setShow(Show.fromCursor(c));

                                results.add(result);
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                }

                // Rows arrive grouped by channel, so they are sorted across channels by start
                // time. Long.compare avoids the overflow a subtraction could hit, and the sort is
                // stable, so shows that start together keep channel order.
                Collections.sort(results, new Comparator<UserSettings>() {
                    public int compare(UserSettings o1, UserSettings o2) {
                        return Long.compare(o1.getStartTime(), o2.getStartTime());

                    }
                });
                SearchFragment.this.adapter.notifyDataSetChanged();

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after onTextChanged has rebuilt results, so the toggle reflects the new
                // list: an empty list shows the no-results view, otherwise the list itself.
                if (results.size() == 0) {
                    SearchFragment.this.resultsView.setVisibility(View.GONE);
                    SearchFragment.this.noResultsView.setVisibility(View.VISIBLE);
                } else {
                    SearchFragment.this.resultsView.setVisibility(View.VISIBLE);
                    SearchFragment.this.noResultsView.setVisibility(View.GONE);
                }

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the Done action the keyboard is hidden; returning false leaves the action to
                // the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also runs the watcher, which hides this button and switches
                // to the no-results view.
                searchInput.setText("");
                results.clear();
                adapter.notifyDataSetChanged();
            }
        });

        resultsView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), resultsView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClickWithEvent(View view, int position, MotionEvent e) {
                // The tag set in bindHolder decides the action. A later show stores its channel
                // and show in the static pending fields and asks for READ_CALENDAR with code 1.
                // Any other row starts playback through both HomeActivityV2 and the channel
                // manager, as long as the channel has a title.
                if (view.getTag().equals("schedule")) {

                    pendingChannel = results.get(position).getChannel();
                    pendingProgram = results.get(position).getShow();

                    Log.d("Search", "Position "+ position);

                    SearchFragment.this.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 1);

                } else {
                    if(results.get(position).getChannel().getTitle() != null){
                        HomeActivityV2.playChannel(results.get(position).getChannel());
                        App.getInstance().getChannelManager().playChannel(results.get(position).getChannel(), false);
                    }

                }
            }

            @Override
            public void onItemClick(View view, int position) {

            }
        }));

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 continues a schedule tap once READ_CALENDAR is granted; code 2 only reports its
        // result with a toast, and any other code goes to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Nothing is pending until a schedule row has been tapped, so there is no
                    // event to look up.
                    if (pendingChannel == null){
                        break;
                    }

                    Calendar cal = Calendar.getInstance();
                    Uri EVENTS_URI = Uri.parse(GetCalanderUri(true) + "events");
                    final ContentResolver cr = getActivity().getContentResolver();
                    final Channel channel = pendingChannel;
                    final Show show = pendingProgram;
                    final long start = show.getStartTime();
                    final long end = show.getEndTime();
                    // Events are matched by this title, the show title plus " @ " plus the channel
                    // title, and by exact start and end times in milliseconds.
                    final String title = show.getTitle() + " @ " + channel.getTitle();
                    final Uri uri = EVENTS_URI;
                    // The query filters on the times only; titles are compared below, ignoring
                    // case.
                    String selection = "dtstart = " + String.valueOf(start) + " AND dtend = " + String.valueOf(end);

                    Cursor eventCursor = cr.query(EVENTS_URI, new String[]{"title"}, selection, null, null);
                    // Before adding the event, look for an existing one with the same title, start time and end time
                    boolean eventFound = false;
                    String eventTitle = title;
                    if (eventCursor != null) {
                        Log.d("Search ta", "search found count " + eventCursor.getCount());
                        Log.d("Search ta", "search found count " + eventCursor.getCount());
                    }
                    // Each row whose title equals the built title, ignoring case, opens a dialog
                    // that offers to delete it and marks the event as found, which suppresses the
                    // save dialog.
                    if (eventCursor != null && eventCursor.getCount() > 0) {
                        eventCursor.moveToFirst();
                        do {
                            final String existingTitle = eventCursor.getString(0);
                            if (existingTitle.equalsIgnoreCase(eventTitle)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.delete_event_in_calendar);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        // Deletion matches the stored title through a selection
                                        // argument together with the same start and end times, so
                                        // only events equal on all three are removed.
                                        String sel = CalendarContract.Events.TITLE + "=?" + " AND " + CalendarContract.Events.DTSTART + " = "
                                                + String.valueOf(start) + " AND " + CalendarContract.Events.DTEND + " = " + String.valueOf(end);
                                        String[] selArgs = new String[]{existingTitle};

                                        int rows = cr.delete(uri, sel, selArgs);
                                        Toast.makeText(appContext, R.string.event_deleted_from_calendar, Toast.LENGTH_LONG).show();
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                                eventFound = true;
                            }
                        } while (eventCursor.moveToNext());
                    }

                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                    // With no matching event the save dialog is shown; confirming it passes the
                    // show and channel title to the CalendarSaveListener looked up when the dialog
                    // was built.
                    if (!eventFound) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.save_event_in_calendar);
                        builder.setCancelable(true);
                        final CalendarSaveListener listener = (CalendarSaveListener) SearchFragment.this.findListener(CalendarSaveListener.class);
                        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                listener.onCalendarEventSaved(show, channel.getTitle());
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }

                } else {

                    // A denied or cancelled request only shows this toast.
                    Toast.makeText(getActivity(), R.string.read_calendar_denied, Toast.LENGTH_SHORT).show();

                }
                break;
            }case 2:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("EPG_RecyclerView", "onRequestPermissionsResult: add event into calendar");
                    Toast.makeText(getActivity(),R.string.event_saved,Toast.LENGTH_SHORT).show();
                }else{

                    Toast.makeText(getActivity(), R.string.write_calendar_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Displays the fragment's results list; it reads the list it was given, so it reflects every
     * in-place change once notified.
     */
    public static class SearchResultAdapter extends RecyclerView.Adapter {

        private ArrayList<UserSettings> items;
        private Activity activity;
        private UserSettings selectedResult;

        public SearchResultAdapter(ArrayList<UserSettings> items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }


        public SearchResultViewHolder createHolder(ViewGroup vg, int pos) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.search_v2_row, vg, false);
            SearchResultViewHolder vhItem = new SearchResultViewHolder(v);
            return vhItem;
        }

        /**
         * Binds one row. The logo background follows App.favoritesScope, the icon and tag follow
         * whether the show starts after the bind time, and the channel logo is loaded with Picasso
         * when its address is non-empty.
         */
        public void bindHolder(SearchResultViewHolder holder, int position) {
            long currentTime = System.currentTimeMillis();
            if (items != null) {
                selectedResult = items.get(position);

                // LiveTV gets the circle background and Radio the hexagon; any other scope leaves
                // the background as it was.
                if(App.favoritesScope.equals("LiveTV")) {
                    holder.logoHolder.setBackgroundResource(R.drawable.channel_row_circle);
                }else if (App.favoritesScope.equals("Radio")) {
                    holder.logoHolder.setBackgroundResource(R.drawable.channel_row_hexagon);
                }

                if (selectedResult != null) {
                    // A show starting after now gets the reminder icon and the "schedule" tag that
                    // the fragment's click handler reads; one already started gets the play icon
                    // and "play".
                    if (selectedResult.getStartTime() > currentTime) {
                        Picasso.with(activity.getApplicationContext()).load(R.drawable.button_remind).into(holder.nowLaterIcon);
                        holder.toplayout.setTag("schedule");
                    } else {
                        Picasso.with(activity.getApplicationContext()).load(R.drawable.button_play).into(holder.nowLaterIcon);
                        holder.toplayout.setTag("play");
                    }

                    String title = selectedResult.getProgramName();
                    // Titles longer than 18 characters are cut to their first 18 and followed by
                    // "...": a 25-character title shows as 21 characters, while one of exactly 18
                    // is unchanged.
                    if (selectedResult.getProgramName().length() > 18) {
                        title = selectedResult.getProgramName().substring(0, 18) + "...";
                    }

                    holder.programName.setText(title);
                    holder.channelAndTime.setText(selectedResult.getChannelAndTime());
                    if (selectedResult.getChannelIcon() != null && !selectedResult.getChannelIcon().equals("")) {
                        Picasso.with(activity).load(selectedResult.getChannelIcon()).into(holder.channelIcon);
                    }
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int i) {
            return SearchResultAdapter.this.createHolder(vg, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever builds a SearchResultViewHolder.
            SearchResultAdapter.this.bindHolder((SearchResultViewHolder) holder, position);
        }

        /**
         * Looks up each row's views once when the row is created, so binding only sets values.
         */
        public static class SearchResultViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout logoHolder;
            public LinearLayout toplayout;

            public ImageView channelIcon;
            public ImageView nowLaterIcon;
            public TextView programName;
            public TextView channelAndTime;

            public SearchResultViewHolder(View v) {
                super(v);
                channelIcon = (ImageView) v.findViewById(R.id.channel_icon);
                nowLaterIcon = (ImageView) v.findViewById(R.id.now_later_icon);
                programName = (TextView) v.findViewById(R.id.program_name);
                channelAndTime = (TextView) v.findViewById(R.id.channel_and_time);
                toplayout = (LinearLayout) v.findViewById(R.id.toplayout);
                logoHolder = (RelativeLayout) v.findViewById(R.id.logo_holder);
            }
        }

    }


}
