/*
 * Shows a validation page for the feed URL from the intent data in a WebView, with a button that
 * closes the screen.
 */
package com.melrolin;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ActivityValidateFeed extends DialogStyleActivity {

	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_feed);
		WebView wv = findViewById(R.id.webView1);
		// The whole URL is percent-encoded so it passes as one query value; missing data becomes
		// an empty value.
		String url = Uri
				.encode(getIntent().getData() != null ? getIntent()
						.getDataString() : "");
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		wv.loadUrl("http://feed1.w3.org/check.cgi?url=" + url);
	}
}
