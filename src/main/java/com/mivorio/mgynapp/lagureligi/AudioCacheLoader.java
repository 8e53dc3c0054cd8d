/*
 * Runs on the IntentService worker thread, one request at a time: it loads a saved cache map,
 * hands it to AudioCacheService so others can fetch it by file name, and answers with a local
 * broadcast whose action tells the outcome.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService under that
 * name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
        // Not read here; only passed back so the receiver knows what to do with the loaded map.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Only a fully parsed map is registered; on any failure nothing is registered here.
            AudioCacheService.registerMap(filename, map);
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.ERROR";
        } catch (JSONException e) {
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // Receivers that filter with the default category match these intents.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
