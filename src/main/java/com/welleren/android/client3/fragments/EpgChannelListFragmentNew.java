/*
 * Shows a scrollable programme guide with one row per channel, each holding blocks for the shows
 * that overlap a one-hour window; the arrow buttons move that window between 0 and 47 hours after
 * the moment the fragment was created. Channels load once in onCreate from the TV or radio
 * provider, optionally limited to favourites. programLists keeps a parallel slot per channel that
 * starts null and is filled from the lineups provider the first time its row binds. A search
 * switches the rows to searchResults and searchProgramLists, which hold only channels with a
 * matching show and list every match regardless of the window. Tapping an upcoming show asks for
 * calendar read access and then offers to delete a matching calendar event or to save the show
 * through the host's EpgActionListener, while tapping a started show plays its channel;
 * LineupsUpdated events received between onStart and onStop drop the cached show lists.
 */
package com.welleren.android.client3.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.db.model.Show;
import com.welleren.android.client3.model.criteria.LineupsUpdated;
import com.welleren.android.client3.utils.DateFormats;
import com.welleren.android.client3.utils.ViewCollapser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class EpgChannelListFragmentNew extends BaseFragment {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; they
     * must differ so the switch can tell the read and write flows apart.
     */
    private static final int REQUEST_READ_CALENDAR = 1;
    private static final int REQUEST_WRITE_CALENDAR = 2;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Channels in provider order, loaded once in onCreate; index i here pairs with index i of
     * programLists.
     */
    private CopyOnWriteArrayList<Channel> channels;
    /**
     * One slot per channel: null until the row first binds, then that channel's shows ending after
     * startTime in start order. LineupsUpdated resets every slot to null.
     */
    private CopyOnWriteArrayList<List<Show>> programLists;
    /**
     * When true, rows, item count and clicks read searchResults and searchProgramLists instead of
     * channels and programLists. A search sets it, and only onCreate clears it.
     */
    boolean searchMode;
    /**
     * Hours the displayed window lies after startTime, kept within 0..47 by the arrow buttons'
     * visibility; a search resets it to 0.
     */
    private int hourOffset;
    /**
     * Creation time in milliseconds, used as the cut-off for lineup queries (shows ending after
     * it), as the base of the window and to choose between the remind and play icons.
     */
    private long startTime;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private TextView timeBeforeView;
    private TextView timeAfterView;
    private TextView timeCurrentView;
    private boolean searchBarPending;
    private LinearLayout searchBar;
    private EditText searchEditText;
    private Button searchButton;
    /**
     * programIndex and channelIndex hold the position of the last tapped upcoming show, stored
     * before the permission request so the result callback can find the show again.
     */
    private int programIndex;
    private int channelIndex;
    /**
     * Channels with at least one match, parallel by index with searchProgramLists; both are
     * created on the first search.
     */
    private CopyOnWriteArrayList<Channel> searchResults;
    private CopyOnWriteArrayList<List<Show>> searchProgramLists;
    private TextView emptySearchView;
    private ImageView favoriteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_epg, container, false);
    }

    /**
     * Builds the calendar provider base URI. API level 7 and below use the older calendar
     * authority and later levels use com.android.calendar. With eventUri the result ends in a
     * slash so callers can append "events" or "reminders"; otherwise it points at the calendars
     * table.
     */
    private String getCalendarUri(boolean eventUri) {
        Uri calendarLevelUri = null;
        try {
            if (Build.VERSION.SDK_INT <= 7) {
                calendarLevelUri =
                        eventUri ? Uri.parse("content://calendar/") : Uri
                                .parse("content://calendar/calendars");
            } else {
                calendarLevelUri =
                        eventUri ? Uri.parse("content://com.android.calendar/")
                                : Uri.parse("content://com.android.calendar/calendars");
            }
        } catch (Exception ex) {

        }
        return calendarLevelUri.toString();
    }

    /**
     * Resolves a row position against whichever list the adapter currently shows, so positions
     * from bind and from clicks agree with getItemCount.
     */
    private Channel getChannel(int position) {
        return searchMode ? searchResults.get(position) : channels.get(position);
    }

    /**
     * Writes the show at channelIndex and programIndex as a timed event in calendar id 1, titled
     * "show title @ channel title", in the device's default time zone. It then adds an alert
     * reminder 15 minutes before the start. The reminder needs the new event's id, which is parsed
     * from the last path segment of the URI the insert returns; if the insert returns null, no
     * reminder is written.
     */
    private void addEventToCalendar() {
        Calendar cal = Calendar.getInstance();
        Uri EVENTS_URI = Uri.parse(getCalendarUri(true) + "events");
        ContentResolver cr = getActivity().getContentResolver();
        TimeZone timeZone = TimeZone.getDefault();

        Channel channel = getChannel(channelIndex);
        // Reads the search lists in search mode, so indices stored from a search row point at the
        // same show.
        Show show = (searchMode ? searchProgramLists : programLists).get(channelIndex).get(programIndex);
        long startMillis = show.getStartTime();
        long endMillis = show.getEndTime();
        String name = show.getTitle() + " @ " + channel.getTitle();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, name);
        values.put(CalendarContract.Events.DESCRIPTION, show.getDescription());
        values.put(CalendarContract.Events.ALL_DAY, 0);
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        // Flags the event as having an alarm, to match the reminder row added after the insert.
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        // Insert
        Uri event = cr.insert(EVENTS_URI, values);
        if (event == null) {
            return;
        }

        //Reminders
        Uri REMINDERS_URI = Uri.parse(getCalendarUri(true) + "reminders");
        values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        values.put(CalendarContract.Reminders.MINUTES, 15);
        cr.insert(REMINDERS_URI, values);
    }

    /**
     * Runs one lineups query per channel for shows ending after startTime whose title contains the
     * text, sorted by start time. Only channels with at least one hit are appended, each with its
     * show list at the same index. For example, with channels A, B and C and hits only on B, the
     * result is searchResults [B] and searchProgramLists [[B's matching shows]].
     */
    private void searchPrograms(String title) {
        // Both lists are created together on first use and cleared together afterwards, so they
        // always start a search empty and of equal length.
        if (searchResults == null) {
            searchResults = new CopyOnWriteArrayList<>();
            searchProgramLists = new CopyOnWriteArrayList<>();
        } else if (!searchResults.isEmpty()) {
            searchResults.clear();
            searchProgramLists.clear();
        }

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            // The search text is passed as a selection argument, not spliced into the SQL
            Cursor cursor = getActivity().getContentResolver().query(DataContentProvider.lineupsUri, null,
                    "show_channel_id = " + String.valueOf(channel.getChannelId()) + " AND show_end_time > "
                            + String.valueOf(startTime) + " AND show_title LIKE ?",
                    new String[]{"%" + title + "%"}, "show_start_time ASC");
            List<Show> shows = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                searchResults.add(channel);
                do {
                    shows.add(Show.fromCursor(cursor));
                } while (cursor.moveToNext());
                searchProgramLists.add(shows);
            }
            cursor.close();
        }
    }

    /**
     * Callbacks the host supplies, looked up through findListener: onChannelSelected when a block
     * asks for playback, and onSaveProgram when the user confirms saving an upcoming show.
     */
    public interface EpgActionListener {

        void onChannelSelected(Channel channel);

        void onSaveProgram(Show show, String name);
    }

    /**
     * Hides the soft keyboard from whichever view in the activity has focus; it does nothing when
     * no view is focused or that view has no window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Formats epoch milliseconds as 12-hour clock time with an AM/PM marker in the default time
     * zone; for example, a show at 14:05 becomes "2:05 PM". Block labels use it for the start and
     * end times.
     */
    public String formatTime(long time) {
        Date date = new Date(time);

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(date);
    }

    /**
     * Continues the flows started by requestPermissions. A read grant checks the calendar for an
     * existing event for the tapped show, and a write grant inserts the event directly. A denial
     * only shows a toast, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_READ_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Calendar cal = Calendar.getInstance();
                    final Uri EVENTS_URI = Uri.parse(getCalendarUri(true) + "events");
                    final ContentResolver cr = getActivity().getContentResolver();

                    final Channel channel = getChannel(channelIndex);
                    final Show show = (searchMode ? searchProgramLists : programLists).get(channelIndex).get(programIndex);
                    final long startMillis = show.getStartTime();
                    final long endMillis = show.getEndTime();
                    String name = show.getTitle() + " @ " + channel.getTitle();
                    String[] EVENT_PROJECTION = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.CALENDAR_ID};
                    // A stored event counts as this show when its start and end match exactly and
                    // its title equals "show @ channel" ignoring case. The selection covers only
                    // the times, so the title is compared in Java.
                    String selection = CalendarContract.Events.DTSTART + " = " + startMillis + " AND " + CalendarContract.Events.DTEND + " = " + endMillis;
                    boolean saved = false;
                    Cursor query = cr.query
                            (EVENTS_URI, EVENT_PROJECTION, selection, null, null);

                    if (query != null && query.getCount() > 0) {
                        query.moveToFirst();
                        do {
                            final String title = query.getString(0);
                            // On a match the user is offered deletion instead of saving, and saved
                            // is set so that the save dialog is skipped.
                            if (title.equalsIgnoreCase(name)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.delete_event_in_calendar).setCancelable(true);

                                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The delete repeats the time match and binds the stored
                                        // title as an argument, so only events with this exact
                                        // title and span are removed.
                                        String selection1 = CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + " = " + startMillis + " AND " + CalendarContract.Events.DTEND + " = " + endMillis;
                                        String[] args = new String[]{title};
                                        int delete = cr.delete(EVENTS_URI, selection1, args);
                                        Toast.makeText(getActivity(), R.string.event_deleted_from_calendar, Toast.LENGTH_LONG).show();
                                    }
                                });

                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                saved = true;
                            }
                        } while (query.moveToNext());
                    }
                    query.close();

                    // With no matching event the user is offered saving; the save itself is handed
                    // to the host listener with the show and the channel title.
                    if (!saved) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.save_event_in_calendar).setCancelable(true);

                        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                findListener(EpgActionListener.class).onSaveProgram(show, channel.getTitle());
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                } else {

                    Toast.makeText(getActivity(), R.string.read_calendar_denied, Toast.LENGTH_SHORT).show();
                }

            }
            break;

            case REQUEST_WRITE_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("EPG_RecyclerView", "onRequestPermissionsResult: add event into calendar");
                    // addEventToCalendar works on channelIndex and programIndex, which hold the
                    // last tapped upcoming show.
                    addEventToCalendar();
                    Toast.makeText(getActivity(), R.string.event_saved, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getActivity(), R.string.write_calendar_denied, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Wires the list, the arrow buttons, the time labels and the search bar. It runs again each
     * time the view is recreated, using the retained lists and offset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //recyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.epgChannelListRecyclerView);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        emptySearchView = (TextView) view.findViewById(R.id.epgNullSearch);
        emptySearchView.setVisibility(View.GONE);

        // The favourite button belongs to the activity layout, not the fragment's, so it is looked
        // up through the activity and may be absent.
        favoriteButton = (ImageView) getActivity().findViewById(R.id.imageButtonFavorite);
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles favourite status through the home activity's static instance, then
                    // refreshes the button for the channel currently playing, if there is one.
                    HomeActivityV2 home = (HomeActivityV2)HomeActivityV2.activityInstance;
                    home.toggleFavorite();
                    Channel channel = App.getInstance().getChannelManager().getActiveChannel();

                    if (channel != null) {
                        home.updateFavoriteButton(String.valueOf(channel.getChannelId()));
                    }
                }
            });
        }

        // The adapter field outlives the view, so a recreated view reattaches the same adapter
        // over the already loaded lists.
        if(adapter == null){
            adapter = new ChannelAdapter();
        }
        recyclerView.setAdapter(adapter);
        leftButton = (LinearLayout) view.findViewById(R.id.leftImageButton);
        // Arrow visibility follows the retained hourOffset: the left arrow is hidden at 0 and the
        // right arrow is hidden from 47 on.
        if (hourOffset <= 0) {
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }
        rightButton = (LinearLayout) view.findViewById(R.id.rightImageButton);
        if (hourOffset < 47) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftBack(v);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftForward(v);
            }
        });

        timeBeforeView = (TextView) view.findViewById(R.id.timeBeforeTextView);
        timeAfterView = (TextView) view.findViewById(R.id.timeAfterTextView);
        timeCurrentView = (TextView) view.findViewById(R.id.timeCurrentTextView);

        // The labels show the window start, one hour later, and the start's month and day; the
        // year is taken from the current date.
        timeBeforeView.setText(DateFormats.formatHour(startTime));
        timeAfterView.setText(DateFormats.formatHour(startTime + 60 * 60 * 1000));
        timeCurrentView.setText(DateFormats.formatMonthDay(startTime) + ", " + Calendar.getInstance().get(Calendar.YEAR));

        searchBar = (LinearLayout) view.findViewById(R.id.epgSearchBar);
        searchEditText = (EditText) view.findViewById(R.id.editTextEpgSearch);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Runs only for IME_ACTION_SEARCH with non-blank text and mirrors the Go button: it
        // searches, resets the offset to 0, hides the keyboard, switches to search mode, blanks
        // the labels, refreshes the rows and shows the empty view when nothing matched. It returns
        // true to consume the action only when a search ran.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchEditText.getText().toString().length() != 0) {

                    String title = searchEditText.getText().toString().trim();
                    if (title.length() != 0) {
                        Log.i("EPG_Search", "onClick: editText return");
                        leftButton.setVisibility(View.INVISIBLE);
                        searchPrograms(title);
                        hourOffset = 0;
                        hideKeyboard();
                        // Drops focus from the field so the keyboard stays down, while a later
                        // touch can still focus it again.
                        searchEditText.setFocusable(false);
                        searchEditText.setFocusableInTouchMode(true);
                        searchMode = true;
                        timeBeforeView.setText("-");
                        timeAfterView.setText("-");
                        timeCurrentView.setText("-");
                        adapter.notifyDataSetChanged();
                        if (searchResults != null && searchResults.size() > 0) {
                            emptySearchView.setVisibility(View.GONE);
                        } else {
                            emptySearchView.setVisibility(View.VISIBLE);
                        }
                        consumed = true;
                    }
                }
                return consumed;
            }
        });

        // Both focus states pick the same icons: search alone when the field is empty, and search
        // plus cancel when it has text.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (searchEditText.getText().length() == 0) {
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    } else {
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_cancel, 0);
                    }
                } else {
                    if (searchEditText.getText().length() == 0) {
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    } else {
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_cancel, 0);
                    }
                }
            }
        });


        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cancel icon appears as soon as there is text, which gives the touch handler
                // a right-hand drawable to hit.
                if (s.length() == 0) {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_cancel, 0);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the cancel drawable at the right edge clears the search text
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Index 2 of getCompoundDrawables is the right-hand drawable. A release counts as
                // a tap on it when its raw X is at or beyond the field's right edge minus the
                // drawable width and the right padding; returning true keeps that touch from
                // reaching the field.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && searchEditText.getCompoundDrawables()[2] != null) {
                    if (motionEvent.getRawX() >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width() - searchEditText.getPaddingRight())) {
                        searchEditText.setText("");
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                        return true;
                    }
                }
                return false;
            }
        });


        searchButton = (Button) view.findViewById(R.id.buttonEpgSearch);
        searchButton.setText(R.string.go);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the same search sequence as the keyboard action, for non-blank trimmed text
                // only.
                if (searchEditText.getText().toString().length() != 0) {
                    final String title = searchEditText.getText().toString().trim();
                    if (title.length() != 0) {
                        Log.i("EPG_Search", "onClick: search button");
                        searchPrograms(title);
                        hourOffset = 0;
                        leftButton.setVisibility(View.INVISIBLE);
                        hideKeyboard();
                        searchEditText.setFocusable(false);
                        searchEditText.setFocusableInTouchMode(true);
                        searchMode = true;
                        timeBeforeView.setText("-");
                        timeAfterView.setText("-");
                        timeCurrentView.setText("-");
                        adapter.notifyDataSetChanged();
                        if (searchResults != null && searchResults.size() > 0) {
                            emptySearchView.setVisibility(View.GONE);
                        } else {
                            emptySearchView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

        });
    }

    /**
     * Collapses the search bar and hides the keyboard only when searchBarPending is set; the flag
     * is cleared first, so repeated calls do nothing.
     */
    public void dismissSearchBar() {
        if (searchBarPending) {
            searchBarPending = false;
            ViewCollapser.collapseView(searchBar);
            hideKeyboard();
        }
    }

    /**
     * Moves the window one hour later. The left arrow appears when leaving 0; starting from 46,
     * the check 47 < 47 fails, so the right arrow hides and the offset becomes 47. Every row
     * redraws because each bind filters its shows by the new window. v may be null, which skips
     * the animation.
     */
    public void shiftForward(View v) {
        if (hourOffset == 0) {
            leftButton.setVisibility(View.VISIBLE);
        }
        // Checked for the offset after this shift, so the right button hides at 47 as elsewhere.
        if (hourOffset + 1 < 47) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }
        hourOffset += 1;
        if (v != null) {
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.anmi_imageview));
        }
        adapter.notifyDataSetChanged();
        showTimeLabels();
    }

    /**
     * The window's hour labels, or dashes in search mode.
     */
    private void showTimeLabels() {
        if(searchMode){
            timeBeforeView.setText("-");
            timeAfterView.setText("-");
            timeCurrentView.setText("-");
        }else {
            // The offset arithmetic is in int: at the maximum of 47 hours, 47 * 3,600,000 =
            // 169,200,000 ms, well within int range, before it is added to the long start.
            timeBeforeView.setText(DateFormats.formatHour(startTime + (hourOffset * 60 * 60 * 1000)));
            timeAfterView.setText(DateFormats.formatHour(startTime + (hourOffset * 60 * 60 * 1000) + (60 * 60 * 1000)));
            timeCurrentView.setText(DateFormats.formatMonthDay(startTime + (hourOffset * 60 * 60 * 1000)) + ", " + Calendar.getInstance().get(Calendar.YEAR));
        }
    }


    /**
     * Moves the window one hour earlier but never below 0. At 0 the left arrow hides, and below 47
     * the right arrow shows again; rows and labels refresh as in shiftForward.
     */
    public void shiftBack(View v) {
        if (hourOffset > 0) {
            hourOffset -= 1;
        }
        if (hourOffset == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        if (hourOffset < 47) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }
        if (v != null) {
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.anmi_imageview));
        }
        adapter.notifyDataSetChanged();
        showTimeLabels();
    }

    /**
     * Loads the channel list once per fragment instance. In favourites mode it uses the app's
     * favourite selection with the favourite ids as arguments, otherwise the channel mapper's
     * filter. It reads the TV provider when contentType is "TV" and the radio provider otherwise,
     * ordered by channel_order, then fixes startTime to now, outside search mode and at offset 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Cursor cursor;

        if (App.getInstance().isActionFavorites()) {
            if (App.contentType.equals("TV")) {
                String[] favorites = App.getInstance().getFavoriteChannelsArray();
                String where = App.getInstance().buildFavoriteSelection();
                cursor = getActivity().getContentResolver().query(DataContentProvider.channelsUri, null,
                        where, favorites, "channel_order ASC");
            } else {
                String[] favorites = App.getInstance().getFavoriteChannelsArray();
                String where = App.getInstance().buildFavoriteSelection();
                cursor = getActivity().getContentResolver().query(DataContentProvider.radioChannelsUri, null,
                        where, favorites, "channel_order ASC");
            }
        } else {
            if (App.contentType.equals("TV")) {
                cursor = getActivity().getContentResolver().query(DataContentProvider.channelsUri, null,
                        App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");
            } else {
                cursor = getActivity().getContentResolver().query(DataContentProvider.radioChannelsUri, null,
                        App.getInstance().getChannelMapper().getFilterSelection(), null, "channel_order ASC");
            }
        }


        channels = new CopyOnWriteArrayList<>();
        programLists = new CopyOnWriteArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                channels.add(Channel.fromCursor(cursor));
                // A null placeholder keeps programLists the same length as channels, so bind can
                // load each row lazily and set the result in place.
                programLists.add(null);
            } while (cursor.moveToNext());
        }
        cursor.close();
        startTime = System.currentTimeMillis();
        hourOffset = 0;
        searchMode = false;
    }

    @Override
    public void onDestroyView() {
        // Remove adapter for RecyclerView
        super.onDestroyView();
        // The fragment keeps the adapter in a field and reattaches it in onViewCreated; detaching
        // here unhooks it from the destroyed view's list.
        recyclerView.setAdapter(null);
    }

    /**
     * On a LineupsUpdated event, all cached show lists are dropped so rows query again. A running search
     * is repeated with the current text, and the event is removed as sticky so it is not delivered
     * again on the next register.
     */
    public void onEventMainThread(LineupsUpdated event) {
        Log.i("RELOAD_LINEUP_EPG", "onEventMainThread: update the epg array");
        // Re-adding one null per channel keeps the list parallel to channels while making every
        // row query again on its next bind.
        programLists.clear();
        for (int i = 0; i < channels.size(); i++) {
            programLists.add(null);
        }
        if (searchMode) {
            searchPrograms(searchEditText.getText().toString().trim());
        }
        adapter.notifyDataSetChanged();
        // The empty view is updated only in search mode; in browse mode a row with no shows gets a
        // placeholder block instead.
        if (searchMode) {
            if (searchResults != null && searchResults.size() > 0) {
                emptySearchView.setVisibility(View.GONE);
            } else {
                emptySearchView.setVisibility(View.VISIBLE);
            }
        }
        App.getInstance().getEventBus().removeStickyEvent(event);
    }

    @Override
    public void onResume() {
        // If the labels have not been found yet, they are looked up in the activity, then filled
        // for the current mode and offset before the superclass resumes.
        if (timeBeforeView == null) {
            timeBeforeView = (TextView) getActivity().findViewById(R.id.timeBeforeTextView);
            timeAfterView = (TextView) getActivity().findViewById(R.id.timeAfterTextView);
            timeCurrentView = (TextView) getActivity().findViewById(R.id.timeCurrentTextView);
        }
        showTimeLabels();

        super.onResume();
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop limits onEventMainThread deliveries to the
        // started state.
        App.getInstance().getEventBus().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().getEventBus().unregister(this);
    }

    /**
     * Adapter with a single view type: every row is a ChannelViewHolder that binds itself from its
     * position.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Counts the list for the current mode, and gives 0 while that list is still null,
            // such as before the first search.
            int count=0;
            if (searchMode) {
                if (searchResults != null) {
                    count = searchResults.size();
                }
            } else {
                if (channels != null) {
                    count = channels.size();
                }
            }
            return count;
        }

        public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg_channel_list, parent, false);
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChannelViewHolder((ChannelViewHolder) holder, position);
        }

        public void bindChannelViewHolder(ChannelViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelViewHolder(parent, viewType);
        }
    }

    /**
     * Holds one channel row: a logo or name, and a horizontal container that bind refills with
     * show blocks each time the holder is reused.
     */
    private final class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final LinearLayout blockContainer;
        private final TextView channelNameView;
        private final ImageView channelImageView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            blockContainer = (LinearLayout) itemView.findViewById(R.id.epg_card_parent);
            channelNameView = (TextView) itemView.findViewById(R.id.epgChannelNameTextView);
            channelImageView = (ImageView) itemView.findViewById(R.id.channel_image);

            // The logo's parent gets a circle background for TV and a hexagon background for
            // radio.
            LinearLayout layout = (LinearLayout) channelImageView.getParent();
            if (App.contentType.equals("TV") ) {
                layout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.channel_row_circle));
            } else {
                layout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.channel_row_hexagon));
            }
        }

        /**
         * Inflates one show block and appends it to the row. The tag "channelPos:programPos" lets
         * the click handler recover both indices; for example, the third show of row 4 is tagged
         * "4:2". A null show produces a "NOT AVAILABLE" block with a play icon and no click
         * handler.
         */
        private void addProgramBlock(final Show show, final int channelPos, final int programPos){

            // The block is inflated without a parent; blockContainer.addView at the end supplies
            // its layout params.
            View epgBlock = getActivity().getLayoutInflater().inflate(R.layout.item_epg_channel_list_block_inc, null, false);

            //Epg view
            TextView showNameTextView = (TextView) epgBlock.findViewById(R.id.epgShowNameTextView);
            TextView showStartTimeTextView = (TextView) epgBlock.findViewById(R.id.showStartTimeTextView);
            TextView showEndTimeTextView = (TextView) epgBlock.findViewById(R.id.showEndTimeTextView);
            TextView showDescTextView = (TextView) epgBlock.findViewById(R.id.showDescriptionTextView);

            ImageView saveImageView = (ImageView) epgBlock.findViewById(R.id.epg_save);

            epgBlock.setTag(channelPos+":"+programPos);

            if(show!=null) {
                showNameTextView.setText(show.getTitle());
                showStartTimeTextView.setText(formatTime(show.getStartTime()) + " - ");
                showEndTimeTextView.setText(formatTime(show.getEndTime()));
                Date eventStart = new Date(show.getStartTime());

                epgBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageView imageView = (ImageView) v.findViewById(R.id.epg_save);
                        if (imageView != null) {
                            Log.d("EpgChannelListFragment", "onItemClick: save epg clicked!!!!");
                            // For "schedule", the tapped indices are stored and calendar read
                            // access is requested; the flow continues in
                            // onRequestPermissionsResult.
                            if(imageView.getTag().equals("schedule")) {
                                String[] position = v.getTag().toString().split(":");
                                channelIndex = Integer.parseInt(position[0]);
                                programIndex = Integer.parseInt(position[1]);
                                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},
                                        REQUEST_READ_CALENDAR);
                            } else if (imageView.getTag().equals("play")){
                                EpgActionListener listener = findListener(EpgActionListener.class);
                                Channel channel = getChannel(channelPos);
                                listener.onChannelSelected(channel);
                                App.getInstance().getChannelManager().playChannel(channel, false);
                            }
                        } else {
                            findListener(EpgActionListener.class).onChannelSelected(channels.get(channelPos));
                        }
                    }
                });

                // Shows starting after startTime (the fragment's creation time, not the shifted
                // window) get a remind icon tagged "schedule". Shows already started get a play
                // icon tagged "play", and the click handler branches on this tag.
                if (eventStart.getTime() > startTime) {
                    Picasso.with(getActivity().getApplicationContext()).load(R.drawable.button_remind).into(saveImageView);
                    saveImageView.setTag("schedule");
                } else {
                    Picasso.with(getActivity().getApplicationContext()).load(R.drawable.button_play).into(saveImageView);
                    saveImageView.setTag("play");
                }
            }else{
                showNameTextView.setText("NOT AVAILABLE");
                showStartTimeTextView.setText("");
                showEndTimeTextView.setText("");
                showDescTextView.setText("");
                Picasso.with(getActivity().getApplicationContext()).load(R.drawable.button_play).into(saveImageView);
                saveImageView.setTag("play");
            }

            blockContainer.addView(epgBlock);
        }

        /**
         * Clears the blocks left from the holder's previous row, then sets the logo or name and
         * adds show blocks. In search mode it adds every matching show; otherwise it adds the
         * displayed hour's shows from the cached list, loading that list on the row's first bind.
         */
        public void bind(int position) {
            blockContainer.removeAllViews();

            // In search mode the row is a matching channel, with all its matching shows.
            final Channel channel = getChannel(position);
            itemView.setTag(channel);
            channelNameView.setText(channel.getTitle());
            channelNameView.setVisibility(View.VISIBLE);
            channelImageView.setVisibility(View.VISIBLE);

            // With a logo, the image replaces the name; without one, only the name shows.
            if (!channel.getLogo().isEmpty()) {
                Picasso.with(getActivity().getApplicationContext()).load(channel.getLogo())
                        .placeholder(R.drawable.ic_logo_yip).into(channelImageView);
                channelNameView.setVisibility(View.GONE);
            } else {
                channelImageView.setVisibility(View.GONE);
            }
            if (searchMode) {
                for (int j = 0; j < searchProgramLists.get(position).size(); j++) {
                    addProgramBlock(searchProgramLists.get(position).get(j), position, j);
                }
            } else {
                // On the row's first bind since load or LineupsUpdated, this queries the shows
                // ending after startTime in start order and caches them, so shifting the window
                // only refilters. An empty result is cached as an empty list rather than null, so
                // it is not queried again.
                if (programLists.get(position) == null) {
                    Cursor cursor = getActivity().getContentResolver().query(DataContentProvider.lineupsUri, null,
                            "show_channel_id = " + String.valueOf(channel.getChannelId()) + " AND show_end_time > "
                                    + String.valueOf(startTime),
                            null, "show_start_time ASC");

                    List<Show> shows = new ArrayList<>();

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            shows.add(Show.fromCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                    programLists.set(position, shows);
                    cursor.close();
                }

                // A row with no shows at all gets a single placeholder block.
                if (programLists.get(position) == null || programLists.get(position).isEmpty()) {
                    addProgramBlock(null,-1,-1);
                } else {
                    // This local copy shadows the field and is moved to the window start; for
                    // example, offset 2 puts it 7,200,000 ms after the fragment's start.
                    long startTime = EpgChannelListFragmentNew.this.startTime;
                    startTime += hourOffset* 60 * 60 * 1000;

                    // Only shows overlapping the currently displayed hour get a block
                    for (int j = 0; j < programLists.get(position).size(); j++) {
                        Show show = programLists.get(position).get(j);

                        // Overlap test with inclusive ends: for a 20:00 to 21:00 window, a 19:30
                        // to 20:15 show and one starting exactly at 21:00 both pass, while one
                        // ending at 19:59 does not. j stays the show's index in the full list, so
                        // taps resolve to the right show.
                        if(show.getEndTime() >= startTime && show.getStartTime()<=startTime+60*60*1000) {
                            addProgramBlock(show, position, j);
                        }
                    }

                }
            }
        }
    }
}
