/*
 * Represents one programme slot in a TV or radio lineup, with its times as epoch milliseconds. A
 * show is built either from network data through fromProgram, which turns ISO time strings into
 * millis with parseTime, or from a lineup table row through fromCursor. Both paths go through the
 * constructor, which rejects a non-positive channel id or time. isAiringAt then tests a given
 * instant against the stored slot.
 */
package com.welleren.android.client3.db.model;

import android.database.Cursor;

import com.google.common.base.Preconditions;
import com.welleren.android.client3.app.AppConfig;
import com.welleren.android.client3.db.schema.LineupsTable;
import com.welleren.android.client3.rest.model.response_bodies.Program;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Model of a show in a lineup.
 */
public class Show {

    /**
     * Changeable through the public setters, so a Show can be altered after the constructor's
     * checks.
     */
    private int showId,channelId;
    /**
     * Epoch milliseconds, matching the lineup tables' INTEGER time columns and the values
     * parseTime produces.
     */
    private long startTime,endTime;
    private String title,ratings,genres,image,description;

    /**
     * @param channelId   Channel ID.
     * @param startTime   Start time.
     * @param endTime     End time.
     * @param title       Show title.
     */
    public Show(int showId,int channelId, String title, long startTime, long endTime,String ratings,String genres ,String image ,String description) {
        // Each failed check throws IllegalArgumentException. A time that parseTime could not read
        // comes back as 0, so it makes fromProgram throw.
        Preconditions.checkArgument(channelId > 0);
        Preconditions.checkArgument(startTime > 0);
        Preconditions.checkArgument(endTime > 0);
        setShowId(showId);
        setChannelId(channelId);
        setTitle(title);
        setStartTime(startTime);
        setEndTime(endTime);
        setRatings(ratings);
        setGenres(genres);
        setImage(image);
        setDescription(description);
    }

    /* Converts from program to a show */
    public static Show fromProgram(long channelId, Program program) {
        /* Get start and end time. */
        long startTime = parseTime(program.startTime);
        long endTime = parseTime(program.endTime);
        return new Show((int) channelId, (int) channelId, program.title, startTime, endTime,program.ratings,program.genres,program.image,program.description);
    }

    /* Get a show obj from cursor */
    public static Show fromCursor(Cursor cursor) {

        Show show = null;
        try {

            int idCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_KEY);
            int showAlias = cursor.getColumnIndex(LineupsTable.COLUMN_ALIAS_SHOW_KEY);
            // The guide queries name the show id show_id_alias and have no _id column.
            if (idCol == -1 && showAlias == -1) {
                return null;
            }
            int channelCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_CHANNEL_ID);
            int titleCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_TITLE);
            int startTimeCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_START_TIME);
            int endTimeCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_END_TIME);
            int ratingsCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_RATINGS);
            int genresCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_GENRES);
            int desCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_DESCRIPTION);
            int imageCol = cursor.getColumnIndex(LineupsTable.COLUMN_SHOW_IMAGE);

            // The alias column is used when present, else _id. Any other missing column, or a
            // failed constructor check, throws inside the try; the stack trace is printed and null
            // is returned.
            show = new Show(
                    cursor.getInt(((showAlias < 0) ? idCol : showAlias)),
                    cursor.getInt(channelCol),
                    cursor.getString(titleCol),
                    cursor.getLong(startTimeCol),
                    cursor.getLong(endTimeCol),
                    cursor.getString(ratingsCol),
                    cursor.getString(genresCol),
                    cursor.getString(imageCol),
                    cursor.getString(desCol)
            );

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return show;
    }

    /* Private helper method. Converts ISO date string to epoch millis. */
    private static synchronized long parseTime(String isoTime) {
        // Synchronized because the shared DateFormat is not safe for concurrent parse calls. A
        // null string throws NullPointerException at replace, and text the format can't read gives
        // 0.
        DateFormat dateFormat = AppConfig.isoDateFormat;

        /* Replace the +00:00 suffix with .000-0000 to match the date format. */
        isoTime = isoTime.replace("+00:00", ".000-0000");

        /* Parse time if possible, else return 0. */
        long epochtime = 0;
        // By this point a time ending 10:30:00+00:00 reads 10:30:00.000-0000, while other offsets
        // pass through unchanged.
        try {
            Date date = dateFormat.parse(isoTime);
            epochtime = date.getTime();
        } catch(ParseException e) {
        }

        return epochtime;
    }

    public String getTitle() {
        return title;
    }

    public void setShowId(int showId) {
        this.showId = showId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setRatings(String ratings) {
        this.ratings = ratings;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    /**
     * Half-open range: with start 1000 and end 2000, the instants 1000 and 1999 are airing but
     * 2000 is not, so back-to-back shows never both match one instant.
     */
    public boolean isAiringAt(long epoch) {
        return (epoch >= startTime) && (epoch < endTime);
    }

    public String getRatings() {
        return ratings;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGenres() {
        return genres;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

}
