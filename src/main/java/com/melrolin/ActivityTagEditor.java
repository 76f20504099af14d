/*
 * Edits the tags of a set of channels, one pager page per channel. The activity queries the
 * channels with the selection, arguments and sort order from its intent, then builds a pager of
 * tag-editing fragments keyed by channel id and title. Each fragment runs two loaders: one fills a
 * spinner with every distinct tag name, the other lists this channel's tags. Picking a spinner
 * entry fills the text box, the button adds it as a tag, and a long-press menu removes a tag from
 * one channel or from all.
 */
package com.melrolin;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.adapters.TagsAdapter;
import com.melrolin.database.DB;

import java.util.ArrayList;
import java.util.List;

public class ActivityTagEditor extends DialogStyleActivity {
	public static class FragmentEditTag extends ListFragment implements
			View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {
		/**
		 * Stays 0 when no arguments are given; it is written into new tags and filters the tag
		 * query and the single-channel delete.
		 */
		private Long mID = 0L;
		private String mTitle;
		private TagsAdapter adapter;
		/**
		 * Loader ids, also used as case labels in the loader callbacks.
		 */
		private final int SPINNERLOADER = 0;
		private final int TAGLOADER = 1;
		private Spinner spinner;
		private EditText edittext;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getLoaderManager().initLoader(SPINNERLOADER, null, this);
			getLoaderManager().initLoader(TAGLOADER, null, this);
			registerForContextMenu(getListView());
		}

		@Override
		public void onClick(View v) {
			String name = edittext.getText().toString().trim();
			// Blank or whitespace-only input is ignored, since the text was trimmed first.
			if (TextUtils.isEmpty(name))
				return;
			final ContentValues cv = new ContentValues();
			cv.put("tg_feed", mID);
			cv.put("tg_name", name);
			getActivity().getContentResolver().insert(DB.Tag.CONTENT_URI, cv);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			switch (item.getItemId()) {
			default:
				;
				break;
			// Removes only this channel's row: it must match both the clicked row id and this
			// channel.
			case 1:
				getActivity().getContentResolver().delete(DB.Tag.CONTENT_URI,
						"_id = ? AND tg_feed = ?",
						new String[] { String.valueOf(menuInfo.id),
								String.valueOf(mID) });
				break;
			// Deletes every row sharing the clicked tag's name, across all channels, by looking
			// the name up from the clicked row.
			case 2:
				getActivity()
						.getContentResolver()
						.delete(DB.Tag.CONTENT_URI,
								"tg_name = (select tg_name from tag where _id = ? limit 1 )",
								new String[] { String.valueOf(menuInfo.id) });
				break;
			}
			return super.onContextItemSelected(item);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				mID = getArguments().getLong("id");
				mTitle = getArguments().getString("title");
			}
			setListAdapter(adapter = new TagsAdapter(getActivity(), null, 0));
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.uncategorize);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete_category);
			super.onCreateContextMenu(menu, v, menuInfo);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			switch (id) {
			case SPINNERLOADER:
				// Putting DISTINCT inside the column list makes the query return each tag name
				// once, however many channels use it.
				loader = new CursorLoader(getActivity(),
						DB.Tag.CONTENT_URI, new String[] { "DISTINCT tg_name" }, null, null, null);
				break;
			// Rows are limited to this channel and sorted by name; a tag carried by two channels
			// gets both titles in tg_shared, one per line.
			case TAGLOADER:
				// tg_shared lists the titles of all channels carrying the same tag
				loader = new CursorLoader(getActivity(), DB.Tag.CONTENT_URI, new String[] {
						"_id",
						"tg_name","(select group_concat(ch_title,'\n')"+
								" from tag as ohshit join"+
								" (select _id as c_id, ch_title from channel)"+
								" on c_id = tg_feed group by tg_name having tg_name = tag.tg_name ) AS tg_shared" },
						"tg_feed = ?", new String[] { String.valueOf(mID) },
						"tg_name");
				break;
			}
			// Limits reloads after content changes to one per 80 ms; only the two ids above are
			// ever passed to initLoader.
			loader.setUpdateThrottle(80);
			return loader;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_edittags,
					container, false);
			spinner = rootView.findViewById(R.id.spinner1);
			edittext = rootView.findViewById(R.id.editText1);
			((TextView) rootView.findViewById(R.id.textView1))
					.setText(mTitle);
			spinner.setOnItemSelectedListener(this);
			rootView.findViewById(R.id.button1).setOnClickListener(this);
			return rootView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The spinner's first entry is blank, so its default selection leaves the text box
			// empty.
			edittext.setText(parent.getItemAtPosition(position).toString());
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			adapter.swapCursor(null);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
			switch (loader.getId()) {
			case SPINNERLOADER:
				List<String> list = new ArrayList<String>();
				// Leading blank entry: tags news and tech give the spinner the entries blank,
				// news, tech.
				list.add("");
				while (result.moveToNext()) {
					list.add(result.getString(result
							.getColumnIndex("tg_name")));
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						list);
				spinner.setAdapter(dataAdapter);
				break;
			case TAGLOADER:
				// swapCursor hands back the old cursor without closing it; the loader owns and
				// closes it.
				adapter.swapCursor(result);
				break;
			}
		}

	}

	/**
	 * Pages over two parallel lists, pairing titles[i] with ids[i]. The state adapter may discard
	 * and recreate pages, so each page's channel travels in its fragment arguments.
	 */
	private class ChansAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		private List<String> titles;
		private List<Long> ids;

		public ChansAdapter(FragmentManager fm, List<String> titles,
				List<Long> ids) {
			super(fm);
			this.titles = titles;
			this.ids = ids;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int index) {
			Bundle b = new Bundle();
			// These keys match what FragmentEditTag.onCreate reads back.
			b.putLong("id", ids.get(index));
			b.putString("title", titles.get(index));
			return Fragment.instantiate(ActivityTagEditor.this,
					FragmentEditTag.class.getName(), b);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tageditor);
		final long startID = getIntent().getLongExtra("startID", 0);
		final String sortOrder = getIntent().getStringExtra("sortorder");
		final String selection = getIntent().getStringExtra("selection");
		final String[] selectionArgs = (String[]) getIntent()
				.getCharSequenceArrayExtra("selectionArgs");
		new AsyncTask<Void, Void, Void>() {
			private ArrayList<String> titles = new ArrayList<String>();
			private ArrayList<Long> ids = new ArrayList<Long>();
			@Override
			protected Void doInBackground(Void... params) {
				Cursor chans = getContentResolver().query(
						DB.Channel.CONTENT_URI,
						new String[] { "_id", "ch_title" },
						selection, selectionArgs, sortOrder);
				// Titles and ids are appended together so their indices stay aligned for
				// ChansAdapter.
				while (chans.moveToNext()) {
					titles.add(chans.getString(chans
							.getColumnIndex("ch_title")));
					ids.add(chans.getLong(chans
							.getColumnIndex("_id")));
				}
				
				chans.close();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				ChansAdapter adapter = new ChansAdapter(
						getSupportFragmentManager(), titles, ids);
				ViewPager pager = findViewById(R.id.pager);
				pager.setAdapter(adapter);
				pager.setOnPageChangeListener(adapter);
				// lastIndexOf gives -1 when startID is not among the loaded ids.
				pager.setCurrentItem(ids.lastIndexOf(startID), true);
			}
		}.execute();
	}

	@Override
	protected void onStop() {
		// Runs on every stop, whether or not any tag changed, before the superclass call.
		Filter.refreshTagList(getApplicationContext());
		super.onStop();
	}
}
