package com.welleren.android.client3.utils;

import com.welleren.android.client3.app.App;

public class CountryStateRequests {

    public static void registerCountriesRequest() {

        // Registered under the key "countries_request". call() returns a newly built request on
        // each invocation, never a cached one.
        App.getInstance().getVodHelper().registerRequest("countries_request", new g.c.d_2() {
            public g.e_2<Void> buildRequest() {
                return App.getInstance().getApiClient().requestCountries(App.getInstance())
                        .b(g.g.a_2.b())
                        .a(g.a.a.a_2.a());
            }

            @Override
            public Object call() {
                return buildRequest();
            }
        }, null, true);
    }

    public static void registerStatesRequest() {

        // Same pattern as registerCountriesRequest, under the key "states_request".
        App.getInstance().getVodHelper().registerRequest("states_request", new g.c.d_2() {
            public g.e_2<Void> buildRequest() {
                return App.getInstance().getApiClient().requestStates(App.getInstance())
                        .b(g.g.a_2.b())
                        .a(g.a.a.a_2.a());
            }

            @Override
            public Object call() {
                return buildRequest();
            }
        }, null, true);
    }
}
