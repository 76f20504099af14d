/*
 * Shows the license text from assets and closes with an accept or reject result code for the
 * caller; accepting also queues a one-time refresh job.
 */
package com.melrolin;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.Scanner;

public class ActivityWelcome extends DialogStyleActivity {
	public static final int EULA_ACCEPT = 2184, EULA_REJECT = 2457, REQUEST_ID = 234;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		TextView txt = findViewById(R.id.textView6);
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file, which is then rendered as HTML.
			txt.setText(Html.fromHtml(new Scanner(getAssets().open("eula.txt")).useDelimiter("\\A").next()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reject();
			}
		});
	}
	void accept(){
		// KEEP leaves any unfinished work named refresh in place, so accepting again does not
		// queue a second run.
		WorkManager.getInstance(this).beginUniqueWork("refresh", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(RefreshWorker.class)).enqueue();
		setResult(EULA_ACCEPT);
		finish();
	}
	void reject(){
		setResult(EULA_REJECT);
		finish();
	}
}
