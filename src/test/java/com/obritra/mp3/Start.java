/*
 * Opens each chosen activity with a new ServiceHost whose services are bindable. It lets services
 * and main-thread work run for three seconds, then prints the visible texts depth first and draws
 * the decor view into a PNG.
 */
package com.obritra.mp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens an activity of the manifest as a user would (-Dactivity=ClassName, else the
 * launcher ones), prints the texts it shows and writes target/screenshot-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "");
        // A value that begins with $ counts as unset, just like an empty one.
        if (name.isEmpty() || name.startsWith("$")) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, PackageManager.MATCH_ALL)) {
                open(info.activityInfo.name);
            }
        } else {
            // A bare name such as PodcastPreferences becomes com.obritra.mp3.PodcastPreferences. A
            // name containing a dot is used as given.
            open(name.contains(".") ? name : "com.obritra.mp3." + name);
        }
    }

    private void open(String name) throws Exception {
        // Created before setup so that bind calls made while the activity starts find their
        // binders. It also resets the LocalBroadcastManager singleton.
        ServiceHost host = new ServiceHost().bindable();
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
                .setup().get();
        // the app's services and loads run for a few seconds, as a user would wait
        long until = System.currentTimeMillis() + 3000;
        // The condition only looks at the clock, so the wait always lasts three seconds and stays
        // under runUntil's 10-second limit.
        host.runUntil(() -> System.currentTimeMillis() > until);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // createBitmap throws if the decor view still has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is overwritten on each run, and FileOutputStream throws if the target folder
        // does not exist.
        File file = new File("target/screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is hidden or gone is skipped along with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
