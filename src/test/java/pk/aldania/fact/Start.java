package pk.aldania.fact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts FACT as its host would: the engine's stand-in in stubs/engine is the app's native
    library folder, FactActivity is created and shown, and the main looper runs until the
    WebView has loaded the engine's page or the splash shows an error. Then it prints both and
    finishes the screen, which stops the engine. Run by the README's start command only; the
    tests share its code. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ActivityController<FactActivity> screen = open(ENGINE);
        System.out.println("loaded: " + loaded(screen.get()));
        System.out.println("splash: " + splash(screen.get()).getText());
        finish(screen);
    }

    /** Finishes the screen, as the user's leaving would, which stops the engine. */
    static void finish(ActivityController<FactActivity> screen) {
        if (screen.get().isDestroyed()) return;
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    /** The engine's stand-in. */
    static final File ENGINE = new File("stubs/engine").getAbsoluteFile();

    /** Sets up FactActivity with the given native library folder and waits for its start. */
    static ActivityController<FactActivity> open(File nativeLibraryDir) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getPath();
        final ActivityController<FactActivity> screen = Robolectric.buildActivity(FactActivity.class).setup();
        idleUntil(() -> loaded(screen.get()) != null
            || splash(screen.get()).getCurrentTextColor() == 0xFFB91C1C);
        return screen;
    }

    /** Runs the main looper until the condition holds, for at most 20 s; gives whether it held. */
    static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** The address that the screen's WebView loaded, or null. */
    static String loaded(Activity activity) {
        WebView web = web(activity);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /** The screen's WebView. */
    static WebView web(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The splash's text, which stays in the tree once the splash is gone. */
    static TextView splash(Activity activity) {
        return find(activity.getWindow().getDecorView(), TextView.class);
    }

    /** The first view of the given class in the tree, depth first, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
