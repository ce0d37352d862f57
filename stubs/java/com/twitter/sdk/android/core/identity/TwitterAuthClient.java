// Stand-in for Twitter Kit (twitter-core 3.x, not served): the login client and the e-mail request.
// Sign-in with Twitter is not rebuilt: authorize() asks for the Twitter account name in a plain
// dialog and hands the app a session for that name, with a freshly issued token and secret
// (token = "<name>-<40 hex>", so a backend stand-in can read the account back). A name given as
// an e-mail address ("name@host") signs in as "name", and that address is what requestEmail()
// returns; for a plain name there is no e-mail and requestEmail() fails, as Twitter does for an
// account without one.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TwitterAuthClient {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** e-mail addresses of the accounts signed in here, by user id */
    private static final Map<Long, String> EMAILS = new HashMap<>();
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        // A null or finishing activity gets a failure callback here; Twitter Kit throws
        // IllegalArgumentException for a null activity and only logs, with no callback, when it is
        // finishing.
        if (activity == null || activity.isFinishing()) {
            callback.failure(new TwitterException("Cannot authorize, activity is finishing."));
            return;
        }
        // A second authorize() replaces the pending callback, so the first caller never hears
        // back; Twitter Kit turns down an authorize() made while another is in progress.
        pending = callback;
        final EditText account = new EditText(activity);
        account.setHint("Twitter account");
        new AlertDialog.Builder(activity)
                .setTitle("Sign in with Twitter")
                .setView(account)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(account.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn("");
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void signIn(String given) {
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (callback == null) {
            return;
        }
        int at = given.indexOf('@');
        String name = at >= 0 ? given.substring(0, at) : given;
        if (name.isEmpty()) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        long userId = name.toLowerCase(Locale.US).hashCode() & 0x7fffffffL;
        TwitterSession session = new TwitterSession(new TwitterAuthToken(name + "-" + randomHex(20), randomHex(20)),
                userId, name);
        synchronized (EMAILS) {
            if (at >= 0) EMAILS.put(userId, given); else EMAILS.remove(userId);
        }
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        String email;
        synchronized (EMAILS) {
            email = session == null ? null : EMAILS.get(session.getUserId());
        }
        if (email == null) {
            callback.failure(new TwitterException("Your application may not have access to email addresses or the user may not have an email address."));
        } else {
            callback.success(new Result<>(email));
        }
    }

    /** The stand-in's sign-in runs in a dialog, not in another activity, so no result comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
