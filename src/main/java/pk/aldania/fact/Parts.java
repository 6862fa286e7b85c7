/*
 * Builds one device-bound string from three independently read parts, so a failure in one part
 * only empties that part. read joins them in a fixed order after clean has replaced any '|' inside
 * a part, which keeps the separator unambiguous. drmId opens and frees its own MediaDrm session on
 * every call, and model rounds storage so nearby capacities give the same text.
 */
package pk.aldania.fact;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/* The three device-bound parts, joined by '|'.

     androidId   — Settings.Secure.ANDROID_ID.

     drmId       — MediaDrm (Widevine) getPropertyByteArray("deviceUniqueId"),
                   as uppercase hex.

     model       — Build.MANUFACTURER + MODEL + a rounded storage GB. */
final class Parts {
    private Parts() {}
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    static String read(Context ctx) {
        // A missing part leaves an empty field, e.g. "ABC||X Y 128 GB", so the result always has
        // three fields.
        return clean(androidId(ctx)) + "|" + clean(drmId()) + "|" + clean(model());
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('|', ' ').trim();
    }

    static String androidId(Context ctx) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.w("FACT", "Android id: " + e);
            return "";
        }
    }

    /** The Widevine device unique id, as uppercase hex. Empty if it cannot be read. */
    static String drmId() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            StringBuilder sb = new StringBuilder();
            for (byte b : id) {
                // Masking with 0xFF prints byte -1 as "FF" rather than a sign-extended value.
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (Throwable t) {
            Log.w("FACT", "DRM id: " + t);
            return "";
        } finally {
            if (drm != null) {
                try {
                    // MediaDrm.close exists from API 28; older releases only offer release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        drm.close();
                    } else {
                        drm.release();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /** Manufacturer, model and total storage rounded up to a power of two GB (8 to 4096). */
    static String model() {
        long totalGb = 0;
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            double bytes = stat.getTotalBytes();
            // Example: 118.4e9 bytes gives 119, and the loop doubles 8 to 128.
            long gb = (long) Math.ceil(bytes / 1_000_000_000.0);
            long r = 8;
            // Values below 8 report 8, and anything above 2048 stops at 4096.
            while (r < gb && r < 4096) {
                r *= 2;
            }
            totalGb = r;
        } catch (Exception e) {
            Log.w("FACT", "storage: " + e);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        // totalGb stays 0 only when StatFs failed, so the storage text is left out.
        if (totalGb > 0) sb.append(" ").append(totalGb).append(" GB");
        // Locale.ROOT keeps the uppercasing the same whatever the device language.
        return sb.toString().toUpperCase(Locale.ROOT);
    }
}
