/*
 * Registers a back callback on Android 13 and newer that forwards each back gesture to the
 * activity's back(), at default priority. The callback is returned as a plain Object so callers
 * need no API 33 type. Below API 33 register returns null and unregister does nothing.
 */
package pk.aldania.fact;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Back handling through OnBackInvokedCallback on Android 13 (API 33) and newer. */
final class Back33 {
    private Back33() {}

    static Object register(final FactActivity activity) {
        // A null result means nothing was registered, and unregister then skips it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? null : Impl.register(activity);
    }

    static void unregister(FactActivity activity, Object callback) {
        // Both a non-null callback and API 33 are required, so a null from register on older
        // releases is harmless here.
        if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Impl.unregister(activity, callback);
    }

    private static final class Impl {
        static Object register(final FactActivity activity) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                public void onBackInvoked() {
                    activity.back();
                }
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return callback;
        }

        static void unregister(FactActivity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback);
        }
    }
}
