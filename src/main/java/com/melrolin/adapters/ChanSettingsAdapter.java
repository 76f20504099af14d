/*
 * Binds each row of a channel cursor to a settings list item that holds a title, a feed link, an
 * icon, five switches and two buttons. newView inflates the row and caches its child views in a
 * ViewHolder tag. bindView reads the channel's columns, sets the switches while their listeners
 * are detached, then attaches new listeners that capture that row's id. Most switch changes write
 * the matching channel column through the content resolver on a new thread, while turning on
 * auto-cleanup or credentials opens a dialog through the stored FragmentManager.
 */
package com.melrolin.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melrolin.ActivityValidateFeed;
import com.melrolin.CommonMethods;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.dialogs.EditCacheLimit;
import com.melrolin.dialogs.EditUserPass;
import com.melrolin.utils.Misc;
import com.melrolin.utils.PermissionUtil;

public class ChanSettingsAdapter extends CursorAdapter
{
	/**
	 * Holds the child views found once in newView, so bindView can rebind recycled rows without
	 * repeating findViewById lookups.
	 */
	public static class ViewHolder
	{
		public TextView title;
		public TextView feed;
		public Switch autoDownload;
		public Switch notifications;
		public Switch disabled;
		public Switch autoCleanup;
		public Switch passworded;
		public ImageView icon;
		public View delete;
		public View validate;
	}

	private ImageLazy mImageLazy;

	/**
	 * The FragmentManager shows the cache-limit and credential dialogs; the fragment supplies the
	 * activity for deletion and for the permission check.
	 */
	private FragmentManager mFragmentManager;
	private Fragment mFragment;

	public ChanSettingsAdapter(Context context, Cursor cursor, int flags, FragmentManager fragmentManager, Fragment fragment)
	{
		super(context, cursor, flags);
		mFragmentManager = fragmentManager;
		mFragment = fragment;
		mImageLazy = ImageLazy.getInstance(context);
	}

