package com.zalveto.bash;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * folder of that kind of sound, registers the copy with the media store and sets it through
 * RingtoneManager. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.zalveto.bash.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.zalveto.bash.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.zalveto.bash.SetRingtoneService.RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			File file = copy(item, folder, type);
			Uri uri = register(file, item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result.setAction(Audio465198.SetRingtoneReceiver.RINGTONE_SET);
		} catch (Exception e) {
			result.setAction(Audio465198.SetRingtoneReceiver.ERROR);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track, an asset of the playlist folder or a file on the web, into the shared
	 * folder of its kind of sound.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
				? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, name);
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Registers the copy with the media store as a sound of its kind, replacing an earlier entry
	 * of the same file.
	 */
	private Uri register(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}
}
