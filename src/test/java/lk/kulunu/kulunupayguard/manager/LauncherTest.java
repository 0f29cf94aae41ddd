/*
 * Resolves the app's launch intent through the package manager, checks that it names
 * LoginActivity, opens that activity and waits for the sign-in form. It then draws the window's
 * decor view into a bitmap, writes it out as a PNG and prints the visible screen text.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the manifest's launcher activity with the stand-in backend running, saves the screen as
 * target/screenshots/launcher.png and prints its visible text. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensTheSignInForm() throws Exception {
        AppTestSupport.backend();
        Intent launch = AppTestSupport.context().getPackageManager().getLaunchIntentForPackage(AppTestSupport.context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(LoginActivity.class, launcher);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        AppTestSupport.waitForText(activity, "Staff sign in");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adminUsernameInput).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectButton).getVisibility());

        View screen = activity.getWindow().getDecorView();
        // createBitmap refuses a zero width or height, so each side is at least 1 pixel even if
        // the view was never laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/screenshots/launcher.png");
        // Passes when the folder already exists or when mkdirs creates it.
        assertTrue(png.getParentFile().isDirectory() || png.getParentFile().mkdirs());
        try (FileOutputStream output = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath() + "\n--- visible text ---\n" + AppTestSupport.screenText(activity));
    }
}
