/*
 * The "html" extra takes precedence. Only when it is missing, or there is no intent, is the asset
 * file named by the "filename" extra used. Links in the shown text are made tappable.
 */
package com.melrolin;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.melrolin.utils.Misc;

/**
 * Activity displaying html from either a file or html string
 */
public class ActivityHtml extends DialogStyleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        Spanned span;

        if (getIntent() != null && getIntent().getStringExtra("html") != null) {
            span = Html.fromHtml(getIntent().getStringExtra("html"));
        } else {
            // Fallback: Misc.fileToSpanned gets the file name and the AssetManager from
            // getAssets().
            span = Misc.fileToSpanned(getIntent().getStringExtra("filename"), getAssets());
        }

        ((TextView) findViewById(R.id.textView6)).setText(span);
        ((TextView) findViewById(R.id.textView6)).setMovementMethod(LinkMovementMethod.getInstance());
    }

}
