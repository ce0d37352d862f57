/*
 * Fetches the ad list from the REST service, unless forced at most about once a day, and replaces
 * the stored ads with it. refreshPreferences decides from a timestamp in default shared
 * preferences whether a fetch is due, starts a request unless one is already running, and can
 * register it with a DataRefreshTracker until it ends. Each response goes through buildAdsSaver,
 * which swaps the provider's ads table in one batch, and only then is the timestamp saved.
 * clearAds empties the table and resets the timestamp so the next check counts as due.
 */
package com.welleren.android.client3.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.rest.model.response_bodies.Ad;
import com.welleren.android.client3.rest.model.response_bodies.AdsResponseBody;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AdsLoader {

    /**
     * Application context, so the loader never holds on to an activity that may have been passed
     * in.
     */
    private final Context appContext;

    /**
     * Non-null while a request runs; refreshPreferences checks it so no second request starts, and
     * both terminal callbacks reset it under the instance lock.
     */
    private Subscription adsSubscription = null;

    public AdsLoader(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Builds the step that writes one response: a delete of every ads row followed by one insert
     * per ad, all sent in a single applyBatch call. A failing batch is rethrown unchecked, which
     * ends the stream in onError and so skips the timestamp step after it.
     */
    private Func1<AdsResponseBody, AdsResponseBody> buildAdsSaver(final Context context) {
        return new Func1<AdsResponseBody, AdsResponseBody>() {
            @Override
            public AdsResponseBody call(AdsResponseBody result) {
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                // delete ads
                cpo.add(ContentProviderOperation.newDelete(DataContentProvider.adsUri)
                        .withYieldAllowed(true)
                        .build());

                // insert all loaded ads
                for (Ad ad : result.getAds()) {
                    ContentValues cv = new ContentValues();

                    cv.put("name", ad.name);
                    cv.put("ad_text", ad.ad_text);
                    cv.put("image_url", ad.image_url);
                    cv.put("video_url", ad.video_url);
                    cv.put("ad_url", ad.ad_url);
                    cv.put("ad_url_text", ad.ad_url_text);
                    // An empty or null priority is stored as 0; "5" is stored as 5, and a
                    // non-numeric value makes parseInt throw, ending the stream in onError.
                    cv.put("priority", (!TextUtils.isEmpty(ad.priority))
                            ? Integer.parseInt(ad.priority) :
                            0);

                    cpo.add(ContentProviderOperation.newInsert(DataContentProvider.adsUri)
                            .withValues(cv)
                            .withYieldAllowed(true)
                            .build());
                }
                try {

                    context.getContentResolver()
                            .applyBatch("com.welleren.android.client3.db.content_provider", cpo);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
                return result;
            }
        };
    }

    private void saveLastUpdateTime(long time) {
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit().putLong("last_ad_update_date", time).apply();
    }

    /**
     * Due when no time is stored (-1, as clearAds writes) or more than 86,400,000 ms has passed.
     * With a last update at 1,000, now = 86,401,000 is not due yet and 86,401,001 is, since the
     * check is strictly greater.
     */
    private boolean isUpdateDue() {
        final long oneDayMills = 86400000;
        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getLong("last_ad_update_date", -1);
        long now = System.currentTimeMillis();
        if (lastUpdateTime < 0 || now - lastUpdateTime > oneDayMills)
            return true;
        return false;
    }

    public void clearAds() {
        appContext.getContentResolver().delete(DataContentProvider.adsUri, null, null);
        // Storing -1 marks the ads as never loaded, so the next refreshPreferences call fetches even
        // without force.
        saveLastUpdateTime(-1);
    }

    /**
     * Returns true whenever a fetch was forced or due, even when a running request meant no new
     * one started; returns false while the ads are fresh. Being synchronized, together with the
     * field check, lets only one request run at a time.
     */
    public synchronized boolean refreshPreferences(boolean force, DataRefreshTracker adsRequestFactory,
                                          final boolean createOnlyAdsRequestWhenNewAdsNeeded) {
        if (force || isUpdateDue()) {
            if (adsSubscription == null) {
                final DataRefreshTracker.DataRefreshRegistration adsRequest;
                // With a tracker, the request is registered as an ADS item and unregistered on
                // completion or error; without one, no tracking happens.
                if (adsRequestFactory != null) {
                    adsRequest = adsRequestFactory
                            .addItem(DataRefreshTracker.DataRefreshType.ADS
                                    , createOnlyAdsRequestWhenNewAdsNeeded
                                    , null);
                } else {
                    adsRequest = null;
                }

                // The request runs on the io scheduler; after observeOn both map steps, the batch
                // write and the timestamp save, run on the main thread.
                adsSubscription = App.getInstance().getUserRepository().getService()
                        .getAdsList(App.getUserIdentifier())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(buildAdsSaver(appContext))
                        .map(new Func1<AdsResponseBody, AdsResponseBody>() {
                            @Override
                            public AdsResponseBody call(AdsResponseBody adsResponseBody) {
                                // Reached only after the batch succeeded, so a failed save leaves
                                // the update still due on the next check.
                                saveLastUpdateTime(System.currentTimeMillis());
                                return adsResponseBody;
                            }
                        }).subscribe(new Subscriber<AdsResponseBody>() {
                            @Override
                            public void onCompleted() {
                                // Cleared under the same lock refreshPreferences holds, so a later
                                // call sees either the running request or none.
                                synchronized (AdsLoader.this) {
                                    adsSubscription = null;
                                }
                                if (adsRequest != null) adsRequest.unregister();
                            }

                            @Override
                            public void onError(Throwable e) {
                                synchronized (AdsLoader.this) {
                                    adsSubscription = null;
                                }
                                if (adsRequest != null) adsRequest.unregister();
                            }

                            @Override
                            public void onNext(AdsResponseBody result) {
                            }
                        });
            }
            return true;
        }
        return false;
    }
}
