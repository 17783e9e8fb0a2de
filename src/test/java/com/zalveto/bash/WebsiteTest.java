/*
 * Checks that runIntent starts WebViewLauncher, and that the page's first content child, a
 * WebView, loads the address held in the Website678493_webview_content string.
 */
package com.zalveto.bash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	@Test
	public void runIntentOpensTheSiteInAWebView() {
		Application app = RuntimeEnvironment.getApplication();
		new Website678493().runIntent(app);

		// Under Robolectric the start is only recorded, so the activity is built from the recorded
		// intent.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewLauncher.class.getName(), started.getComponent().getClassName());
		WebViewLauncher page = Robolectric.buildActivity(WebViewLauncher.class, started).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// getLastLoadedUrl returns what the page last passed to loadUrl.
		assertEquals(app.getString(R.string.Website678493_webview_content), shadowOf(webView).getLastLoadedUrl());
	}
}
