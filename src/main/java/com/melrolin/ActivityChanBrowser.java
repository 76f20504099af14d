/*
 * Shows channels as swipeable pages, with one episode-list fragment per channel. onCreate reads
 * the uri, selection, selection arguments and sort order from the launching intent. An AsyncTask
 * then queries ids and titles off the main thread. onPostExecute builds the pager adapter from
 * those two parallel lists and opens the start channel. The adapter also listens for page changes
 * so the toolbar title follows the visible channel.
 */
package com.melrolin;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityChanBrowser extends BaseActivity {

    /**
     * Kept as a field so the adapter's page listener can change its title.
     */
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chanbrowser);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Id of the channel to open first. It is 0 when the extra is absent, and an id not in the
        // list falls back to the first page.
        final long startID = getIntent().getLongExtra("startID", 0);

        final String sortOrder = getIntent().getStringExtra("sortorder");
        final String selection = getIntent().getStringExtra("selection");
        final Uri uri = getIntent().getData();
        // The arguments arrive as a CharSequence array and are cast to String[]. The cast only
        // succeeds if the sender stored a String[].
        final String[] selectionArgs = (String[]) getIntent().getCharSequenceArrayExtra("selectionArgs");
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<String> titles = new ArrayList<>();
            private ArrayList<Long> ids = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Only _id and ch_title are fetched. The two lists are filled together, so their
                // indexes line up.
                Cursor c = ActivityChanBrowser.this.getContentResolver().query(uri, new String[]{"_id", "ch_title"}, selection, selectionArgs, sortOrder);
                while (c.moveToNext()) {
                    titles.add(c.getString(c.getColumnIndex("ch_title")));
                    ids.add(c.getLong(c.getColumnIndex("_id")));
                }
                c.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ChansAdapter adapter = new ChansAdapter(getSupportFragmentManager(), ids, titles);
                ViewPager pager = findViewById(R.id.pager);
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(adapter);
                // lastIndexOf compares boxed Long values. For example, ids [4, 9, 12] with startID
                // 9 give index 1, and a missing id gives -1, which the next line turns into page
                // 0.
                int index = ids.lastIndexOf(startID);
                if (index == -1) index = 0;
                pager.setCurrentItem(index, true);
                // The title for the starting page is set directly here, and onPageSelected handles
                // later swipes.
                mToolbar.setTitle(adapter.getPageTitle(index));
            }
        }.execute();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position n maps to ids.get(n) and titles.get(n) of the lists the task filled.
     * FragmentStatePagerAdapter asks getItem for pages as they are needed.
     */
    private class ChansAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private List<Long> ids;
        private ArrayList<String> titles;

        public ChansAdapter(FragmentManager fm, List<Long> ids, ArrayList<String> titles) {
            super(fm);
            this.ids = ids;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment whose arguments carry the channel id and title.
            Bundle b = new Bundle();
            b.putLong("id", ids.get(position));
            b.putString("title", titles.get(position));
            return Fragment.instantiate(ActivityChanBrowser.this, FragmentEpisodesForChannel.class.getName(), b);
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
            // Keeps the toolbar showing the title of the selected channel.
            mToolbar.setTitle(getPageTitle(position));
        }
    }

}
