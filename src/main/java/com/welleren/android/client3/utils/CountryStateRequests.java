/*
 * Registers two network requests, one for countries and one for states, with the app's observable
 * cache. Each request goes under its own string key, together with a factory that builds the
 * request when asked.
 */
package com.welleren.android.client3.utils;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.model.response_bodies.NameCodePairResponseBody;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class CountryStateRequests {

    public static void registerCountriesRequest() {

        // The cache receives a raw Func0 factory, not a built Observable, so the repository
        // request is only assembled when the cache invokes call().
        App.getInstance().getObservableCache().getOrCreateSubscription("countries_request", new Func0() {
            // Work is subscribed on the IO scheduler and results are observed on the Android main
            // thread, so subscribers may update views directly.
            public Observable<List<NameCodePairResponseBody>> buildRequest() {
                return App.getInstance().getUserRepository().requestCountries(App.getInstance())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }

            @Override
            public Object call() {
                return buildRequest();
            }
        }, null, true);
    }

    public static void registerStatesRequest() {

        // Same pattern as the countries request, differing only in cache key and repository
        // method.
        App.getInstance().getObservableCache().getOrCreateSubscription("states_request", new Func0() {
            public Observable<List<NameCodePairResponseBody>> buildRequest() {
                return App.getInstance().getUserRepository().requestStates(App.getInstance())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }

            @Override
            public Object call() {
                return buildRequest();
            }
        }, null, true);
    }
}
