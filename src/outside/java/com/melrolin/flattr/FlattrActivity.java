/*
 * Opens an OAuth authorization page in a JavaScript-enabled WebView, then reads the code from the
 * data URI of the next intent the activity receives. A present code goes to FetchTokenTask;
 * otherwise a failure dialog is shown.
 */
package com.melrolin.flattr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.u;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled") public class FlattrActivity extends u {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// The WebView stores neither form data nor passwords from the login page.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		setContentView(webView);
		webView.loadUrl("https://flattr.com/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID&scope=flattr&redirect_uri=pkick://pkick");
	}

	@Override
	public void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		String code = uri.getQueryParameter("code");
		// With no code parameter, the dialog's OK goes to DialogOkListener.
		if (code != null) {
			new FetchTokenTask(this)
					.execute(code);
		} else {
			new AlertDialog.Builder(this).setMessage("Authentication unsuccessful")
					.setPositiveButton(android.R.string.ok,new DialogOkListener(this)).create().show();
		}
	}
}
