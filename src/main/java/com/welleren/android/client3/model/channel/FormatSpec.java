package com.welleren.android.client3.model.channel;

import java.util.Locale;

/**
 * Immutable holder: offset, locale and size are final and assigned only once, in the constructor.
 */
public class FormatSpec {

    private final int offset;
    private final Locale locale;
    private final int size;

    public FormatSpec(int offset, Locale locale, int size) {
        com.google.common.base.Preconditions.checkArgument(offset >= 0);
        com.google.common.base.Preconditions.checkNotNull(locale);
        com.google.common.base.Preconditions.checkArgument(size > 0);
        this.offset = offset;
        this.locale = locale;
        this.size = size;
    }

    public int getOffset() {
        return offset;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getSize() {
        return size;
    }
}
