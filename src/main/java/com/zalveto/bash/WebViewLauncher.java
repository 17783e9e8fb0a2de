package com.zalveto.bash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page in a WebView. open() starts it from any context; links stay in the view.
 */
public class WebViewLauncher extends Activity {
	static final String EXTRA_URL = "com.zalveto.bash.WebViewLauncher.URL";

	public static void open(Context context, String url) {
		Intent intent = new Intent(context, WebViewLauncher.class);
		intent.putExtra(EXTRA_URL, url);
		// A context that is not an activity has no task to start the page in.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
