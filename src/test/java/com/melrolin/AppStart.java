/*
 * Starts the app's launcher activity under Robolectric and dumps what it shows: every visible
 * non-empty text, in view-tree order, and a PNG of the window drawn at 1080×1920. The activity
 * class is taken from the package manager's launch intent rather than named, so the run follows
 * whatever launcher the manifest declares. printTexts walks the decor view depth-first. The
 * screenshot step then measures and lays out that same root at a fixed size before drawing, so the
 * view bounds match the bitmap.
 */
package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (the host's part, kept out of the normal test run): Robolectric creates the manifest's Application, then
 * this starts the LAUNCHER activity that the PackageManager resolves, prints the texts on the screen and writes a
 * screenshot to target/melrolin-start.png. Run it with `mvn -q test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.bindPlaybackService(RuntimeEnvironment.getApplication());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getComponent names the resolved launcher class, and asSubclass throws ClassCastException
        // if that class is not an Activity; with no launcher declared, launch is null and this
        // line throws instead.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible; idling the main
        // looper afterwards runs work posted during startup before any text is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + app.getClass().getName() + " started " + launcher.getName());
        System.out.println("title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // ARGB_8888 together with the NATIVE graphics mode on the class is what lets draw produce
        // real pixels in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if the target folder is
        // missing, FileOutputStream throws FileNotFoundException.
        File png = new File("target/melrolin-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree, so texts under a
        // hidden ancestor never print, even if they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass counts here, buttons and edit fields included, provided it holds
        // at least one character.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