	/**
	 * Scans the adapter's cursor linearly from before the first row and returns the zero-based row
	 * whose _id equals channelId, or -1 when no row matches or the cursor is empty. The scan moves
	 * the shared cursor, leaving it on the match or past the last row.
	 */
	public int getPositionById(long channelId)
	{
		Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		while(cursor.moveToNext())
		{
			if(cursor.getLong(cursor.getColumnIndex("_id")) == channelId)
			{return cursor.getPosition();}
		}
		return -1;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor)
	{
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		// These values are captured as finals so that each listener created below acts on the
		// channel this row was bound to.
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final String title = cursor.getString(cursor.getColumnIndex("ch_title"));
		final String imageUrl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
		final String url = cursor.getString(cursor.getColumnIndex("ch_feedlink"));
		boolean autoDownloadChecked = (1 == cursor.getInt(cursor.getColumnIndex("ch_autod")));
		boolean notificationsChecked = (1 == cursor.getInt(cursor.getColumnIndex("ch_notif")));
		boolean disabledChecked = (1 == cursor.getInt(cursor.getColumnIndex("ch_disabled")));
		int autoCleanupLimit = cursor.getInt(cursor.getColumnIndex("ch_climit"));
		// A limit of 0 means cleanup is off; for example, a stored limit of 5 checks the switch
		// and puts 5 into its label.
		boolean autoCleanupChecked = autoCleanupLimit != 0;
		// The password switch has no column of its own; it shows whether stored credentials exist
		// for this feed URL.
		boolean passworded = Misc.loadPodcastCredentials(context, url) != null;

		mImageLazy.submit(new ImageLazy.ListItemImageLoader(imageUrl, viewHolder.icon, context));

		// Detach listeners so that restoring the checked states does not write back to the database
		viewHolder.autoCleanup.setOnCheckedChangeListener(null);
		viewHolder.autoDownload.setOnCheckedChangeListener(null);
		viewHolder.notifications.setOnCheckedChangeListener(null);
		viewHolder.passworded.setOnCheckedChangeListener(null);
		viewHolder.disabled.setOnCheckedChangeListener(null);
		// Checked states are applied before any listener is attached below, so only later user
		// toggles reach the database.
		viewHolder.autoDownload.setChecked(autoDownloadChecked);
		viewHolder.notifications.setChecked(notificationsChecked);
		viewHolder.disabled.setChecked(disabledChecked);
		viewHolder.autoCleanup.setChecked(autoCleanupChecked);
		viewHolder.passworded.setChecked(passworded);
		viewHolder.title.setText(title);
		viewHolder.feed.setText(url);
		// The current limit is substituted into the localized Auto_cleanup format string, so a
		// limit of 0 is shown as 0.
		viewHolder.autoCleanup.setText(String.format(context.getString(R.string.Auto_cleanup), autoCleanupLimit));

		viewHolder.delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Deletion, including its confirmation dialog, is handed to CommonMethods with the
				// fragment's activity.
				CommonMethods.deletePodcastWithDialog(mFragment.getActivity(), id);
			}
		});

		viewHolder.validate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The feed URL travels as the intent's data to the validation activity.
				Intent intent = new Intent(view.getContext(), ActivityValidateFeed.class);
				intent.setData(Uri.parse(url));
				view.getContext().startActivity(intent);
			}
		});

		viewHolder.autoCleanup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Turning cleanup on writes nothing here; the EditCacheLimit dialog for this
				// channel handles the limit. Turning it off sets ch_climit to null on a new
				// thread, keeping the content resolver update off the UI thread.
				if(isChecked)
				{
					EditCacheLimit.newInstance(id).show(mFragmentManager, null);
				}
				else
				{
					(new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							ContentValues values = new ContentValues();
							values.putNull("ch_climit");
							context.getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
						}
					})).start();
				}
			}
		});

		viewHolder.notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
				// The permission check runs only when notifications are being enabled and the
				// fragment is still attached to an activity. The column write below happens
				// whatever the permission outcome.
				if(isChecked && mFragment != null && mFragment.getActivity() != null)
				{
					PermissionUtil.checkNotificationsPermission(mFragment.getActivity(), true);
				}

				(new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						ContentValues values = new ContentValues();
						// Stored as 1 or 0, matching the 1 == test that bindView uses to restore
						// the switch.
						values.put("ch_notif", isChecked ? 1 : 0);
						context.getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
					}
				})).start();
			}
		});

		viewHolder.autoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
				(new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						ContentValues values = new ContentValues();
						values.put("ch_autod", isChecked ? 1 : 0);
						context.getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
					}
				})).start();
			}
		});

		viewHolder.disabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
				(new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Instead of writing ch_disabled directly, this passes the new state to
						// CommonMethods.disablePodcast.
						CommonMethods.disablePodcast(context, isChecked, id);
					}
				})).start();
			}
		});

		viewHolder.passworded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only checking the switch opens the EditUserPass dialog for this channel.
				// Unchecking writes nothing, and the switch is recomputed from stored credentials
				// on the next bind.
				if(isChecked)
				{
					EditUserPass.newInstance(id).show(mFragmentManager, null);
				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// attachToRoot is false so the list can add the row itself, while passing parent still
		// lets the layout parameters resolve.
		View view = LayoutInflater.from(context).inflate(R.layout.listitem_chansettings, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = view.findViewById(R.id.textView1);
		viewHolder.feed = view.findViewById(R.id.textView2);
		viewHolder.autoDownload = view.findViewById(R.id.switch1);
		viewHolder.notifications = view.findViewById(R.id.switch2);
		viewHolder.disabled = view.findViewById(R.id.switch3);
		viewHolder.autoCleanup = view.findViewById(R.id.switch4);
		viewHolder.passworded = view.findViewById(R.id.switch5);
		viewHolder.icon = view.findViewById(R.id.imageView1);
		viewHolder.delete = view.findViewById(R.id.button1);
		viewHolder.validate = view.findViewById(R.id.button2);
		// The holder is stored as the view's tag; bindView casts it back on every bind.
		view.setTag(viewHolder);
		return view;
	}
}
