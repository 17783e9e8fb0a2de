/*
 * Launches the audio screen as a user would inside the host ScreenHost sets up, runs every service
 * it starts to the end, prints the title, each laid-out list row and the now-playing line, and
 * saves a PNG of the whole window.
 */
package com.zalveto.bash;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host, Robolectric: launches the audio screen as a user would, prints
 * what it shows and writes a screenshot to target/screen.png. Run it with
 * mvn -B -ntp test -Dtest=ScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {
	@Test
	public void start() throws Exception {
		// Must come before the screen is built: it resets the host, gives the tracks their
		// lengths, makes background tasks run at once and binds AudioService.
		ScreenHost.start();
		Audio465198 screen = Robolectric.buildActivity(Audio465198.class).setup().get();
		// Runs the services the screen started, so the rows and the now-playing texts are filled
		// before printing.
		ScreenHost.settle();

		System.out.println("Title: " + screen.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows laid out as children are printed, each read as a TextView.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
		}
		System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());

		View root = screen.getWindow().getDecorView();
		// NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
		// measured size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target folder must
		// already exist.
		File file = new File("target/screen.png");
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
