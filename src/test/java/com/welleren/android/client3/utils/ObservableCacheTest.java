/*
 * Each call of the request factory records a new PublishSubject, so tests can count requests sent
 * and push answers by hand. The tests check that ObservableCache keeps a keyed request alive
 * across an unsubscribe and replays its answer to a later subscriber. They also check that with
 * autoRemove a finished request leaves the cache and the same key sends a new one.
 */
package com.welleren.android.client3.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class ObservableCacheTest {

    private final List<PublishSubject<String>> requests = new ArrayList<>();
    private final Func0<Observable<String>> request = new Func0<Observable<String>>() {
        @Override
        public Observable<String> call() {
            PublishSubject<String> server = PublishSubject.create();
            requests.add(server);
            return server;
        }
    };

    /**
     * A screen that pauses drops its subscription while the request goes on; on resume it joins
     * the same request and gets the answer that came meanwhile.
     */
    @Test
    public void resumedScreenGetsAnswerThatCameWhilePaused() {
        ObservableCache cache = new ObservableCache();
        // Subscribing and unsubscribing at once mimics a screen that pauses; the answer is pushed
        // only after that.
        cache.unsubscribe(cache.getOrCreateSubscription("KEY_SIGN_IN", request, new TestSubscriber<String>(), false));
        requests.get(0).onNext("token");

        TestSubscriber<String> resumed = new TestSubscriber<>();
        // The same key joins the running request and must receive "token" even though nobody was
        // subscribed when it arrived; one recorded request shows nothing was sent again.
        cache.subscribeCached("KEY_SIGN_IN", resumed, false);

        resumed.assertValues("token");
        assertEquals(1, requests.size());
    }

    /**
     * With autoRemove the finished request leaves the cache, so the next one is sent anew.
     */
    @Test
    public void finishedRequestIsSentAgainWithAutoRemove() {
        ObservableCache cache = new ObservableCache();
        cache.getOrCreateSubscription("KEY_COUNTRIES", request, new TestSubscriber<String>(), true);
        // Completion with autoRemove set removes the entry, so the next call with the same key
        // calls the factory a second time.
        requests.get(0).onCompleted();

        cache.getOrCreateSubscription("KEY_COUNTRIES", request, new TestSubscriber<String>(), true);

        assertEquals(2, requests.size());
    }
}
