/*
 * Compound view that inflates a layout and, when its image is tapped, starts a FlattrTask for the
 * stored URL unless busy is set. load records the URL and starts a LoadTask for it.
 */
package com.melrolin.flattr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolin.R;

public class Thing extends LinearLayout implements OnClickListener{
	String url;
	public volatile int state;
	public volatile int itemId=-1;
	ImageView imageView;
	TextView titleView;
	Context appContext;
	volatile boolean busy;
	public Thing(Context context,AttributeSet attributeSet) {
		super(context, attributeSet);
		appContext=context.getApplicationContext();
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.compound_flattr_thing, this);
		imageView = (ImageView)findViewById(R.id.imageView3);
		imageView.setOnClickListener(this);
		titleView = (TextView)findViewById(R.id.textView1);
	}
	/**
	 * Leaves imageView and titleView unset; only the XML constructor inflates the layout and
	 * registers the click listener.
	 */
	public Thing(Context context) {
		super(context);
	}
	public void load(String url){
		// Stored before the task starts, so a tap during loading already uses the new URL.
		this.url=url;
		new LoadTask(this)
				.execute(url);
	}
	@Override
	public void onClick(View v) {
		// While busy is set, taps are ignored and no haptic feedback is given.
		if(!busy){
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		new FlattrTask(this)
				.execute(url);
		}
	}

}
