package pk.aldania.fact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** FACT's jobs, with the stand-in engine, as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class FactActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<FactActivity>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<FactActivity> screen : screens) Start.finish(screen);
        Engine.stop();
    }

    private FactActivity open() {
        return screen(Start.ENGINE).get();
    }

    private ActivityController<FactActivity> screen(File nativeLibraryDir) {
        ActivityController<FactActivity> screen = Start.open(nativeLibraryDir);
        screens.add(screen);
        return screen;
    }

    /** Asks the stand-in engine for a page or a line, as the engine's page would. */
    private static String get(Activity a, String path) throws Exception {
        try (InputStream in = new URL(Start.loaded(a) + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String q(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The last line that the engine read from the app, once it holds the text. */
    private static String engineGot(Activity a, String text) {
        String mark = "Last line</dt><dd>";
        String[] last = {""};
        boolean got = Start.idleUntil(() -> {
            try {
                String page = get(a, "");
                last[0] = page.substring(page.indexOf(mark) + mark.length(), page.lastIndexOf("</dd>"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return last[0].contains(text);
        });
        assertTrue(last[0], got);
        return last[0];
    }

    private static Intent started(Activity a) {
        Intent[] next = {null};
        Start.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void pageFinished(Activity a) {
        shadowOf(Start.web(a)).getWebViewClient().onPageFinished(Start.web(a), Start.loaded(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{ WebResourceRequest.class },
            (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
    }

    private File fact(String name, String text) throws Exception {
        File file = new File(new File(app.getFilesDir(), "FACT"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // ---- 1, 2: start --------------------------------------------------------

    @Test
    public void startLoadsTheEnginePageAndFadesTheSplash() throws Exception {
        FactActivity a = open();
        assertTrue(Start.loaded(a), Start.loaded(a).startsWith("http://127.0.0.1:"));
        assertEquals("FACT  ·  Formula Analysis & Calculation Tool", Start.splash(a).getText().toString());
        String page = get(a, "");
        assertTrue(page, page.contains("<dd>phone</dd>"));
        assertTrue(page, page.contains("<dd>" + Engine.deviceName(a) + "</dd>"));
        assertTrue(page, page.contains("<dd>" + Parts.read(a) + "</dd>"));
        assertTrue(page, page.contains("<dd>" + new File(a.getFilesDir(), "FACT") + "</dd>"));
        assertTrue(page, page.contains("<dd>" + TimeZone.getDefault().getID() + "</dd>"));

        pageFinished(a);
        assertNull(Start.find(a.getWindow().getDecorView(), ProgressBar.class));

        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(),
            root.getPaddingRight(), root.getPaddingBottom()));
    }

    @Test
    public void startFailuresShowInRedOnTheSplash() throws Exception {
        assertTrue(failure(null).startsWith("FACT could not start:\nFACT's program is missing: "));
        assertTrue(failure("echo '{\"type\":\"fatal\",\"text\":\"No room left\"}'; exit 1").contains("\nNo room left\n"));
        assertTrue(failure("echo starting").contains("\nFACT's program ended at its start\n"));
    }

    /** The splash's text when the engine is the given shell script, or missing for null. */
    private String failure(String script) throws Exception {
        File dir = Files.createTempDirectory("engine").toFile();
        if (script != null) {
            File engine = new File(dir, "libfactengine.so");
            Files.write(engine.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
            engine.setExecutable(true);
        }
        ActivityController<FactActivity> screen = screen(dir);
        TextView text = Start.splash(screen.get());
        assertEquals(0xFFB91C1C, text.getCurrentTextColor());
        assertNull(Start.loaded(screen.get()));
        return text.getText().toString();
    }

    // ---- 3 to 8: engine lines and the page's bridge -------------------------

    @Test
    public void emitRunsPageScript() throws Exception {
        ActivityController<FactActivity> screen = screen(Start.ENGINE);
        FactActivity a = screen.get();
        get(a, "emit?js=" + q("document.title='x'"));
        assertTrue(Start.idleUntil(() -> "document.title='x'".equals(shadowOf(Start.web(a)).getLastEvaluatedJavascript())));
        // A line still queued as the screen closes is dropped.
        a.onLine("{\"type\":\"emit\",\"js\":\"1\"}");
        Start.finish(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickFileCopiesThePickedDocument() throws Exception {
        FactActivity a = open();
        get(a, "native?cmd=pickFile");
        Intent pick = pick(a);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri doc = FileShare.uriFor(a, fact("In/sales.csv", "a,b"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        JSONObject reply = new JSONObject(engineGot(a, "reply"));
        File copy = new File(a.getFilesDir(), "FACT/Library/Caches/Chosen files/sales.csv");
        assertEquals(1, reply.getLong("id"));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals(copy.getPath(), reply.getString("path"));
        assertEquals("a,b", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pickFileCancelledReplacedOrWithNoWindow() throws Exception {
        FactActivity a = open();
        get(a, "native?cmd=pickFile");
        shadowOf(a).receiveResult(pick(a), Activity.RESULT_CANCELED, null);
        JSONObject cancelled = new JSONObject(engineGot(a, "\"id\":1"));
        assertTrue(cancelled.getBoolean("ok"));
        assertEquals("", cancelled.getString("path"));

        get(a, "native?cmd=pickFile");
        pick(a);
        get(a, "native?cmd=pickFile");
        JSONObject replaced = new JSONObject(engineGot(a, "\"id\":2"));
        assertEquals("", replaced.getString("path"));

        shadowOf(app).checkActivities(true);
        get(a, "native?cmd=pickFile");
        JSONObject none = new JSONObject(engineGot(a, "\"id\":4"));
        assertFalse(none.getBoolean("ok"));
        assertEquals("This phone has no file window.", none.getString("error"));
    }

    private static Intent pick(Activity a) {
        ShadowActivity.IntentForResult[] next = {null};
        Start.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return next[0].intent;
    }

    @Test
    public void shareSendsAContentReferenceWithAReadGrant() throws Exception {
        FactActivity a = open();
        File report = fact("report.pdf", "%PDF");
        get(a, "native?cmd=share&path=" + q(report.getPath()) + "&mime=application/pdf&name=report.pdf");
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://pk.aldania.fact.files/f/report.pdf"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        get(a, "native?cmd=share&path=" + q(report.getPath() + ".gone"));
        assertTrue(Start.idleUntil(() -> "The file is not there any more.".equals(ShadowToast.getTextOfLatestToast())));
        File outside = new File(a.getFilesDir(), "outside.txt");
        Files.write(outside.toPath(), new byte[1]);
        get(a, "native?cmd=share&path=" + q(outside.getPath()));
        assertTrue(Start.idleUntil(() -> "This file cannot be shared.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void copyPutsTextOnTheClipboard() throws Exception {
        FactActivity a = open();
        get(a, "native?cmd=copy&text=hello");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(Start.idleUntil(() -> clipboard.hasPrimaryClip()
            && "hello".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText())));
    }

    @Test
    public void linksOutsideTheOriginGoToOtherApps() throws Exception {
        FactActivity a = open();
        get(a, "native?cmd=open&url=" + q("https://example.com/a"));
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        WebView web = Start.web(a);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(Start.loaded(a) + "sheet")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/b")));
        assertEquals("https://example.com/b", shadowOf(a).getNextStartedActivity().getDataString());

        shadowOf(app).checkActivities(true);
        get(a, "native?cmd=open&url=" + q("mailto:x@example.com"));
        assertTrue(Start.idleUntil(() ->
            "No app on this phone can open mailto:x@example.com".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    @Config(shadows = PrintDialog.class)
    public void printLaysOutTheReportAndOpensThePrintDialog() throws Exception {
        FactActivity a = open();
        List<Object[]> jobs = PrintDialog.jobs;
        WebView page = print(a, "{\"cmd\":\"print\",\"title\":\"Report\",\"land\":true,"
            + "\"html\":\"<html><head><title>r</title></head><body>r</body></html>\"}");
        assertEquals(1056, page.getMeasuredWidth());
        assertEquals(816, page.getMeasuredHeight());
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals(Start.loaded(a), load.baseUrl);
        assertTrue(load.data, load.data.startsWith("<html><head><script>window.webkit="));
        assertTrue(load.data, load.data.endsWith("</script><title>r</title></head><body>r</body></html>"));
        assertTrue(jobs.isEmpty());

        ((Printer.Ready) shadowOf(page).getJavascriptInterface("FACTPrint")).post("{\"printReady\":1}");
        assertTrue(Start.idleUntil(() -> !jobs.isEmpty()));
        assertEquals("Report", jobs.get(0)[0]);
        PrintAttributes attrs = (PrintAttributes) jobs.get(0)[2];
        assertEquals(PrintAttributes.MediaSize.NA_LETTER.asLandscape(), attrs.getMediaSize());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, attrs.getMinMargins());
    }

    @Test
    @Config(shadows = PrintDialog.class)
    public void printWithoutPrintReadyWaitsForTheLoadThenPrintsOnce() throws Exception {
        FactActivity a = open();
        List<Object[]> jobs = PrintDialog.jobs;
        WebView page = print(a, "{\"cmd\":\"pdf\",\"title\":\"Sheet\",\"html\":\"<p>s</p>\"}");
        assertEquals(816, page.getMeasuredWidth());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.endsWith("</script><p>s</p>"));

        shadowOf(page).getWebViewClient().onPageFinished(page, Start.loaded(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertTrue(jobs.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, jobs.size());
        assertEquals(PrintAttributes.MediaSize.NA_LETTER.asPortrait(), ((PrintAttributes) jobs.get(0)[2]).getMediaSize());
        ((Printer.Ready) shadowOf(page).getJavascriptInterface("FACTPrint")).post("printReady");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, jobs.size());
    }

    /** The system's print dialog, which records each job: Robolectric has no print service. */
    @Implements(PrintManager.class)
    public static final class PrintDialog {
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Object[]{ name, adapter, attributes });
            return null;
        }
    }

    /** Posts the page's print call to the bridge; gives the offscreen WebView that Printer laid
        the report out in. */
    private static WebView print(FactActivity a, String json) throws Exception {
        PrintDialog.jobs.clear();
        ((FactActivity.Bridge) shadowOf(Start.web(a)).getJavascriptInterface("FACTAndroid")).post(json);
        shadowOf(Looper.getMainLooper()).idle();
        Field keep = Printer.class.getDeclaredField("keep");
        keep.setAccessible(true);
        return (WebView) keep.get(null);
    }

    // ---- 9 to 11: back, leaving, staying up ---------------------------------

    @Test
    public void backAsksThePageFirstAndMovesBackWhileTheSplashIsUp() throws Exception {
        FactActivity a = open();
        pageFinished(a);
        a.onBackPressed();
        assertEquals("window.FACTAndroidBack?FACTAndroidBack():false", shadowOf(Start.web(a)).getLastEvaluatedJavascript());
        shadowOf(Start.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(Start.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(a).isTaskMovedToBack());

        FactActivity second = open(); // the running engine is reused; its splash is still up
        second.onBackPressed();
        assertTrue(shadowOf(second).isTaskMovedToBack());
        assertNull(shadowOf(Start.web(second)).getLastEvaluatedJavascript());
    }

    @Test
    public void pauseAndResumeTellTheEngineAndHoldTheMulticastLockInFront() throws Exception {
        ActivityController<FactActivity> screen = screen(Start.ENGINE);
        FactActivity a = screen.get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        screen.pause();
        assertEquals("{\"type\":\"background\"}", engineGot(a, "background"));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        screen.resume();
        assertEquals("{\"type\":\"foreground\"}", engineGot(a, "foreground"));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void engineAndPageAreRestartedAndAFinishingScreenStopsTheEngine() throws Exception {
        ActivityController<FactActivity> screen = screen(Start.ENGINE);
        FactActivity a = screen.get();
        String first = Start.loaded(a);
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        assertTrue(Start.idleUntil(() -> Engine.current() != null && !first.equals(Start.loaded(a))));
        assertEquals(Engine.current().address(), Start.loaded(a));

        WebView gone = Start.web(a);
        assertTrue(shadowOf(gone).getWebViewClient().onRenderProcessGone(gone, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(gone, Start.web(a));
        assertEquals(Engine.current().address(), Start.loaded(a));

        Start.finish(screen);
        assertNull(Engine.current());
        assertTrue(Start.idleUntil(() -> ProcessHandle.current().descendants().count() == 0));
    }

    // ---- 13: an old WebView -------------------------------------------------

    @Test
    public void anOldWebViewAsksForAnUpdate() throws Exception {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "99.0.4844.88";
        ShadowWebView.setCurrentWebViewPackage(webview);
        FactActivity a = open();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please update Android System WebView", shadowOf(dialog).getTitle().toString());
        assertEquals("LATER", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.google.android.webview", shadowOf(a).getNextStartedActivity().getDataString());
    }

    // ---- the lines that handle skips ----------------------------------------

    @Test
    public void handleLogsLinesThatAreNotJsonAndUnknownCommands() throws Exception {
        FactActivity a = open();
        a.onLine("{not json");
        get(a, "native?cmd=dance");
        assertTrue(Start.idleUntil(() -> ShadowLog.getLogsForTag("FACT").stream()
            .anyMatch(l -> "unknown request dance".equals(l.msg))));
        assertTrue(ShadowLog.getLogsForTag("FACT").stream().anyMatch(l -> "line: {not json".equals(l.msg)));
        assertNull(shadowOf(Start.web(a)).getLastEvaluatedJavascript());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
