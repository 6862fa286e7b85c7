package pk.aldania.fact;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/* Prints a FACT report: renders the report HTML in an offscreen WebView, then
   hands it to the system print dialog. The template is given a window.webkit
   bridge before it loads, so the messages it posts land in the Ready handler,
   which opens the dialog on printReady. The content is laid out on a fixed
   8.5×11in page (816×1056 CSS px) and printed on US Letter with no margins.
   `keep` holds the current WebView; the next print, or release as the screen
   is destroyed, destroys it. */
final class Printer {
    private Printer() {}
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static, so only one print is tracked at a time; the strong reference keeps the offscreen
     * WebView, and the activity it was built with, alive until the next print or release.
     */
    private static WebView keep;

    /** Drops the last print's WebView, so a destroyed activity is not held. */
    static void release() {
        if (keep != null) {
            keep.destroy();
            keep = null;
        }
    }

    /** Bridge target: the template's window.webkit.messageHandlers.fact calls
        land here. A message containing printReady posts the print to the main
        thread. */
    public static final class Ready {
        private final Runnable go;
        Ready(Runnable go) {
            this.go = go;
        }

        @JavascriptInterface
        public void post(String message) {
            if (message != null && message.contains("printReady")) {
                MAIN.post(go);
            }
        }
    }

    /** Renders the report HTML offscreen and opens the system print dialog.
        The bridge interface name is FACTPrint — it must match the injected script. */
    static void print(final Activity activity, String baseUrl,
                      final String jobName, String html, final boolean landscape) {
        /* Drop the WebView of a previous print. */
        release();
        final WebView webView = new WebView(activity);
        keep = webView;
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // Stops the system font-size setting from rescaling the fixed page layout.
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        /* The measure box is a plain 8.5×11in page at 96 CSS px per inch,
           swapped for landscape. */
        final int w = landscape ? 1056 : 816;
        final int h = landscape ? 816 : 1056;
        // The WebView is never attached to a window, so it has no size unless it is measured and
        // laid out by hand.
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        webView.layout(0, 0, w, h);

        // The printReady message and the load fallback both post go; this flag lets only the first
        // one print. It is a one-element array so the inner class can change it.
        final boolean[] done = new boolean[] { false };
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                // A late message or fallback after the activity has gone does nothing.
                if (done[0] || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                done[0] = true;
                try {
                    PrintManager pm =
                            (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
                    PrintAttributes.MediaSize media = landscape
                            ? PrintAttributes.MediaSize.NA_LETTER.asLandscape()
                            : PrintAttributes.MediaSize.NA_LETTER.asPortrait();
                    /* No margins: the report takes the whole sheet. */
                    PrintAttributes attrs = new PrintAttributes.Builder()
                            .setMediaSize(media)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build();
                    pm.print(jobName, adapter, attrs);
                } catch (Exception e) {
                    Log.w("FACT", "print", e);
                }
            }
        };

        webView.addJavascriptInterface(new Ready(go), "FACTPrint");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                /* Fallback: print 2.5 s after the page has loaded if printReady
                   has not fired by then. */
                MAIN.postDelayed(go, 2500L);
            }
        });
        /* The template calls window.webkit.messageHandlers.fact.postMessage(…),
           so give it that shape, funnelled into the Ready bridge. Interface
           methods run off the main thread, so Ready posts to the main looper. */
        String js = "<script>window.webkit={messageHandlers:{fact:{postMessage:function(s)"
                + "{FACTPrint.post(s);}}}};</script>";
        final String page;
        int head = html.indexOf("<head>");
        if (head >= 0) {
            // 6 is the length of "<head>", so the script goes right after the opening tag, ahead
            // of the template's own scripts. Only an exact lowercase "<head>" matches; anything
            // else takes the prepend path.
            page = html.substring(0, head + 6) + js + html.substring(head + 6);
        } else {
            page = js + html;
        }
        webView.loadDataWithBaseURL(baseUrl, page, "text/html", "utf-8", null);
    }
}
