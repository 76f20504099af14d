package com.melrolin.subscribe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.melrolin.BaseActivity;
import com.melrolin.R;

public class ActivityExternalSubscriber extends BaseActivity {

	private static final String PREFIX_MELROLIN = "melrolin://";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_external_subscribe);

		String url = getIntent().getData().toString();
		if(!TextUtils.isEmpty(url) && url.startsWith( PREFIX_MELROLIN )){
			url = url.replaceFirst( PREFIX_MELROLIN, "");
		}

		Bundle args = new Bundle();
		args.putString("url", url);
		Fragment fragment = Fragment.instantiate(this, FragmentSubscribe.class.getName(), args);

		// The replace call swaps out whatever fragment the container holds, and the commit still
		// goes through after state has been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.linearLayout1, fragment)
				.commitAllowingStateLoss();
	}

	@SuppressLint("NewApi")
	@Override
    public boolean onNavigateUp() {
        NavUtils.navigateUpFromSameTask(this);
        return super.onNavigateUp();
    }
}
