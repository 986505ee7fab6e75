package biz.Velvovex.AMandalArt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: the device's part under Robolectric (a stand-in for a tablet, not part of the app).
 * It mounts the SD card, registers the calendar stand-in (CalendarStandIn), starts the manifest's
 * launcher activity on a 1024x600 landscape screen, prints the title bar and the list's rows, and
 * writes the screen to target/screen.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    /** Starts the launcher activity as the device does; tests start the app through this too. */
    public static ActivityController<? extends Activity> launch() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(CalendarStandIn.class).create("com.android.calendar");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Prints the title bar and the list's rows. */
    public static void print(Activity activity)
    {
        System.out.println("title: " + activity.getActionBar().getTitle());
        ListAdapter rows = ((AMandalArtActivity)activity).getListAdapter();
        for (int i = 0; i < rows.getCount(); i++)
        {
            AMandalArtActivity.bindData row = (AMandalArtActivity.bindData)rows.getItem(i);
            System.out.println("row: " + row.mTitle + " | " + row.mDateTime + " | " + row.mFileName);
        }
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception
    {
        Activity activity = launch().get();
        print(activity);
        screenshot(activity, "target/screen.png");
    }
}
