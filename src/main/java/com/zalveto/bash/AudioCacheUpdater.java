package com.zalveto.bash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its registered map when it has one,
 * and writes the file. It answers SAVED, CANCELLED when that file has been merged into another
 * one, or ERROR, passing the request's extras back. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String event = "CANCELLED";
        String fileName = intent.getStringExtra("com.zalveto.bash.extra.AUDIO_CACHE_FILENAME");
        if ("com.zalveto.bash.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && !AudioCacheService.isNotFound(this, fileName)) {
            String key = intent.getStringExtra("com.zalveto.bash.extra.KEY");
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    cacheMap = getFileStreamPath(fileName).exists()
                            ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
                }
                cacheMap.setPath(key, intent.getStringExtra("com.zalveto.bash.extra.PATH"));
                cacheMap.setSaved(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cacheMap);
                event = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        Intent answer = new Intent("com.zalveto.bash.AudioCacheUpdater.broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
