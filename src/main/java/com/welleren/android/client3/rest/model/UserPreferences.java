/*
 * Holds a user's default language and email/SMS subscription flag as an immutable Parcelable,
 * which Gson maps to the JSON keys defaultLanguage and emailSmsSubscription. The constructor
 * rejects any language that is not in the allowed list. The Parcel creator rebuilds instances
 * through that same constructor, so a parcelled value is checked again when it is read back. The
 * write order in writeToParcel must match the read order in createFromParcel.
 */
package com.welleren.android.client3.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the user preferences.
 */
public class UserPreferences implements Parcelable {
    private static final String[] ALLOWED_LANGUAGES = {"en", "es"};

    @SerializedName("defaultLanguage")
    private final String mDefaultLanguage;

    @SerializedName("emailSmsSubscription")
    private final boolean mEmailSmsSubscription;

    public UserPreferences(String defaultLanguage, boolean emailSmsSubscription) {
        // Ensure proper value passed.
        boolean found = false;
        for (String allowedLanguage : ALLOWED_LANGUAGES) {
            // The match ignores case, so "EN" passes, but the value is stored with the casing it
            // was given. A null language matches no entry and is rejected.
            if (allowedLanguage.equalsIgnoreCase(defaultLanguage)) {
                found = true;
                break;
            }
        }

        if (!found) {
            // checkArgument throws IllegalArgumentException with this message, for example
            // "Invalid language: fr", before either field is assigned.
            Preconditions.checkArgument(found == true, "Invalid language: " + defaultLanguage);
        }

        mDefaultLanguage = defaultLanguage;
        mEmailSmsSubscription = emailSmsSubscription;
    }

    public String getDefaultLanguage() {
        return this.mDefaultLanguage;
    }

    public boolean isEmailSmsSubscription() {
        return this.mEmailSmsSubscription;
    }

    /**
     * Parcelable creator.
     */
    public static final Creator<UserPreferences> CREATOR = new Creator<UserPreferences>() {
        public UserPreferences createFromParcel(Parcel source) {
            // Reads the string first and then the int, mirroring writeToParcel. Any nonzero int
            // becomes true.
            return new UserPreferences(source.readString(),
                    source.readInt() != 0);
        }

        public UserPreferences[] newArray(int size) {
            return new UserPreferences[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDefaultLanguage);
        // The flag is stored as 1 for true and 0 for false.
        dest.writeInt(mEmailSmsSubscription ? 1 : 0);
    }
}
