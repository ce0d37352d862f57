/*
 * Stores the account's token, session id, e-mail and names as strings under fixed keys and reads
 * them back on demand. Every access asks the AccountSource for its preferences again, and nothing
 * is cached here. Each write goes through apply(), so reads see the new value at once while the
 * disk write happens later.
 */
package com.welleren.android.client3.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in account: its session token (sent as "Bearer <token>"), session id, e-mail (the
 * account name, also its user id on the server) and user name. Kept in the preferences that the
 * AccountSource gives, so a session outlives a restart.
 */
public class AccountManager {

    /** Where the account is stored; by default the app's default shared preferences. */
    public interface AccountSource {
        default SharedPreferences getPreferences(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * These strings are the stored keys. Renaming one leaves any value saved under the old key
     * unread.
     */
    private static final String KEY_TOKEN = "ACCOUNT_KEY_TOKEN";
    private static final String KEY_SESSION_ID = "ACCOUNT_KEY_SESSION_ID";
    private static final String KEY_EMAIL = "ACCOUNT_KEY_EMAIL";
    private static final String KEY_FIRST_NAME = "ACCOUNT_KEY_FIRST_NAME";
    private static final String KEY_LAST_NAME = "ACCOUNT_KEY_LAST_NAME";

    private final Context context;
    private final AccountSource source;

    public AccountManager(Context context, AccountSource source) {
        this.context = context;
        this.source = source;
    }

    private SharedPreferences prefs() {
        return source.getPreferences(context);
    }

    public void setToken(String token) {
        // A null token removes the key, because putString with null acts as a remove. isLoggedIn
        // then reports false.
        prefs().edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    /** The Authorization header value, or null when no one is signed in. */
    public String getBearerToken() {
        String token = getToken();
        // For a stored token abc, this gives Bearer abc.
        return token != null ? "Bearer " + token : null;
    }

    public boolean isLoggedIn() {
        // Only the token decides this. A stored session id or e-mail without a token still counts
        // as signed out.
        return getToken() != null;
    }

    public void setSessionId(String sessionId) {
        prefs().edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public String getSessionId() {
        return prefs().getString(KEY_SESSION_ID, null);
    }

    public void setEmail(String email) {
        prefs().edit().putString(KEY_EMAIL, email).apply();
    }

    public String getEmail() {
        return prefs().getString(KEY_EMAIL, null);
    }

    /** The server knows the account by its e-mail (or phone) name. */
    public String getUserId() {
        return getEmail();
    }

    public void saveUserName(String firstName, String lastName) {
        // Both names go in one edit, so they are stored together.
        prefs().edit().putString(KEY_FIRST_NAME, firstName).putString(KEY_LAST_NAME, lastName).apply();
    }

    public UserName getUserName() {
        // Each call builds a new snapshot, and either name may be null if it was never saved.
        return new UserName(prefs().getString(KEY_FIRST_NAME, null), prefs().getString(KEY_LAST_NAME, null));
    }

    /** Forgets the session: token and session id. */
    public void clearSession() {
        // The e-mail is kept, so getUserId still answers after this; clearUserData is needed to
        // forget it too.
        prefs().edit().remove(KEY_TOKEN).remove(KEY_SESSION_ID).apply();
    }

    /** Forgets who the user is: e-mail and name. */
    public void clearUserData() {
        prefs().edit().remove(KEY_EMAIL).remove(KEY_FIRST_NAME).remove(KEY_LAST_NAME).apply();
    }

    public static class UserName {
        private final String firstName;
        private final String lastName;

        UserName(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }
}
