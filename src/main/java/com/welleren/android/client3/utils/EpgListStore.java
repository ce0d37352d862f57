/*
 * Saves and loads the EPG entry list as one Gson JSON string under "epg_list" in the private
 * "LocalData" preferences file; each save replaces the whole stored list.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welleren.android.client3.session.EpgEntry;

import java.lang.reflect.Type;
import java.util.List;

public class EpgListStore {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;

    public EpgListStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("LocalData", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }


    public List<EpgEntry> loadEpgList() {
        Gson gson = new Gson();
        String json = prefs.getString("epg_list", "");
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds EpgEntry objects
        // rather than plain maps.
        Type type = new TypeToken<List<EpgEntry>>() {
        }.getType();
        List<EpgEntry> list = gson.fromJson(json, type);
        return list;
    }

    public void saveEpgList(List<EpgEntry> list) {
        Gson gson = new Gson();

        Type type = new TypeToken<List<EpgEntry>>() {
        }.getType();

        String json = gson.toJson(list, type);

        editor = prefs.edit();

        editor.putString("epg_list", json);
        // commit writes synchronously on the calling thread.
        editor.commit();

    }


}
