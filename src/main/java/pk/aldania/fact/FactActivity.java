/*
 * Hosts the app's single screen: a WebView showing a page served by a local engine, plus the
 * native services that engine and the page ask for. onCreate builds the views and configures the
 * WebView, then startEngine either reuses the running Engine or starts one on a background thread,
 * and attach loads its address once. Engine lines come in through onLine and are posted to the
 * main thread, where they either run as page script or trigger a native command whose outcome goes
 * back through reply. The origin string set in attach decides which URLs stay in the WebView and
 * when the splash hides. pickId links pickFile to onActivityResult for the one open file window.
 */
package pk.aldania.fact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** The one screen of FACT: a WebView over the engine's local server.
    The engine is started when none is running and again when it ends
    while the screen is open; a finishing screen stops it.
    The engine talks in JSON lines. */
public final class FactActivity extends Activity implements Engine.Listener {

    /**
     * Opaque ARGB colour shared by the status bar, the navigation bar and the root background;
     * package-visible.
     */
    static final int NAVY = 0xFF081B36;
    /**
     * Request code that onActivityResult matches to recognise the document picker's result.
     */
    private static final int PICK_FILE = 41;

    /**
     * Engine callbacks, bridge calls and the delayed splash hide are all posted through this
     * main-looper Handler, so Views are touched only on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private FrameLayout root;          // takes the window insets as padding
    private WebView web;
    private View splash;               // covers the start until the page is drawn
    private TextView splashText;

    private Engine engine;

    private String origin = "";        // scheme://host/ of the served page
    /**
     * -1 means no file window is open. Any value of 0 or more is the engine's request id, still
     * waiting for a reply.
     */
    private long pickId = -1;          // a file window this activity asked for
    /**
     * Stops attach from reloading the page. onEnded resets it so that a restarted engine's address
     * is loaded.
     */
    private boolean started;           // loadUrl happened
    /**
     * Created lazily in wifiSearch and set not reference-counted.
     */
    private WifiManager.MulticastLock multicast;
    /**
     * Whatever Back33.register returned, kept only to hand back to Back33.unregister in onDestroy.
     */
    private Object backCallback;       // Android 13+ back handling

    // ---- create ------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);

