/*
 * Launches FACT's native program as a single child process, waits for its "FACT <address>"
 * handshake, then passes each later JSON line to a listener on a daemon thread while send writes
 * commands to its stdin. A static field holds the live instance. The reader thread marks the
 * engine ended at end of output, after which current drops it and start launches a fresh process.
 * Lines that arrive while no listener is set are discarded, so setListener should follow start
 * promptly. stop closes input and destroys the process.
 */
package pk.aldania.fact;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FACT's program running as a child process of the app: the binary shipped as
 * {@code libfactengine.so} in the native library directory is executed directly,
 * talking JSON lines over stdin and stdout.
 *
 * <p>State lives in the app's internal storage: data under
 * {@code filesDir/FACT}, caches under {@code noBackupFilesDir/FACT}.
 */
final class Engine {
    interface Listener {
        void onLine(String json);
        void onEnded(String reason);
    }

    static final String TAG = "FACT";
    /**
     * Guarded by the class lock; cleared lazily by current once ended, or at once by stop.
     */
    private static Engine running;

    private final Process process;
    private final Writer stdin;
    private final String address;
    /**
     * Volatile because the reader thread reads listener and writes ended while other threads call
     * setListener and send.
     */
    private volatile Listener listener;
    private volatile boolean ended;

    private Engine(Process process, String address) {
        this.process = process;
        this.stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        this.address = address;
    }

    /** The running engine, or null when none runs or it has ended. */
    static synchronized Engine current() {
        if (running != null && running.ended) running = null;
        return running;
    }

    /** Start the program when absent. */
    static synchronized Engine start(Context context, String androidParts) throws IOException {
        Engine engine = current();
        if (engine != null) return engine;
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libfactengine.so");
        // Checked before launching so a missing or non-executable binary gives a clear message
        // instead of a failure from ProcessBuilder.
        if (!binary.canExecute()) {
            throw new IOException("FACT's program is missing: " + binary);
        }
        File home = new File(context.getFilesDir(), "FACT");
        File cache = new File(context.getNoBackupFilesDir(), "FACT");
        // The mkdirs results are ignored; a directory that already exists is fine.
        home.mkdirs();
        cache.mkdirs();
        boolean tablet = isTablet(context.getResources().getConfiguration());
        ProcessBuilder builder = new ProcessBuilder(binary.getPath(),
                "-home", home.getPath(), "-nobackup", cache.getPath(),
                "-device", tablet ? "tablet" : "phone");
        Map<String, String> env = builder.environment();
        TimeZone zone = TimeZone.getDefault();
        env.put("FACT_TZ", zone.getID());
        // getOffset gives milliseconds at the current instant, daylight saving included, so
        // UTC+5:30 gives 19800000 / 1000 = 19800 seconds.
        env.put("FACT_TZ_OFFSET",
                String.valueOf(zone.getOffset(System.currentTimeMillis()) / 1000));
        env.put("FACT_ANDROID_PARTS", androidParts);
        env.put("FACT_ANDROID_NAME", deviceName(context));
        // Temporary files go to the app's own cache directory.
        env.put("TMPDIR", context.getCacheDir().getPath());
        env.put("HOME", home.getPath());
        builder.directory(home);
        // Merging stderr into stdout lets one reader see log lines, fatal reports and JSON
        // together.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Wait for the "FACT <address>" line; earlier lines are logged, a fatal one aborts.
        BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String handshake = null;
        // Blocks the caller until the handshake or end of output, while start holds the class
        // lock, so current and stop wait too.
        for (String raw; (raw = out.readLine()) != null; ) {
            if (raw.startsWith("FACT ")) { handshake = raw; break; }
            // A plain text match, done before any JSON parsing; if the line lacks "text" or isn't
            // valid JSON, the raw line becomes the message.
            if (raw.contains("\"type\":\"fatal\"")) {
                process.destroy();
                String message = raw;
                try { message = new JSONObject(raw).optString("text", raw); }
                catch (JSONException ignored) {}
                throw new IOException(message);
            }
            Log.w(TAG, "program: " + raw);
        }
        if (handshake == null) {
            process.destroy();
            throw new IOException("FACT's program ended at its start");
        }
        // substring(5) drops the "FACT " prefix, so "FACT abc " yields "abc" after trim.
        engine = new Engine(process, handshake.substring(5).trim());
        // The same BufferedReader is handed on, because it may already hold lines read past the
        // handshake.
        engine.readLines(out);
        running = engine;
        return engine;
    }

    String address() { return address; }

    void setListener(Listener listener) { this.listener = listener; }

    private void readLines(final BufferedReader out) {
        Thread reader = new Thread(new Runnable() {
            public void run() {
                String reason = "the program ended";
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        // Only lines starting with "{" count as messages; anything else is logged.
                        if (line.startsWith("{")) {
                            Listener l = listener;
                            if (l != null) l.onLine(line);
                        } else {
                            Log.w(TAG, "program: " + line);
                        }
                    }
                } catch (IOException e) {
                    reason = e.toString();
                }
                // Set before waitFor so send stops writing and current stops returning this engine
                // as soon as output closes.
                ended = true;
                // Appends the exit code, e.g. "the program ended (1)"; if interrupted, the reason
                // stays as it was.
                try { reason += " (" + process.waitFor() + ")"; } catch (InterruptedException ignored) {}
                Log.w(TAG, "FACT's program ended: " + reason);
                Listener l = listener;
                if (l != null) l.onEnded(reason);
            }
        }, "FACT program");
        // A daemon thread, so it does not keep the VM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one JSON command line. */
    synchronized void send(String json) {
        // Commands after the end are dropped silently, and write failures are only logged.
        if (ended) return;
        try {
            stdin.write(json);
            stdin.write('\n');
            stdin.flush();
        } catch (IOException e) {
            Log.w(TAG, "send: " + e);
        }
    }

    /** Closes the program's input and ends its process. */
    static synchronized void stop() {
        Engine engine = running;
        // Cleared first; the reader thread of the destroyed process still reports onEnded later.
        running = null;
        if (engine != null) {
            try { engine.stdin.close(); } catch (IOException ignored) {}
            engine.process.destroy();
        }
    }

    static boolean isTablet(Configuration configuration) {
        // Devices whose smallest width is 600dp or more count as tablets.
        return configuration.smallestScreenWidthDp >= 600;
    }

    static String deviceName(Context context) {
        try {
            // A name set by the user, when present and not blank, wins over the model.
            String name = Settings.Global.getString(context.getContentResolver(), "device_name");
            if (name != null && !name.trim().isEmpty()) return name.trim();
        } catch (Exception e) {
            Log.w(TAG, "device name: " + e);
        }
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        // Prefixes the manufacturer, first letter upper-cased, unless the model already starts
        // with it ignoring case: "acme" with "X1" gives "Acme X1", while model "ACME X1" stays as
        // it is.
        if (!manufacturer.isEmpty()
                && !model.toLowerCase(Locale.ROOT)
                        .startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            model = Character.toUpperCase(manufacturer.charAt(0))
                    + manufacturer.substring(1) + " " + model;
        }
        // With neither a name nor a model, "Android" is used.
        return model.isEmpty() ? "Android" : model;
    }
}
