package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.backend.StandInBackend;

/** Shared test helpers: the stand-in backend, signed-in state, bounded waits and screen text. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static StandInBackend backend() {
        try {
            return StandInBackend.start();
        } catch (Exception error) {
            throw new AssertionError("The stand-in backend did not start", error);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds of real time. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** Every visible text on the activity's screen, one per line. */
    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView label && label.getText().length() > 0) text.append(label.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    static void waitForText(Activity activity, String expected) {
        waitFor("\"" + expected + "\" on screen", () -> screenText(activity).contains(expected));
    }
}
