/*
 * Shows episodes as swipeable detail pages. onCreate makes the status bar translucent and, on API
 * 23 and above, clears the light-status-bar flag. It then reads the uri, selection, arguments and
 * sort order from the intent and loads episode ids and titles on an AsyncTask. onPostExecute
 * attaches a pager adapter that builds one detail fragment per episode id, then moves to the page
 * whose id matches startID.
 */
package com.melrolin;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityEpisodeBrowser extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the same value as flag and mask turns FLAG_TRANSLUCENT_STATUS on and leaves
        // other window flags unchanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // clear the light status bar flag if it is set
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // XOR flips the bit, so this check makes sure it is turned off rather than on; all
            // other visibility bits are kept.
            if ((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                getWindow().getDecorView().setSystemUiVisibility(flags ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        setContentView(R.layout.activity_episode_browser);

        // Episode id to open first, or 0 when the extra is absent.
        final long startID = getIntent().getLongExtra("startID", 0);

        final String sortOrder = getIntent().getStringExtra("sortorder");
        final String selection = getIntent().getStringExtra("selection");
        final Uri uri = getIntent().getData();
        final String[] selectionArgs = (String[]) getIntent().getCharSequenceArrayExtra("selectionArgs");
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<String> titles = new ArrayList<>();
            private ArrayList<Long> ids = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread and fetches only _id and ep_title into two lists filled
                // together.
                Cursor c = ActivityEpisodeBrowser.this.getContentResolver().query(uri, new String[]{"_id", "ep_title"}, selection, selectionArgs, sortOrder);
                while (c.moveToNext()){
                    titles.add(c.getString(c.getColumnIndex("ep_title")));
                    ids.add(c.getLong(c.getColumnIndex("_id")));
                }
                c.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                EpisodesAdapter adapter = new EpisodesAdapter(getSupportFragmentManager(), titles, ids);
                ViewPager pager = findViewById(R.id.pager);
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(adapter);
                // The start page is found by boxed Long equality in the id list. For example, ids
                // [7, 3, 5] with startID 5 open page 2.
                pager.setCurrentItem(ids.lastIndexOf(startID), true);
            }
        }.execute();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getCount reads titles while getItem reads ids, so both lists must be the same length; the
     * task fills them in the same loop.
     */
    private class EpisodesAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private List<String> titles;
        private List<Long> ids;

        public EpisodesAdapter(FragmentManager fm, List<String> titles, List<Long> ids) {
            super(fm);
            this.titles = titles;
            this.ids = ids;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle b = new Bundle();
            b.putLong("id", ids.get(position));
            // Only the episode id goes into the fragment's arguments; no title is passed.
            return Fragment.instantiate(ActivityEpisodeBrowser.this, FragmentEpisodeDetails.class.getName(), b);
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

}
