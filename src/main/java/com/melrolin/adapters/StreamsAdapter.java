/*
 * Shows playlist episodes from a cursor in a drag-sortable list, keeping the user's reorders and
 * removals as an in-memory overlay instead of requerying. mListMapping maps list positions to
 * cursor positions; a missing key means the two are equal. mRemovedCursorPositions shortens the
 * count. Every position-based override translates through the mapping before reaching the cursor.
 * A drop also writes the new order to the episode table as spaced ep_playlist timestamps.
 * Replacing the cursor discards both overlays, because they index into the old cursor's rows.
 */
package com.melrolin.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.DateTimeUtils;
import com.melrolin.utils.ImageUtils;
import com.melrolin.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class StreamsAdapter extends CursorAdapter implements DragSortListView.DragSortListener {

    /**
     * Caches one row's child views; newView builds it and stores it as the view tag, and bindView
     * reads it back without a findViewById per bind.
     */
    public static class ViewHolder {
        ImageView icon;
        TextView title;

        TextView metadataTimeAgo;
        View metadataDurationSeparatorLeft;
        TextView metadataDuration;

        View metadataPlayProgressSeparatorLeft;
        TextView metadataPlayProgress;
    }

    /**
     * Title colours, resolved once from theme attributes in the constructor.
     */
    private final int colorListened;
    private final int colorAccent;
    private final int colorPrimary;

    private ImageLazy mImageLazy;

    /**
     * Returned by getListPosition for a cursor row the user has removed from the list.
     */
    private final static int REMOVED = -1;
    /**
     * Ids of selected episodes, replaced as a whole by setItemChecked.
     */
    private Set<Long> mChecked = new HashSet<Long>();
    private SparseIntArray mListMapping = new SparseIntArray();
    private ArrayList<Integer> mRemovedCursorPositions = new ArrayList<Integer>();

    public StreamsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        colorListened = UiUtils.attributeToColor(context, R.attr.themedBodyText2Color);

        mContext = context;
        mImageLazy = ImageLazy.getInstance(context);
        colorAccent = UiUtils.attributeToColor(context, R.attr.colorAccent);
        colorPrimary = UiUtils.attributeToColor(context, R.attr.themedBodyText1Color);
    }

    /**
     * Deletes entries that map a position to itself, since a missing key already means the same
     * thing. This keeps the mapping small and lets indexOfValue in getListPosition see only real
     * moves.
     */
    private void cleanMapping() {
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (int i = 0, size = mListMapping.size(); i < size; i++)
            if (mListMapping.keyAt(i) == mListMapping.valueAt(i))
                toRemove.add(mListMapping.keyAt(i));

        for (int i = 0, size = toRemove.size(); i < size; i++)
            mListMapping.delete(toRemove.get(i));
    }

    /**
     * The duration separator needs text on both sides. The progress separator needs progress plus
     * at least one earlier field. Visibility is read back from the views, so this must run after
     * their text and visibility are set.
     */
    private void invalidateMetadataSeparatorsVisibility(ViewHolder holder) {
        boolean isTimeAgoAvailable = holder.metadataTimeAgo.getVisibility() == View.VISIBLE && !TextUtils
            .isEmpty(holder.metadataTimeAgo.getText());
        boolean isDurationAvailable = holder.metadataDuration.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder
            .metadataDuration.getText());
        boolean isPlayProgressAvailable = holder.metadataPlayProgress.getVisibility() == View.VISIBLE && !TextUtils.isEmpty
            (holder.metadataPlayProgress.getText());

        holder.metadataDurationSeparatorLeft.setVisibility((isTimeAgoAvailable && isDurationAvailable) ? View.VISIBLE :
            View.GONE);
        holder.metadataPlayProgressSeparatorLeft.setVisibility((isDurationAvailable || isTimeAgoAvailable) && isPlayProgressAvailable
            ? View.VISIBLE : View.GONE);
    }

    private void resetMappings() {
        mListMapping.clear();
        mRemovedCursorPositions.clear();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String chImageUrl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // ep_listened is stored in hundredths of a percent, so 4250 becomes 42 and is shown with
        // the percent_listened suffix.
        int progress = cursor.getInt(cursor.getColumnIndex("ep_listened")) / 100;
        String playedProgress = String.valueOf(progress) + mContext.getString(R.string.percent_listened);

        final int episodeProgress = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        final long pubTime = cursor.getLong(cursor.getColumnIndex("ep_pubtime"));
        final long duration = cursor.getLong(cursor.getColumnIndex("ep_dur"));

        boolean checked = mChecked.contains(id);
        // Uses the raw value, so an episode at 50 (0.5%) gets the listened colour but shows no
        // progress text, because progress rounds down to 0.
        boolean oldEp = episodeProgress > 0;

        // A checked row replaces the channel image with a tinted check mark; others load the image
        // asynchronously through ImageLazy.
        if (checked) {
            Drawable accentCheckIcon = ImageUtils.getColoredVectorDrawable(mContext,
                R.drawable.ic_checked_list_item_selection, colorAccent);
            holder.icon.setImageDrawable(accentCheckIcon);
        } else
            mImageLazy.submit(new ImageLazy.ListItemImageLoader(chImageUrl, holder.icon, mContext));

        // Accent wins for checked rows or the episode Playback reports as current, then listened
        // colour for started episodes, else primary.
        holder.title.setTextColor(checked || Playback.currentId() == id ? colorAccent : (oldEp ? colorListened :
            colorPrimary));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("ep_title")));

        holder.metadataTimeAgo.setText(DateTimeUtils.INSTANCE.getTimeAgoShort(mContext, pubTime));

        holder.metadataDuration.setText(DateTimeUtils.INSTANCE.millisecondsToDurationText(mContext, duration, true));

        if (progress > 0) {
            holder.metadataPlayProgress.setVisibility(View.VISIBLE);
            holder.metadataPlayProgress.setText(playedProgress);
        } else
            holder.metadataPlayProgress.setVisibility(View.GONE);

        invalidateMetadataSeparatorsVisibility(holder);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        resetMappings();
    }

    @Override
    public void drag(int from, int to) {
        // Nothing to do; the new order is applied on drop.
    }

    @Override
    public void drop(int from, int to) {
        if (from == to)
            return;

        // Saves the dragged row's cursor position before the loop overwrites key from. Example:
        // from 2 to 0 on an unmapped list stores 2. The loop sets 2 to 1 and 1 to 0, and the final
        // put sets 0 to 2.
        int topEntryCursorPosition = mListMapping.get(from, from);

        if (from > to) {
            while (from > to)
                mListMapping.put(from, mListMapping.get(--from, from));
        } else {
            while (from < to)
                mListMapping.put(from, mListMapping.get(++from, from));
        }

        mListMapping.put(to, topEntryCursorPosition);

        // Update database.
        final LinkedList<Long> newOrder = new LinkedList<Long>();
        // Reads ids through the updated mapping, so newOrder is the list exactly as the user now
        // sees it, without removed rows.
        for (int i = 0; i < getCount(); i++)
            newOrder.add(getItemId(i));

        final ContentResolver cr = mContext.getContentResolver();
        final SQLiteDatabase db = PodProvider.DBHelper.getInstance(mContext).getWritableDatabase();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Playlist timestamps are spaced 10 seconds apart, ending around the current time.
                long currPlaylistTime = System.currentTimeMillis() - (newOrder.size() * 10000);
                db.beginTransaction();
                for (Long id : newOrder) {
                    ContentValues cv = new ContentValues();
                    cv.put("ep_playlist", currPlaylistTime);
                    db.update("episode", cv, "_id = ?", new String[]{String.valueOf(id)});
                    currPlaylistTime += 10000L;
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                // Tells content observers on the episode URI that the table changed, once the
                // transaction has ended.
                cr.notifyChange(DB.Episode.CONTENT_URI, null);
                return null;
            }
        };
        task.execute();

        // Cleaned after the mapping is final. The background write does not depend on it, because
        // newOrder was already copied.
        cleanMapping();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Hides removed rows; the mapping shifts later rows up so positions below the count stay
        // valid.
        return super.getCount() - mRemovedCursorPositions.size();
    }

    /**
     * Cursor rows in current list order; used to relate the on-screen order back to the cursor.
     */
    public int getCursorPosition(int listPosition) {
        return mListMapping.get(listPosition, listPosition);
    }

    public ArrayList<Integer> getCursorPositions() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < getCount(); i++)
            positions.add(mListMapping.get(i, i));
        return positions;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(mListMapping.get(position, position), convertView, parent);
    }

    @Override
    public Object getItem(int listPosition) {
        return super.getItem(mListMapping.get(listPosition, listPosition));
    }

    @Override
    public long getItemId(int listPosition) {
        return super.getItemId(mListMapping.get(listPosition, listPosition));
    }

    /**
     * Inverse of getCursorPosition. A cursor row found as a mapping value returns its key, and any
     * other row is assumed unmoved.
     */
    public int getListPosition(int cursorPosition) {
        if (mRemovedCursorPositions.contains(cursorPosition))
            return REMOVED;
        int listPosition = mListMapping.indexOfValue(cursorPosition);
        return listPosition < 0 ? cursorPosition : mListMapping.keyAt(listPosition);
    }

    /**
     * Cursor rows at 9500 or more, that is at least 95% listened. Results are cursor positions,
     * not list positions, and the cursor is left after its last row.
     */
    public Set<Integer> getListenedPositions() {
        Set<Integer> result = new HashSet<Integer>();
        Cursor c = getCursor();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("ep_listened")) >= 9500)
                result.add(c.getPosition());
        }
        return result;
    }

    public Set<Integer> getOldPositions() {
        Set<Integer> result = new HashSet<Integer>();
        Cursor c = getCursor();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            // 10.5 days is 907,200,000 ms. Episodes published at or before that long ago count as
            // old; the comparison is done in double.
            if (c.getLong(c.getColumnIndex("ep_pubtime")) <= System.currentTimeMillis() - 10.5 * 24 * 60 * 60 * 1000)
                result.add(c.getPosition());
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(mListMapping.get(position, position), convertView, parent);
    }

    @Override
    public boolean isEmpty() {
        // Never report the list as empty.
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        View view = LayoutInflater.from(context).inflate(R.layout.listitem_playlist, parent, false);
        holder.icon = view.findViewById(R.id.icon_series);
        holder.title = view.findViewById(R.id.title);
        holder.metadataTimeAgo = view.findViewById(R.id.metadata_time_ago);
        holder.metadataDurationSeparatorLeft = view.findViewById(R.id.metadata_duration_separator_left);
        holder.metadataDuration = view.findViewById(R.id.metadata_duration);
        holder.metadataPlayProgressSeparatorLeft = view.findViewById(R.id.metadata_play_progress_separator_left);
        holder.metadataPlayProgress = view.findViewById(R.id.metadata_play_progress);

        view.setTag(holder);

        return view;
    }

    @Override
    public void remove(int listPosition) {
        // Records the cursor row behind the list position once, so a repeated remove does not
        // shorten the count twice.
        int removedCursorPosition = mListMapping.get(listPosition, listPosition);
        if (!mRemovedCursorPositions.contains(removedCursorPosition))
            mRemovedCursorPositions.add(removedCursorPosition);

        int topEntryListPosition = listPosition;
        // Read after the add above, so this is the new count. Example: four rows, remove position
        // 1. The count is 3, keys 1 and 2 take cursor 2 and 3, and key 3 is deleted.
        int bottomEntryListPosition = getCount();

        while (topEntryListPosition < bottomEntryListPosition) {
            mListMapping.put(topEntryListPosition, mListMapping.get(++topEntryListPosition, topEntryListPosition));
        }
        mListMapping.delete(bottomEntryListPosition);

        cleanMapping();
        notifyDataSetChanged();
    }

    /**
     * Restores cursor order and shows removed rows again without changing the cursor.
     */
    public void reset() {
        resetMappings();
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection entirely; passing an empty array clears all check marks.
     */
    public void setItemChecked(long[] stackIds) {
        mChecked.clear();

        for (long id : stackIds) {
            mChecked.add(id);
        }

        notifyDataSetChanged();
    }

    /**
     * Like changeCursor, drops the overlay because its positions refer to the previous cursor.
     */
    @Override
    public android.database.Cursor swapCursor(android.database.Cursor c) {
        Cursor oldCursor = super.swapCursor(c);
        resetMappings();
        return oldCursor;
    }
}
