/*
 * Starts a BackendServer on a free port from the stubs/backend directory, points the
 * tvservice.baseUrl system property at it and builds the app's ApiService with ApiFactory, so
 * calls travel over real HTTP. Each test restores the property and stops the server afterwards.
 * The tests check a sign-in token and profile type, a failing sign-in, whether sign-up is allowed,
 * and a favourites list.
 */
package com.welleren.android.client3.rest;

import android.app.Application;

import com.welleren.android.client3.rest.api.ApiFactory;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.exception.SignInFailedException;
import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.SignInResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's rest layer, built by ApiFactory and pointed by the tvservice.baseUrl setting at the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiFactoryBackendTest {
    private BackendServer backend;
    private ApiService api;
    private String previousBaseUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; baseUrl reports the one actually bound.
        backend = BackendServer.start(0, new File("stubs/backend"));
        // setProperty returns the earlier value, kept so tearDown can restore it.
        previousBaseUrl = System.setProperty("tvservice.baseUrl", backend.baseUrl());
        // The API is created only after the property is set.
        api = ApiFactory.createAppApi();
    }

    @After
    public void tearDown() {
        // A null earlier value means the property was unset, so it is cleared; setProperty does
        // not accept a null value.
        if (previousBaseUrl == null) System.clearProperty("tvservice.baseUrl");
        else System.setProperty("tvservice.baseUrl", previousBaseUrl);
        backend.stop();
    }

    @Test
    public void signInGivesATokenAndAWrongPasswordGivesSignInFailed() {
        final SignInResponse ok = api.signIn(new SignInRequest("paid@example.com", "Password1")).toBlocking().first();
        assertNotNull(ok.getToken());
        assertEquals("paid", api.getUserProfile("Bearer " + ok.getToken()).toBlocking().first().getType());

        // A TestSubscriber is used because the error's type is checked; it waits at most 30
        // seconds for the stream to end.
        final TestSubscriber<SignInResponse> wrong = new TestSubscriber<>();
        api.signIn(new SignInRequest("paid@example.com", "Password2")).subscribe(wrong);
        wrong.awaitTerminalEvent(30, TimeUnit.SECONDS);
        wrong.assertError(SignInFailedException.class);
    }

    /** The interceptor's rewrites of plain answers follow the setting's host. */
    @Test
    public void plainAnswersAreRewrittenOnTheConfiguredHost() {
        assertTrue(api.isSignUpAllowed2("someone.new@example.com", "FREE").toBlocking().first().isSignUpAllowed());
        // The same check answers true for a new address and false for the paid account, which
        // already exists.
        assertFalse(api.isSignUpAllowed2("paid@example.com", "FREE").toBlocking().first().isSignUpAllowed());
        final String bearer = "Bearer " + api.signIn(new SignInRequest("paid@example.com", "Password1")).toBlocking().first().getToken();
        // The paid account's favourites are channels 1 and 3, in that order.
        assertEquals(Arrays.asList("1", "3"), api.getFavoriteChannels(bearer).toBlocking().first().getFavoriteChannels());
    }
}
