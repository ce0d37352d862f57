/*
 * Holds one selectable language, checked at construction.
 */
package com.welleren.android.client3.model.channel;

import java.util.Locale;

/**
 * A language the app offers: its index (the saved preference value), locale and the string
 * resource of its name. Immutable: all three are assigned only once, in the constructor.
 */
public class Language {

    private final int index;
    private final Locale locale;
    private final int nameRes;

    public Language(int index, Locale locale, int nameRes) {
        // Guava's Preconditions throw before any field is set for a negative index, a null locale
        // or a nameRes of 0 or less, so no instance holds such values.
        com.google.common.base.Preconditions.checkArgument(index >= 0);
        com.google.common.base.Preconditions.checkNotNull(locale);
        com.google.common.base.Preconditions.checkArgument(nameRes > 0);
        this.index = index;
        this.locale = locale;
        this.nameRes = nameRes;
    }

    public int getIndex() {
        return index;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getNameRes() {
        return nameRes;
    }
}
