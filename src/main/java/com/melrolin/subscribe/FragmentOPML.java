/*
 * Imports OPML subscription files. From Android 10 the user picks a file through the system
 * chooser. Before that, the whole storage tree is scanned for names ending in "opml", after a read
 * permission check where needed, and the matches fill the list. Either a list tap or a picked
 * document leads to a confirmation dialog. Its yes button runs ImportFile, which hands the stream
 * to Backup.importOPMLFile, reports the count and starts RefreshWorker. An MREC ad is requested in
 * onResume, placed in the banner container by the listener built in onActivityCreated, and hidden
 * in onPause.
 */
package com.melrolin.subscribe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.melrolin.R;
import com.melrolin.RefreshWorker;
import com.melrolin.ads.AdsEngine;
import com.melrolin.backup.Backup;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.PermissionUtil;
import com.squareup.phrase.Phrase;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class FragmentOPML extends ListFragment {

	private static final String TAG = "FragmentOPML";

	private static final int REQUEST_CODE_CHOOSE_OPML_IMPORT_PATH = 1;

	private ArrayAdapter<String> mAdapter;

	private AdsEngine.MrecLoadListener mAdLoadListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscribe_opml, container, false);

		// From Q the picker is used, so no storage permission is requested. Before Q the scan
		// starts at once, unless PermissionUtil.API_23 holds and read permission is missing. In
		// that case onRequestPermissionsResult starts the scan after the user answers.
		view.findViewById(R.id.button7).setOnClickListener(view1 -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				pickAndImportOpmlFile();
			} else {
				if (PermissionUtil.API_23) {

					if (PermissionUtil.hasReadExternalStoragePermission(getContext())) {
						new Search().execute();
					} else {
						Timber.tag(TAG).d("request read storage permission");
						PermissionUtil.requestReadExternalStoragePermission(FragmentOPML.this);
					}

				} else {
					new Search().execute();
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mAdapter is assigned only here, and both Search and onListItemClick use it, so they
		// depend on onActivityCreated having run.
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.listitem_subscribe_opml, R.id.textView1);
		mAdapter.setNotifyOnChange(true);

		getListView().setAdapter(mAdapter);
		registerForContextMenu(getListView());

		FrameLayout adContainer = getView().findViewById(R.id.banner_container);
		// A View can have only one parent, so the ad view is detached from any previous parent
		// before it is added, which lets the same view move between containers.
		mAdLoadListener = new AdsEngine.MrecLoadListener(){
			@Override
			public void mrecLoadFailed() {
				Timber.tag(TAG).d("mrecLoadFailed");
			}

			@Override
			public void mrecLoaded(@NonNull View view) {
				Timber.tag(TAG).d("mrecLoaded");
				if( adContainer!= null ){
					if( view.getParent() != null ){
						((ViewGroup) view.getParent()).removeView( view );
					}
					adContainer.removeAllViews();
					adContainer.addView( view );

					// After addView the params are the FrameLayout type, so the cast holds and the
					// ad can be centred horizontally.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					view.setLayoutParams(lp);

					AdsEngine.showMrec();
				}
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		handleActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onDestroy() {
		// The listener is dropped here. onResume passes this field to loadMrecBanner.
		mAdLoadListener = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// List items are absolute paths that Search published, so the path and the bare file name
		// go to the dialog.
		String path = mAdapter.getItem(position);
		File file = new File(path);

		confirmOpmlImport( path, file.getName());
	}

	@Override
	public void onPause() {
		if( AdsEngine.canShowAds( getContext() )) {
			AdsEngine.hideMrec();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The scan runs whether or not permission was granted. When it was denied, the toast warns
		// that only readable places will be searched.
		if( PermissionUtil.onReadExternalStorageActivityRequestPermissionsResult(requestCode, grantResults) ) {
			Timber.tag(TAG).d("read external storage permission granted");
		} else {
			Timber.tag(TAG).d("read external storage permission NOT granted");
			Toast.makeText(getActivity(), R.string.ompl_import_limited_search, Toast.LENGTH_SHORT).show();
		}

		new Search().execute();
	}

	@Override
	public void onResume() {
        if( AdsEngine.canShowAds( getContext() )){
			AdsEngine.loadMrecBanner(mAdLoadListener);
		}

		super.onResume();
	}

	private void pickAndImportOpmlFile() {
		try {
			Intent intent;
			// The result of ACTION_GET_CONTENT is a URI to the document that the user selected.
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Accept documents of any type.
			intent.setType("*/*");
			// The chosen document comes back through onActivityResult to handleActivityResult
			// under this request code.
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_OPML_IMPORT_PATH);

		} catch (ActivityNotFoundException e) {
			// If no app can handle the picker intent, the error is only logged and nothing else
			// happens.
			e.printStackTrace();
		}
	}

	private void confirmOpmlImport(final String path, final String name) {
		new MaterialDialog.Builder(getActivity())
				.title(R.string.dialog_opml_import_title)
				.content(Phrase.from(getResources().getString(R.string.dialog_opml_import_message))
						.put("file_name", name)
						.format())
				.positiveText(R.string.dialog_action_yes)
				.onPositive((MaterialDialog dialog, DialogAction action) -> new ImportFile().execute(path))
				.negativeText(R.string.dialog_action_no)
				.show();
	}

	private void handleActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
		if (resultCode == Activity.RESULT_OK && resultData != null) {
			if (requestCode == REQUEST_CODE_CHOOSE_OPML_IMPORT_PATH) {
				Uri uri = resultData.getData();
				if (uri != null) {
					// The application context is taken on the main thread, before the work moves
					// to the background thread.
					Context context = getContext().getApplicationContext();

					// The display-name lookup runs off the main thread, and the confirmation
					// dialog is posted back to the main thread.
					AppExecutors.getInstance().getThreads(1).execute(() -> {
						String displayName;

						Cursor cursor;
						try {
							String[] projection = {OpenableColumns.DISPLAY_NAME};
							cursor = context.getContentResolver().query(uri, projection, null, null, null);
						} catch (Exception e) {
							Timber.tag(TAG).e(e);
							return;
						}

						if (cursor != null && cursor.moveToFirst()) {
							int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							displayName = cursor.getString(index);
						} else {
							// When the provider returns no row, the last URI segment serves as the
							// name shown in the dialog.
							displayName = uri.getLastPathSegment();
						}

						if (cursor != null) {
							cursor.close();
						}

						AppExecutors.getInstance().getMainThread().execute(() -> {
							// The URI string stands in for a path. ImportFile recognises the
							// content scheme and opens it through the ContentResolver.
							confirmOpmlImport(uri.toString(), displayName);
						});
					});
				}
			}
		}
	}

	/**
	 * Walks storage on a background thread. Each progress update carries (directory,
	 * match-or-null): the directory becomes the dialog text, and a non-null match is appended to
	 * the list on the main thread.
	 */
	private class Search extends AsyncTask<Void, String, Void> {
		private ArrayList<File> files;
		
		private MaterialDialog progressDialog;
		private TextView progressDialogMessage;
		
		private Context context;

		private Search() {
			this.files = new ArrayList<File>();
		}
	
		@Override
		protected void onPreExecute() {
			this.context = getActivity().getApplicationContext();
			// A new scan lists its own finds only, not again those of an earlier scan.
			FragmentOPML.this.mAdapter.clear();
			
			MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_opml_progress, null);
            TextView progressDialogTitle = view.findViewById(R.id.title);
            progressDialogTitle.setText(R.string.dialog_opml_search_progress_message_v2);
            progressDialogMessage = view.findViewById(R.id.message);
            builder.customView( view, false );
            // Cancelling the dialog cancels the task. list() checks isCancelled before it descends
            // further, so the walk winds down.
            builder.cancelListener( dialog -> cancel(true) );
            progressDialog = builder.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// External storage is scanned first and then the system root directory, so matches
			// appear in that order.
			File storage = Environment.getExternalStorageDirectory();
			File system = Environment.getRootDirectory();
			
			if(storage != null){
				list( storage );
			}
			
			if (system != null) {
				list( system );
			}
			
			return null;
		}

		private void list(File target) {
			if( target != null ){
				// Hidden directories are skipped together with everything beneath them.
				if( target.isDirectory() && !target.isHidden() ){
					File[] data = target.listFiles();
					
					if( target.isDirectory() ){
						publishProgress(target.getAbsolutePath(), null);
					}
										
					if( data != null ){
						for( File child : data ){
							if( child != null ){
								// The match is a case-sensitive suffix test, so "feeds.opml"
								// matches but "feeds.OPML" does not.
								if( !child.isHidden() && child.getName().endsWith("opml") ){
									this.files.add( child );
									
									publishProgress(target.getAbsolutePath(), child.getAbsolutePath());									
								}
								
								if( !isCancelled() ){
									// Every child is passed on. Plain files return at once because
									// they are not directories.
									list( child );	
								}
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			
			// The toast appears only when neither storage root yielded a match.
			if(files.size() == 0){
    			Toast.makeText(context, R.string.ompl_import_file_not_found, Toast.LENGTH_SHORT).show();
    		}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressDialogMessage.setText( values[0] );
									
			if( values[1] != null ){
				FragmentOPML.this.mAdapter.add( values[1] );
			}
		}

	}

	private class ImportFile extends AsyncTask<String, String, Void> {

		/**
		 * The number reported by importOPMLFile, shown in the success toast.
		 */
		private int inserted = 0;
		private MaterialDialog progressDialog;
		private Exception exception = null;
		private Context context;

		@Override
		protected void onPreExecute() {
			context = getActivity().getApplicationContext();

			MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_opml_progress, null);
			view.findViewById(R.id.title).setVisibility(View.GONE);

			TextView progressDialogMessage = view.findViewById(R.id.message);
			progressDialogMessage.setText(R.string.dialog_opml_import_progress_message);

			builder.customView( view, false );
			// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
			builder.cancelable( false );

			progressDialog = builder.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			String pathOrUri = params[0];
			try {
				InputStream stream;

				Uri uri = Uri.parse(pathOrUri);
				// Picker results arrive as content URIs. Scanned paths such as
				// "/sdcard/feeds.opml" parse with a null scheme and are opened as plain files.
				if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
					stream = context.getContentResolver().openInputStream( uri );
				} else {
					stream = new FileInputStream(new File(pathOrUri));
				}
				Backup backup  = new Backup(context);
				inserted = backup.importOPMLFile(stream);
			}
			catch (Exception e) {
				// Any failure to open or import is recorded here, and onPostExecute shows the
				// error toast instead of the count.
				exception = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			if (exception != null) {
				Toast.makeText(context, R.string.error_opml_import_file, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						context,
						Phrase.from(context, R.string.opml_import_success).put("count", inserted).format(),
						Toast.LENGTH_SHORT
				).show();

				// A refresh starts only after a successful import.
				RefreshWorker.run(context);
			}
		}
	}
	
}
