/*
 * Enum of account kinds, each carrying the lowercase string used on the wire; the nested Gson
 * adapter writes that string and reads it back through fromString, mapping JSON null to null in
 * both directions.
 */
package com.welleren.android.client3.rest.model;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public enum AccountType {

    FREE("free"),
    PAID("paid");

    public static class AccountTypeTypeAdapter extends TypeAdapter<AccountType> {

        @Override
        public void write(JsonWriter out, AccountType value) throws IOException {
            // Write.
            if (null == value) {
                out.nullValue();
            } else {
                out.value(value.getTypeString());
            }
        }

        @Override
        public AccountType read(JsonReader in) throws IOException {
            // Read.
            final AccountType accountType;
            if (JsonToken.NULL == in.peek()) {
                in.nextNull();
                accountType = null;
            } else {
                // An unknown string such as "premium" throws IllegalArgumentException out of Gson
                // parsing.
                accountType = fromString(in.nextString());
            }
            return accountType;
        }
    }


    private final String mTypeString;

    AccountType(String typeString) {
        mTypeString = typeString;
    }

    /**
     * Matching trims and ignores case, so " Paid " gives PAID; null, empty, blank or unknown input
     * throws IllegalArgumentException.
     */
    public static AccountType fromString(String type) {
        if (!TextUtils.isEmpty(type)) {
            type = type.trim();
            for (final AccountType t : AccountType.values()) {
                if (t.getTypeString().equalsIgnoreCase(type)) {
                    return t;
                }
            }
        }

        throw new IllegalArgumentException("Unknown account type: " + type);
    }

    public String getTypeString() {
        return mTypeString;
    }
}
