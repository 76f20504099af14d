/*
 * Shows how much data the free version holds and lets the user import it. When the view is
 * created, a background task fetches the size and writes it into the text view. The button starts
 * a second task that runs the import, passes each progress message to a progress dialog the user
 * cannot cancel, and shows any failure in an alert. Both tasks check that the fragment is still
 * added before touching its views, because they may finish after it is gone.
 */
package com.melrolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ActivityImportFreeVersion extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_free);
		// On recreation the fragment manager restores the existing fragment, so adding one only on
		// a fresh start avoids stacking two.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	public static class PlaceholderFragment extends Fragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_import_free,
					container, false);
			new AsyncTask<Void, Void, Long>() {

				@Override
				protected Long doInBackground(Void... params) {
					return (new Bridge(getActivity())).sizeOfDataInFreeVersion();
				}

				@Override
				protected void onPostExecute(Long result) {
					// The task can outlive the view if the user leaves early, and getView returns
					// null once the fragment's view is destroyed.
					if (!isDetached() && isAdded()) {
						TextView txt = getView().findViewById(
								R.id.textView);
						txt.setText("Free version has "
								+ Formatter.formatFileSize(getActivity(),
										result) + " of data\n"
								+ "Make sure you have enough space");
					}
				}
			}.execute();

			rootView.findViewById(R.id.button)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							new AsyncTask<Void, String, Void>() {
								private ProgressDialog pd;
								private Bridge importer;
								private Exception exception = null;

								@Override
								protected void onPreExecute() {
									pd = ProgressDialog
											.show(getActivity(),
													"importing data from free version",
													null, true, false);
									importer = new Bridge(getActivity());
								}

								@Override
								protected Void doInBackground(Void... params) {
									try {
										// The callback runs on the worker thread, so messages go
										// through publishProgress to reach the dialog on the UI
										// thread.
										importer.importFromFreeVersion(new AbstractBridge.ImportCallback() {

											@Override
											public void progress(String progress) {
												publishProgress(progress);
											}

										});
									} catch (Exception e) {
										e.printStackTrace();
										// Kept so the UI thread can report it; the task still ends
										// normally and returns null.
										exception = e;
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									if (!isDetached() && isAdded()) {
										pd.dismiss();
										Button btn = (Button) getView()
												.findViewById(R.id.button);
										// The button is disabled after any attempt, failed or not,
										// so it cannot be pressed again in this view.
										btn.setText("import done");
										btn.setEnabled(false);
										if (exception != null)
											new AlertDialog.Builder(getActivity())
													.setMessage(exception.getMessage())
													.setTitle("Failed").show();
									}
								}

								@Override
								protected void onProgressUpdate(
										String... values) {
									if (!isDetached() && isAdded()) {
										String progress = values[0];
										pd.setMessage(progress);
									}
								}
							}.execute();
						}
					});
			return rootView;
		}// end Function oncreateView
	}// end Class PlaceholderFragment
}// end Class
