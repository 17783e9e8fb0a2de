package com.zalveto.bash;

import android.content.Context;

/**
* Opens the website whose URL is stored in the
* Website678493_webview_content string resource, if it is not empty.
*/
public class Website678493 {
	public void runIntent(Context c){
		Context context = c.getApplicationContext();
		String url = context.getResources().getString(R.string.Website678493_webview_content);
		// An empty resource opens nothing; the launch uses the caller's context c.
		if(url != null && !url.equals(""))
			WebViewLauncher.open(c, url);
	}
}
