/*
 * Shows tags from a cursor as two-line rows: newView inflates the tag row layout. bindView fills
 * the first text view with tg_name and the second with tg_shared, read as a string from each
 * cursor row.
 */
package com.melrolin.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melrolin.R;

public class TagsAdapter extends CursorAdapter {

    public TagsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Looks the text views up on every bind, since no holder is cached in the row's tag.
        TextView tv = view.findViewById(R.id.textView1);
        tv.setText(cursor.getString(cursor.getColumnIndex("tg_name")));

        tv = view.findViewById(R.id.textView2);
        tv.setText(cursor.getString(cursor.getColumnIndex("tg_shared")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.listitem_tag, parent, false);
    }
}
