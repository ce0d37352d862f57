/*
 * Static values shared across the app: the offered languages, a date format for parsing server
 * times and the cap on the recent channel id list.
 */
package com.welleren.android.client3.app;

import com.welleren.android.client3.R;
import com.welleren.android.client3.model.channel.Language;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fixed app settings: the languages the app offers (English at 0, Spanish at 1; each with its
 * saved index, locale and name string), the server's ISO date format and the size cap of the
 * recent channel id list.
 */
public class AppConfig {

    /**
     * Each entry's index equals its position in the array, 0 and 1.
     */
    public static final Language[] languages = {
            new Language(0, Locale.ENGLISH, R.string.language_english),
            new Language(1, new Locale("es"), R.string.language_spanish)
    };

    /** Server times such as 2016-05-01T10:00:00+00:00, after Show.parseTime turns +00:00 into .000-0000. */
    public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /** How many channel ids the recent list keeps. */
    public static int recentChannelIdLimit = 10;
}
