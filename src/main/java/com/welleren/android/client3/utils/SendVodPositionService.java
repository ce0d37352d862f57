package com.welleren.android.client3.utils;

import android.app.IntentService;
import android.content.Intent;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.model.request_bodies.SendVODposRequest;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;

import java.util.List;

/**
 * Posts a VOD playback position from a worker thread, one intent at a time. The response callbacks
 * below take no action, and exceptions are swallowed.
 */
public class SendVodPositionService extends IntentService {

    private ApiService restService;

    public SendVodPositionService() {
        super(SendVodPositionService.class.getName());
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The "id" and "position" extras go into the request unchanged, as strings.
            final String id = intent.getStringExtra("id");
            final String position = intent.getStringExtra("position");
            restService = App.getInstance().getApiClient().getApiService();
            restService.sendVODpos(App.getUserIdentifier(), new SendVODposRequest(id, position))
                    .a(g.g.a_2.b())
                    .b(g.a.a.a_2.a())
                    .a(new g.f_2<List<VODposition>>() {
                        @Override
                        public void o_() {

                        }

                        @Override
                        public void a(Throwable e) {
                        }

                        @Override
                        public void a(List<VODposition> ignored) {

                        }
                    });
        } catch (Exception ignored) {

        }
    }
}
