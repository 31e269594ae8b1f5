/*
 * Shows a web page in a fullscreen dialog with a native top bar (back, reload, title, close), a
 * thin progress bar and a WebView underneath. A single set of static fields holds the current
 * overlay, so every public method works on whichever overlay create built last. open posts to the
 * UI thread, builds the views through create, loads the URL, shows the dialog, hides the system
 * bars and emits "opened". Events reach one Listener through send, page scripts call in through
 * Bridge, and Client hands non-web schemes to the OS. Dismissing the dialog runs reset and emits
 * "closed", after which the getters return null.
 */
package fun.pridavia.samwebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SamWebView {

    /**
     * Receives the events this class emits: "opened", "loaded", "message", "error" and "closed";
     * send turns a null data value into an empty string first.
     */
    public interface Listener {
        void onEvent(String event, String data);
    }

    // Marker appended to the embedded WebView's User-Agent string.
    private static String userAgentSuffix = " SAMGame/1";

    /**
     * Replaced by every open call, even one that only reloads an existing overlay; destroy does
     * not clear it, so it keeps receiving events until the next open.
     */
    private static Listener listener;
    /**
     * These four references are set together by create and nulled together by destroy.
     */
    private static Dialog dialog;
    private static WebView web;
    private static ProgressBar progress;
    private static TextView titleView;

    public static Dialog getDialog() {
        return dialog;
    }

    /** The dialog's host Activity, or null when no dialog exists. */
    private static Activity activityOf() {
        if (dialog == null) return null;
        Context ctx = dialog.getContext();
        // A Dialog built with a theme may hold a wrapper around the Activity, so base contexts are
        // unwrapped until an Activity turns up.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    public static ProgressBar getProgress() {
        return progress;
    }

    /**
     * Builds a transparent tappable text button of 22sp with a 52dp minimum width; the caller adds
     * it to the bar.
     */
    private static TextView barButton(Activity activity, String label, View.OnClickListener listener) {
        TextView btn = new TextView(activity);
        btn.setText(label);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(dp(activity, 52));
        btn.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        btn.setOnClickListener(listener);
        btn.setBackgroundColor(Color.TRANSPARENT);
        return btn;
    }

    public static TextView getTitleView() {
        return titleView;
    }

    /** Wipe all WebView cookies. */
    public static void clearCookies() {
        final Activity activity = activityOf();
        // Without an open dialog there is no Activity to reach the UI thread, so nothing is
        // cleared.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager cm = CookieManager.getInstance();
                // No callback is passed; flush then writes the emptied cookie store to disk.
                cm.removeAllCookies(null);
                cm.flush();
            }
        });
    }

    /** Close the overlay. */
    public static void close() {
        final Activity activity = activityOf();
        // With no dialog there is nothing to dismiss, so state is cleared directly and no "closed"
        // event is sent.
        if (activity == null) { destroy(); return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing fires the dismiss listener set in create, which resets and emits
                // "closed"; the reset branch covers a dialog already cleared before this runnable
                // ran.
                if (getDialog() != null) getDialog().dismiss();
                else SamWebView.reset();
            }
        });
    }

    /**
     * Must run on the UI thread; it builds views but neither loads a URL nor shows the dialog.
     */
    private static void create(Activity activity, String title) {
        // Drops the previous WebView and the static view references; any earlier dialog object is
        // not dismissed here.
        destroy(); // ensure a clean slate

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(20, 18, 28));

        // ---- Top bar (back / reload / title / close) ----
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(Color.rgb(38, 32, 52));

        TextView backBtn = barButton(activity, "←", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks back through page history first and closes the overlay only once no
                // earlier page remains.
                if (getWebView() != null && getWebView().canGoBack())
                    getWebView().goBack();
                else
                    SamWebView.close();
            }
        });
        top.addView(backBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView reloadBtn = barButton(activity, "↻", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getWebView() != null) getWebView().reload();
            }
        });
        top.addView(reloadBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = new TextView(activity);
        titleView.setTextColor(Color.rgb(230, 220, 200));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        // A null title shows as empty until the page supplies one through onReceivedTitle.
        titleView.setText(title == null ? "" : title);
        // Zero width with weight 1 makes the title take all space left between the buttons.
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        TextView closeBtn = barButton(activity, "✕", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SamWebView.close();
            }
        });
        top.addView(closeBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44)));

        // ---- Progress bar ----
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100 matches the 0 to 100 range WebChromeClient reports in onProgressChanged.
        progress.setMax(100);
        progress.setIndeterminate(false);
        root.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 3)));

        // ---- WebView ----
        web = new WebView(activity);
        web.setBackgroundColor(Color.WHITE);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The suffix is read only here, so setUserAgentSuffix affects overlays created after the
        // call.
        s.setUserAgentString(s.getUserAgentString() + userAgentSuffix);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // Pages reach Bridge as window.SamGame; destroy removes the interface by the same name, so
        // both strings must change together.
        web.addJavascriptInterface(new Bridge(), "SamGame");
        web.setWebViewClient(new Client(activity));
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (getProgress() != null) {
                    getProgress().setProgress(newProgress);
                    // INVISIBLE rather than GONE keeps the 3dp strip in the layout, so the WebView
                    // does not shift when loading finishes.
                    getProgress().setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                // Empty titles and titles starting with "http" are ignored, leaving the current
                // text in place.
                if (getTitleView() != null && !TextUtils.isEmpty(t) && !t.startsWith("http"))
                    getTitleView().setText(t);
            }

        });

        ViewGroup webHolder = new FrameLayout(activity);
        webHolder.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 lets the WebView fill everything below the 44dp bar and the
        // 3dp progress strip.
        root.addView(webHolder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent ev) {
                // Acts on key release only; returning true for the press too consumes both halves
                // of BACK, so the dialog's own cancel never runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                    if (getWebView() != null && getWebView().canGoBack()) getWebView().goBack();
                    else di.dismiss();
                    return true;
                }
                // Other keys return false and keep their default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Reset runs before the event so a listener reacting to "closed" sees isOpen()
                // false and can open a new overlay.
                SamWebView.reset();
                SamWebView.dispatchEvent("closed", "");
            }
        });
    }

    public static WebView getWebView() {
        return web;
    }

    private static void destroy() {
        // Cookies are flushed first so they persist even if tearing down the WebView throws.
        try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}

        if (web != null) {
            try {
                web.stopLoading();
                ViewGroup p = (ViewGroup) web.getParent();
                // The view is detached from its parent before destroy is called on it.
                if (p != null) p.removeView(web);
                web.removeJavascriptInterface("SamGame");
                web.destroy();
            } catch (Throwable ignored) {}
            // Cleared even when teardown threw, so no destroyed WebView stays reachable through
            // getWebView.
            web = null;
        }

        titleView = null;
        progress = null;
        // Only the reference is dropped; the dialog itself is not dismissed here.
        dialog = null;
    }

    private static int dp(Activity activity, float dp) {
        // Converts dp to pixels for the current density, truncating: 44dp at density 2.0 gives 88
        // pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }

    public static void createDialog(final Activity activity, final String title) {
        create(activity, title);
    }

    public static void evaluateJavascript(final String js) {
        final Activity activity = activityOf();
        // A null script is ignored, and so is every call while no dialog exists.
        if (activity == null || js == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The script's result is discarded because no callback is passed.
                if (getWebView() != null) getWebView().evaluateJavascript(js, null);
            }
        });
    }

    public static void reset() {
        destroy();
    }

    /** Hide the status/navigation bars of the given window. */
    public static void applyImmersive(Window w) {
        hideSystemBars(w); // immersive fullscreen (hide status + nav bars)
    }

    public static void dispatchEvent(String event, String data) {
        send(event, data);
    }

    private static void hideSystemBars(Window w) {
        if (w == null) return;
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly,
        // then they hide again.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        w.getDecorView().setSystemUiVisibility(flags);
    }

    public static boolean isOpen() {
        return dialog != null && dialog.isShowing();
    }

    /** Open the given URL fullscreen in a dialog with a native top bar. */
    public static void open(final Activity activity, final String startUrl, final String title,
                            final Listener li) {
        // A null activity or empty URL returns silently, with no event and no listener change.
        if (activity == null || TextUtils.isEmpty(startUrl)) return;
        listener = li;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An overlay already showing is reused: only the URL changes, the title stays
                    // and no "opened" event is sent.
                    if (getWebView() != null && getDialog() != null && getDialog().isShowing()) {
                        getWebView().loadUrl(startUrl);
                        return;
                    }
                    createDialog(activity, title);
                    // The URL is loaded before show, so loading starts while the dialog is still
                    // appearing.
                    getWebView().loadUrl(startUrl);
                    getDialog().show();
                    applyImmersive(getDialog().getWindow());
                    dispatchEvent("opened", startUrl);
                } catch (Throwable t) {
                    // Any failure is reported, state is cleared and "closed" follows, so the
                    // listener always sees the overlay end.
                    dispatchEvent("error", "open: " + t);
                    reset();
                    dispatchEvent("closed", "");
                }
            }
        });
    }

    private static void send(String event, String data) {
        if (listener == null) return;
        // Listener exceptions are swallowed so they cannot break WebView callbacks or the open
        // sequence.
        try { listener.onEvent(event, data == null ? "" : data); } catch (Throwable ignored) {}
    }

    /** JS → Android messages. */
    public static class Bridge {
        /**
         * Methods marked with JavascriptInterface run on a WebView background thread, so
         * postMessage calls the listener off the UI thread.
         */
        @JavascriptInterface
        public void postMessage(String json) {
            SamWebView.dispatchEvent("message", json);
        }

        @JavascriptInterface
        public void close() {
            // Safe to call from that background thread because close posts its work to the UI
            // thread.
            SamWebView.close();
        }
    }

    /** Routes external URLs (non-http) to the OS instead of loading them in-app. */
    public static class Client extends WebViewClient {
        private final Activity activity;

        public Client(Activity activity) { this.activity = activity; }

        /**
         * Returns true when the WebView must not load the URL itself and false when it should.
         */
        private boolean handle(String url) {
            if (url == null) return false;
            Uri uri = Uri.parse(url);
            // A URL without a scheme gets an empty scheme and falls through to the ACTION_VIEW
            // branch.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

            if (scheme.equals("http") || scheme.equals("https")
                    || scheme.equals("about") || scheme.equals("data")) {
                return false; // load these inside the WebView
            }
            if (scheme.equals("samgame")) {
                // The whole URL, scheme included, is passed as the message data.
                SamWebView.dispatchEvent("message", url);
                return true;
            }
            try {
                // Any other scheme (app deep links, mailto:, intent: URLs, ...) is
                // handed to the OS; a failure is reported as an error event.
                Intent it;
                if (scheme.equals("intent")) {
                    // The page's intent: URL is parsed, then limited to browsable handlers with
                    // any explicit component or selector removed.
                    it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Only allow browsable targets; never an explicit component or selector from the page.
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    it.setComponent(null);
                    it.setSelector(null);
                } else {
                    it = new Intent(Intent.ACTION_VIEW, uri);
                }
                // Needed because the Activity starts a handler that belongs in its own task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            } catch (Throwable e) {
                // Reports failures such as no handling app or an unparsable intent URL, naming
                // only the scheme.
                SamWebView.dispatchEvent("error", "no app for " + scheme);
            }
            return true; // never load the OS-scheme URL in the WebView
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Both overrides share handle, covering the request-based callback and the older
            // string-based one.
            return handle(req.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handle(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (SamWebView.getProgress() != null) SamWebView.getProgress().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (SamWebView.getProgress() != null) SamWebView.getProgress().setVisibility(View.INVISIBLE);
            // Hides the progress bar and emits "loaded" with the finished page's URL.
            SamWebView.dispatchEvent("loaded", url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only main-frame failures are reported, as "code description"; failed subresources
            // such as images are ignored.
            if (req.isForMainFrame())
                SamWebView.dispatchEvent("error", err.getErrorCode() + " " + err.getDescription());
        }
    }

    public static void setUserAgentSuffix(String suffix) {
        // A null suffix becomes empty, leaving the default User-Agent unchanged for later
        // overlays.
        userAgentSuffix = suffix == null ? "" : suffix;
    }
}