        root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        setContentView(root);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added after the WebView, so the splash is drawn above it in the FrameLayout until
        // hideSplash removes it.
        splash = makeSplash();
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        insets();
        setupWeb();
        backCallback = Back33.register(this);
        checkWebView();
        // Runs last: with an engine already running, it attaches at once and calls loadUrl, so the
        // WebView must be configured by now.
        startEngine();
    }

    // The page needs a recent WebView; an outdated one gets a prompt to
    // update it in Play Store.
    private void checkWebView() {
        try {
            PackageInfo webview = WebView.getCurrentWebViewPackage();
            if (webview == null || webview.versionName == null) return;
            // Takes the part before the first dot. For example, "124.0.6367.82" gives 124, so
            // there is no prompt, while "96.0.4664.104" gives 96 and shows the dialog. A
            // non-numeric first part throws and is only logged below.
            int major = Integer.parseInt(webview.versionName.split("\\.")[0]);
            if (major >= 100) return;
            // Final so the anonymous click listener can use it.
            final String pkg = webview.packageName;
            new AlertDialog.Builder(this)
                .setTitle("Please update Android System WebView")
                .setMessage("FACT shows its screens with Android System WebView, which is old on this "
                    + (Engine.isTablet(getResources().getConfiguration()) ? "tablet" : "phone")
                    + " (version " + webview.versionName + "). Please update it in "
                    + "Play Store, then open FACT again.")
                .setPositiveButton("PLAY STORE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Opens the store page for the installed WebView package; when no app
                        // handles the link, openOutside shows a toast.
                        openOutside("market://details?id=" + pkg);
                    }
                })
                .setNegativeButton("LATER", null)
                .show();
        } catch (Exception e) {
            Log.w("FACT", "WebView version: " + e);
        }
    }

    // The WebView is inset away from the system bars, the cutout and the keyboard.
    private void insets() {
        // Padding on root moves both children, the WebView and the splash, inside the safe area.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int l, t, r, b;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    Insets ime = insets.getInsets(WindowInsets.Type.ime());
                    l = bars.left; t = bars.top; r = bars.right;
                    // The bottom edge takes the larger of the bars and the keyboard. With a 48px
                    // bar and a 900px keyboard the padding is 900, so the page sits above the
                    // keyboard instead of under it.
                    b = Math.max(bars.bottom, ime.bottom);
                } else {
                    // Older systems give one combined system-window inset per side; the cutout and
                    // keyboard are not read separately.
                    l = insets.getSystemWindowInsetLeft();
                    t = insets.getSystemWindowInsetTop();
                    r = insets.getSystemWindowInsetRight();
                    b = insets.getSystemWindowInsetBottom();
                }
                v.setPadding(l, t, r, b);
                // Consuming the insets here stops the children from applying them a second time.
                return consumed(insets);
            }
        });
        // Lets the window draw behind the bars, so the listener's padding alone sets placement and
        // the navy root shows under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @SuppressWarnings("deprecation")
    private static WindowInsets consumed(WindowInsets insets) {
        // API 30 and later have a ready consumed constant. Older systems chain consume calls, and
        // the cutout is consumed only from API 28, where that method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return WindowInsets.CONSUMED;
        WindowInsets result = insets.consumeSystemWindowInsets().consumeStableInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) result = result.consumeDisplayCutout();
        return result;
    }

    // ---- splash -----------------------------------------------------------

    private View makeSplash() {
        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(Color.WHITE);
        layer.setClickable(true); // swallow touches until the page has drawn
        // Converts dp sizes to pixels. At a density of 2.75 the 150dp mark is 412px wide.
        float dp = getResources().getDisplayMetrics().density;

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.fact_mark);
        FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(
            (int) (150 * dp), (int) (96 * dp), Gravity.CENTER);
        // The mark moves up and the spinner and text move down by their margins, stacking mark,
        // spinner and text around the centre.
        markLp.bottomMargin = (int) (60 * dp); // optical placement
        layer.addView(mark, markLp);

        ProgressBar spin = new ProgressBar(this);
        FrameLayout.LayoutParams spinLp = new FrameLayout.LayoutParams(
            (int) (32 * dp), (int) (32 * dp), Gravity.CENTER);
        spinLp.topMargin = (int) (70 * dp);
        layer.addView(spin, spinLp);

        // Kept in a field so failed() can rewrite it with an error message.
        splashText = new TextView(this);
        splashText.setTextColor(0xFF5B6978);
        splashText.setTextSize(14);
        splashText.setGravity(Gravity.CENTER);
        splashText.setText("FACT  ·  Formula Analysis & Calculation Tool");
        FrameLayout.LayoutParams txtLp = new FrameLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        txtLp.topMargin = (int) (130 * dp);
        txtLp.leftMargin = txtLp.rightMargin = (int) (24 * dp);
        layer.addView(splashText, txtLp);
        return layer;
    }

    private void hideSplash() {
        // A null splash means it is already hidden, so repeated onPageFinished calls do nothing.
        if (splash == null) return;
        final View s = splash;
        // Cleared before the fade starts, so back() and later calls treat the splash as gone at
        // once.
        splash = null;
        s.animate().alpha(0f).setDuration(220).withEndAction(new Runnable() {
            // The view leaves the layout only after the 220ms fade ends.
            public void run() { root.removeView(s); }
        });
    }

    // ---- the WebView against its one origin --------------------------------

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWeb() {
        // Also called on a fresh WebView after a render crash, so every setting must be applied
        // here and not elsewhere.
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true); // page localStorage rides here
        ws.setTextZoom(100);           // ignore the system font scale
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(false);
        // File and content access are off; the page reaches only the local server.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE); // always live from the local server
        // Keeps the page's own colours on devices in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ws.setForceDark(WebSettings.FORCE_DARK_OFF);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setLongClickable(true);

        // The minimum bridge, named FACTAndroid: carries printing only.
        web.addJavascriptInterface(new Bridge(), "FACTAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true keeps the WebView from loading the URL; outside() decides and may
                // hand the URL to another app.
                return outside(request.getUrl());
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide only on our own page, and linger a little for the
                // WebView's first paint so no half-drawn page shows.
                if (url != null && url.startsWith(origin)) {
                    // The 350ms delay is posted through main, and hideSplash ignores any extra
                    // calls.
                    main.postDelayed(new Runnable() {
                        public void run() { hideSplash(); }
                    }, 350);
                }
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The page's process died. Rebuild the WebView and load the
                // same server again.
                Log.w("FACT", "the page's process is gone");
                // The dead WebView is removed and destroyed before a new one takes its place.
                root.removeView(web);
                web.destroy();
                web = new WebView(FactActivity.this);
                // Index 0 puts the new WebView below the splash, if the splash is still there.
                root.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                setupWeb();
                // With no engine yet, attach loads the page when one arrives. origin is unchanged,
                // so the same page is accepted again.
                if (engine != null) web.loadUrl(engine.address());
                // True tells the system the crash is handled, so the app process keeps running.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Only errors are logged. Returning true marks every message as handled.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w("FACT", "page: " + m.message()
                        + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
                }
                return true;
            }
        });
    }

    /** Only the server's own origin loads in the WebView; everything else
        is handed to other apps. */
    private boolean outside(Uri uri) {
        String url = uri.toString();
        if (!origin.isEmpty() && url.startsWith(origin)) return false;
        openOutside(url);
        return true;
    }

    private void openOutside(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The other app opens in its own task, not on top of this one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            toast("No app on this phone can open " + url);
        }
    }

    // ---- start the engine --------------------------------------------------

    private void startEngine() {
        // An engine can outlive the screen, since only a finishing activity stops it; a recreated
        // activity reuses it.
        Engine existing = Engine.current();
        if (existing != null) { attach(existing); return; }
        // Engine.start runs off the main thread. Success or failure is posted back to main.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Engine running = Engine.start(FactActivity.this, Parts.read(FactActivity.this));
                    main.post(new Runnable() { public void run() { attach(running); } });
                } catch (final Exception e) {
                    Log.e("FACT", "start", e);
                    main.post(new Runnable() {
                        // The error shows on the splash, which stays up and keeps absorbing
                        // touches.
                        public void run() { failed("FACT could not start:\n" + e.getMessage()); }
                    });
                }
            }
        }, "FACT start").start();
    }

    private void attach(Engine running) {
        // The posted attach can arrive after destruction; it is dropped then.
        if (isDestroyed()) return;
        engine = running;
        // Sends onLine and onEnded to this instance; onDestroy clears it.
        engine.setListener(this);
        Uri address = Uri.parse(running.address());
        // Only scheme and authority are kept, with a trailing slash; the path and query are
        // dropped.
        origin = address.getScheme() + "://" + address.getAuthority() + "/";
        if (!started) {
            started = true;
            // Loads once per engine. A later attach updates engine and origin without a reload.
            web.loadUrl(running.address());
        }
    }

    private void failed(String message) {
        if (splashText != null) {
            splashText.setTextColor(0xFFB91C1C);
            splashText.setText(message + "\n\nPlease close FACT and open it again.");
        }
    }

    // ---- engine lines in, replies out --------------------------------------

    @Override
    public void onLine(final String json) {
        // Engine lines may arrive on any thread, so each one is posted to main in arrival order.
        main.post(new Runnable() { public void run() { handle(json); } });
    }

    @Override
    public void onEnded(String reason) {
        // The engine is gone; while the screen is open, start a fresh one.
        main.post(new Runnable() {
            public void run() {
                // A screen that is leaving does not restart the engine. Otherwise both fields
                // reset, so attach loads the new engine's page.
                if (isFinishing() || isDestroyed()) return;
                started = false;
                engine = null;
                startEngine();
            }
        });
    }

    private void handle(String json) {
        // A line still queued when the screen is destroyed finds no WebView, and is dropped.
        if (isDestroyed()) return;
        JSONObject m;
        // A line that is not JSON is logged and dropped.
        try { m = new JSONObject(json); } catch (JSONException e) {
            Log.w("FACT", "line: " + json);
            return;
        }
        // A missing key gives "". Unknown types are ignored silently; unknown native commands are
        // logged.
        String type = m.optString("type");
        if ("emit".equals(type)) {
            // The engine sends page-script statements to run.
            web.evaluateJavascript(m.optString("js"), null);
        } else if ("native".equals(type)) {
            String cmd = m.optString("cmd");
            switch (cmd) {
                // A missing id reads as 0.
                case "pickFile": pickFile(m.optLong("id")); break;
                case "share": share(m.optString("path"), m.optString("mime"), m.optString("name")); break;
                case "copy": copy(m.optString("text")); break;
                case "open": openOutside(m.optString("url")); break;
                default: Log.w("FACT", "unknown request " + cmd);
            }
        }
    }

    private void reply(long id, boolean ok, String path, String error) {
        // Replies sent before attach or after onEnded are dropped. Also called from the file-copy
        // thread. Example output: {"type":"reply","id":7,"ok":true,"path":""}.
        if (engine == null) return;
        try {
            JSONObject r = new JSONObject();
            r.put("type", "reply");
            r.put("id", id);
            r.put("ok", ok);
            if (path != null) r.put("path", path);
            if (error != null) r.put("error", error);
            engine.send(r.toString());
        } catch (JSONException ignored) { }
    }

    private void pickFile(long id) {
        // Only one file window at a time: a new pick ends any open one as
        // cancelled.
        if (pickId >= 0) reply(pickId, true, "", null);
        // An empty path with ok=true is the protocol's "cancelled" reply.
        pickId = id;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            // The result arrives in onActivityResult under PICK_FILE.
            startActivityForResult(i, PICK_FILE);
        } catch (ActivityNotFoundException e) {
            // Cleared so no later result is matched to this failed request.
            pickId = -1;
            reply(id, false, null, "This phone has no file window.");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK_FILE) return;
        // Read and cleared first, so a result with no pending pick, or a second result, sends no
        // reply.
        final long id = pickId;
        pickId = -1;
        if (id < 0) return;
        if (res != RESULT_OK || data == null || data.getData() == null) {
            reply(id, true, "", null); // cancelled is not an error
            return;
        }
        final Uri uri = data.getData();
        new Thread(new Runnable() { // copy off the main thread
            public void run() {
                try {
                    // Copying can take a while for large files, so the reply is sent from this
                    // thread.
                    reply(id, true, copyIn(uri), null);
                } catch (Exception e) {
                    Log.w("FACT", "pick", e);
                    // A null exception message becomes the text "null".
                    reply(id, false, null, String.valueOf(e.getMessage()));
                }
            }
        }, "FACT file").start();
    }

    /** A picked file arrives as a content reference; the engine needs a real
        path. Copy it into the caches folder and hand the path back. */
    private String copyIn(Uri uri) throws Exception {
        // Used when the provider gives no display name.
        String name = "chosen file";
        Cursor c = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME },
            null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
            } finally {
                c.close();
            }
        }
        // The name becomes one file name inside dir; for example, "a/b.csv" becomes "a_b.csv".
        name = name.replace('/', '_').replace('\\', '_');
        // This lies under files/FACT, the folder FileShare serves.
        File dir = new File(new File(getFilesDir(), "FACT"), "Library/Caches/Chosen files");
        // The result is not checked; a failure shows up as the FileOutputStream exception.
        dir.mkdirs();
        File out = new File(dir, name);
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("The file could not be read.");
        try {
            // A file with the same name already there is overwritten.
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } finally {
                os.close();
            }
        } finally {
            in.close();
        }
        return out.getPath();
    }

    // ---- sharing, the clipboard --------------------------------------------

    private void share(String path, String mime, String name) {
        // The path comes from the engine and is checked again here.
        File file = new File(path);
        if (!file.isFile()) {
            toast("The file is not there any more.");
            return;
        }
        // Null when the file lies outside the FACT folder.
        Uri uri = FileShare.uriFor(this, file);
        if (uri == null) {
            toast("This file cannot be shared.");
            return;
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        // An empty or missing type falls back to a generic binary type.
        i.setType((mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, name);
        // The Uri also rides in ClipData so the read grant reaches the receiver.
        i.setClipData(ClipData.newRawUri(name, uri));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The chooser is titled with the file's name.
            startActivity(Intent.createChooser(i, name));
        } catch (ActivityNotFoundException e) {
            toast("No app on this phone can take this file.");
        }
    }

    private void copy(String text) {
        // A missing clipboard service skips the copy, but the toast still shows on older systems.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("FACT", text));
        // Android 13+ shows its own confirmation; older systems get the toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast("Copied");
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---- back, pause and resume --------------------------------------------

    /** Pages with their own back stack step back there first; otherwise the
        window goes to the background. */
    void back() {
        // While the splash shows or there is no WebView, the window goes to the background
        // directly.
        if (web == null || splash != null) { moveTaskToBack(true); return; }
        // The result arrives JSON-encoded. Only the string "true" keeps the window in front;
        // "false" or "null", when the function is missing, sends it back.
        web.evaluateJavascript("window.FACTAndroidBack?FACTAndroidBack():false",
            new ValueCallback<String>() {
                public void onReceiveValue(String value) {
                    if (!"true".equals(value)) moveTaskToBack(true);
                }
            });
    }

    @Override
    public void onBackPressed() { back(); }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the engine the window left the front. Nothing is sent before attach.
        if (engine != null) engine.send("{\"type\":\"background\"}");
        wifiSearch(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mirror of onPause: the engine hears foreground and the multicast lock is taken
        // again.
        if (engine != null) engine.send("{\"type\":\"foreground\"}");
        wifiSearch(true);
    }

    /** Wi-Fi Sync needs the multicast lock; it is held only while the window
        is at the front. */
    @SuppressWarnings("ConstantConditions")
    private void wifiSearch(boolean wanted) {
        try {
            if (multicast == null) {
                WifiManager wifi = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
                if (wifi == null) return;
                multicast = wifi.createMulticastLock("FACT Wi-Fi Sync");
                // Not reference-counted, so one release frees it however many times it was
                // acquired; the isHeld checks avoid needless calls.
                multicast.setReferenceCounted(false);
            }
            if (wanted && !multicast.isHeld()) multicast.acquire();
            if (!wanted && multicast.isHeld()) multicast.release();
        } catch (Exception e) {
            // Any failure is only logged; the screen works on without the lock.
            Log.w("FACT", "Wi-Fi: " + e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The page re-lays-out itself on media queries; nothing to redo here.
        super.onConfigurationChanged(config);
    }

    // ---- cleanup -----------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Passes back the token from onCreate.
        Back33.unregister(this, backCallback);
        // Clearing the listener stops lines and onEnded from reaching a dead activity. A destroy
        // that is not finishing, such as a recreate, leaves the engine for the next instance to
        // find through Engine.current.
        if (engine != null) engine.setListener(null);
        // Only a finishing activity stops the engine.
        if (isFinishing()) Engine.stop();
        Printer.release();
        // Nulling web makes back() send the window to the background if it is called afterwards.
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // ---- the page's minimum bridge ----------------------------------------

    public final class Bridge {
        // Runs on a WebView background thread; hop to main before touching
        // any View.
        @JavascriptInterface
        public void post(final String json) {
            // Parsing and printing both happen on main; bad JSON is logged and dropped.
            main.post(new Runnable() {
                public void run() {
                    try {
                        JSONObject m = new JSONObject(json);
                        String cmd = m.optString("cmd");
                        // "print" and "pdf" take the same path, with origin passed along. The
                        // title defaults to "FACT" and land to false; other commands are ignored.
                        if ("print".equals(cmd) || "pdf".equals(cmd)) {
                            Printer.print(FactActivity.this, origin,
                                m.optString("title", "FACT"),
                                m.optString("html"),
                                m.optBoolean("land"));
                        }
                    } catch (JSONException e) {
                        Log.w("FACT", "page: " + e);
                    }
                }
            });
        }
    }
}
