/*
 * Gives the app's tests a shared backend. It starts the local BackendServer once, copies
 * everything printed to System.out into a buffer, creates and signs in accounts, follows started
 * activities and polls the main looper until a condition holds. The server, the console buffer and
 * the account counter are static and shared by every test in the JVM. start() must run before
 * anything that uses store(), pin() or newAccount().
 */
package com.welleren.android.client3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.SignInResponse;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.backend.Store;

/**
 * Shared test support: the backend stand-in (stubs.backend.BackendServer over stubs/backend), started once per
 * JVM on a free 127.0.0.1 port, with the app's tvservice.baseUrl setting pointed at it. Call start() in a
 * {@code @BeforeClass}: App.onCreate builds the app's ApiService, and Robolectric creates App before {@code @Before}.
 * Its console is kept, so a test reads the PINs and reset codes it prints as a user would.
 */
public final class Backend {
    public static final String PASSWORD = "Password1";

    /**
     * Null until the first start(); only read and set inside the synchronized start().
     */
    private static BackendServer server;
    /**
     * A StringBuffer, because flush can run on the server's threads while a test reads console().
     */
    private static final StringBuffer console = new StringBuffer();
    /**
     * Keeps generated e-mails distinct even if two calls see the same nanoTime.
     */
    private static final AtomicInteger accounts = new AtomicInteger();

    private Backend() {
    }

    /** Starts the stand-in (once) and points the setting at it (each call: another test may have cleared it). */
    public static synchronized BackendServer start() {
        if (server == null) {
            // The original stream is kept so output still reaches the real console.
            final PrintStream out = System.out;
            // An autoflush PrintStream over a private buffer. Each flush moves the buffered text
            // to the real stdout and into console, and reset() stops the same text from being
            // appended twice.
            System.setOut(new PrintStream(new ByteArrayOutputStream() {
                @Override
                public synchronized void flush() {
                    final String text = toString();
                    reset();
                    out.print(text);
                    console.append(text);
                }
            }, true));
            try {
                // Port 0 asks for any free port; the stubs/backend directory resolves against the
                // working directory.
                server = BackendServer.start(0, new File("stubs/backend"));
            } catch (IOException e) {
                // Wrapping keeps start() free of checked exceptions, so it can be called from
                // @BeforeClass methods and lambdas.
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("tvservice.baseUrl", server.baseUrl());
        return server;
    }

    public static Store store() {
        return start().store();
    }

    /** What the stand-in printed so far. */
    public static String console() {
        return console.toString();
    }

    /** The last PIN or code the stand-in printed for this e-mail (sign-up, resend verification, password reset). */
    public static String pin(String email) {
        String pin = null;
        final Matcher m = Pattern.compile("^\\[backend] .* " + Pattern.quote(email) + "\\b.*: (\\d+)\\s*$", Pattern.MULTILINE).matcher(console);
        while (m.find()) pin = m.group(1);
        return pin;
    }

    /** A new free account, verified with the PIN the stand-in printed; returns its e-mail (password PASSWORD). */
    public static String newAccount() {
        final String email = "user" + System.nanoTime() + "-" + accounts.incrementAndGet() + "@example.com";
        final JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", PASSWORD);
        body.addProperty("type", "free");
        store().signUp(body);
        // The PIN is read from console, so the sign-up output must already have been flushed
        // there.
        store().verifyAccount(email, pin(email));
        return email;
    }

    /** Signs in through the app's UserRepository and keeps the session in its AccountManager, as SignInFragment does. */
    public static void signIn(String email, String password) {
        // toBlocking().first() waits for the sign-in call's first emission and throws if it fails
        // instead.
        final SignInResponse response = App.getInstance().getUserRepository().getService()
                .signIn(new SignInRequest(email, password)).toBlocking().first();
        App.getInstance().getAccountManager().setEmail(email);
        App.getInstance().getAccountManager().setToken(response.getToken());
        App.getInstance().getAccountManager().setSessionId(response.getSessionId());
    }

    /** Builds (through onResume) the activity that `from` started last, with its intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // Robolectric removes the intent as it returns it, so a second follow on the same activity
        // gets the next started activity.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started from " + from);
        try {
            // The class is loaded from the intent's component name, and the activity is built with
            // that intent so its extras are seen.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The number of rows the app's content provider gives for the URI. */
    public static int count(Uri uri) {
        // No projection or selection, so every row counts; the cursor is closed once its size is
        // read.
        final Cursor c = App.getInstance().getContentResolver().query(uri, null, null, null, null);
        final int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the main looper (RxJava's io threads run for real) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline 20 s from now.
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs all pending main-thread work first, including results that io threads posted
            // back, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 20 s");
            try {
                // The short sleep gives background threads time to make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
