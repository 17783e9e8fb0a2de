package com.zalveto.bash;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files
 * and answers SAVED, CANCELLED when no map is registered under the name any more, or ERROR,
 * passing FILENAME back. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Take a service started with startForegroundService into the foreground, as it must be.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * Write a cache file as a JSON object that holds an object for each uri. The old file stays
     * whole until the new one is complete.
     */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("saved", item.saved)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String event = "CANCELLED";
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                event = "SAVED";
            } catch (IOException | JSONException e) {
                event = "ERROR";
            }
        }
        Intent answer = new Intent("com.zalveto.bash.AudioCacheSaver.broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
