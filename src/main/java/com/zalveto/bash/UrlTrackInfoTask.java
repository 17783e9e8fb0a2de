package com.zalveto.bash;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, 7.html on the stream's server, whose body holds: current
 * listeners, stream status (1 on the air), peak listeners, maximum listeners, unique listeners,
 * bitrate and the song on the air, separated by commas.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {
	UrlTrackInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	Track read(String streamUrl) throws Exception {
		Uri stream = Uri.parse(streamUrl);
		URL statusUrl = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		// Some servers answer only clients that look like a browser
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		String html;
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			html = out.toString("ISO-8859-1");
		} finally {
			connection.disconnect();
		}

		String body = html.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			parsingFailed(html.trim().length() > 0, html);
			return null;
		}
		Track track = new Track();
		try {
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.online = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.uniqueListeners = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			parsingFailed(true, html);
			return null;
		}
		track.description = fields[6].trim();
		return track;
	}
}
