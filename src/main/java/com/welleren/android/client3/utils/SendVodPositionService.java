/*
 * Reports a video-on-demand playback position to the server, taking the id and position string
 * extras from each intent it handles. The call is fire and forget: the returned list, completion
 * and errors are all ignored, and any exception thrown while reading the intent or starting the
 * call is swallowed.
 */
package com.welleren.android.client3.utils;

import android.app.IntentService;
import android.content.Intent;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.model.request_bodies.SendVODposRequest;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendVodPositionService extends IntentService {

    private ApiService restService;

    public SendVodPositionService() {
        // IntentService uses this name for its worker thread.
        super(SendVodPositionService.class.getName());
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String id = intent.getStringExtra("id");
            final String position = intent.getStringExtra("position");
            // The API service is looked up again for each intent from the app's user repository.
            restService = App.getInstance().getUserRepository().getService();
            // onHandleIntent returns as soon as the subscription is made, without waiting for the
            // response.
            restService.sendVODpos(App.getUserIdentifier(), new SendVODposRequest(id, position))
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<VODposition>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(List<VODposition> ignored) {

                        }
                    });
        } catch (Exception ignored) {

        }
    }
}
