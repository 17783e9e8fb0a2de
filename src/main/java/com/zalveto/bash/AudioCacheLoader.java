package com.zalveto.bash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME of the app's files into a map, registers it under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, passing FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read a cache file written by AudioCacheSaver.write.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        JSONObject json = new JSONObject(new String(file.readFully(), "UTF-8"));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.saved = object.getBoolean("saved");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            cacheMap.items.put(key, item);
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
        String event = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent answer = new Intent("com.zalveto.bash.AudioCacheLoader.broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
