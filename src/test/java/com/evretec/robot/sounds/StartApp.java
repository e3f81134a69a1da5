/*
 * Runs the app as a launcher would, but under Robolectric, and reports what it shows instead of
 * asserting anything. The activity class comes from the manifest's launcher entry, so the run
 * follows whatever the manifest names. Host handles the services' traffic before the list rows are
 * printed and the window is drawn to a file.
 */
package com.evretec.robot.sounds;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
 * The start: `mvn -B -ntp test -Dtest=StartApp`. Starts the launcher activity of the manifest
 * under Robolectric, does the host's part for its services, prints the rows of the list and saves
 * a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the MAIN/LAUNCHER intent within this package; launch is then made explicit and
        // passed to the activity as its starting intent.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        host.run();

        System.out.println("Started " + launcher.activityInfo.name + ": " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to a TextView, so a row of any other view type fails the run here.
            System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup, and NATIVE graphics mode makes draw produce real
        // pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
    }
}
