/*
 * Shared base that keeps settings screens in step with stored values. A subclass only writes
 * loadSettings, and this class calls it whenever the screen returns to the foreground or a reload
 * is announced.
 */
package com.melrolin.settings;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.melrolin.BaseActivity;
import com.melrolin.utils.Events;

/**
 * Base of the settings screens: loadSettings fills the screen each time it shows and when
 * Events.ReloadSettings is posted; the action bar's up arrow closes the screen.
 */
public abstract class SettingsBaseActivity extends BaseActivity {

	/**
	 * Runs on every resume as well as on each reload event. It may be called many times, so it
	 * should overwrite views rather than add to them.
	 */
	protected abstract void loadSettings();

	@Override
	protected void onPostCreate(android.os.Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// getSupportActionBar can return null, for example under a theme without an action bar, so
		// the up arrow is turned on only when a bar exists.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();
	}

	/**
	 * The event bus finds this handler by its name and parameter type, so renaming it stops
	 * reloads.
	 */
	public void onEventMainThread(Events.ReloadSettings event) {
		loadSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
