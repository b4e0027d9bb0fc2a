/*
 * Looks up the launcher activity through the package manager rather than naming it, and brings it
 * up to resumed under native graphics, so drawing produces pixels. It then prints each row of
 * DeviceListView: Map rows give name, status, AQI value and time, and any other row prints as a
 * footer. The decor view is then drawn into an ARGB bitmap and saved as PNG.
 */
package net.velvatec.lotus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric as a launcher does, prints the main screen's title
 * and list rows, and writes its picture to target/puff.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the class named by the launch intent is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        Activity activity = controller.get();
        // The sleep lets the app's other threads run, and idling then delivers what they posted
        // before the screen is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.findViewById(R.id.DeviceListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            System.out.println(row instanceof Map ? "Row: " + ((Map<?, ?>) row).get("name") + " "
                    + ((Map<?, ?>) row).get("status") + " AQI " + ((Map<?, ?>) row).get("value") + " "
                    + ((Map<?, ?>) row).get("timeValue") : "Row: (footer)");
        }
        View root = activity.getWindow().getDecorView();
        // The size is the decor view's size after layout; createBitmap throws on a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/puff.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/puff.png");
        controller.pause().stop().destroy();
    }
}
