package cz.melletro.flowerchecker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import flowerservice.FlowerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. It launches MainActivity as a phone starts the app for a new
 * user, follows the activity that it starts and writes a PNG of each screen under target/start.
 * The app talks to the service stand-in (stubs/server) through its developer setting server_url.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        FlowerService service = new FlowerService().start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", service.baseUrl()).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(main, "1-main");
        // Takes the first intent MainActivity started and removes it from the shadow's queue;
        // IntroActivity is named explicitly and receives that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(intro, "2-intro");
        service.stop();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. visible() attached the window, and
        // createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
