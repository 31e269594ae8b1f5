/*
 * Tests the static SamWebView overlay under Robolectric. Each test opens it from a bare Activity,
 * then drives the WebView shadow, its clients, the JavaScript bridge and the top-bar buttons
 * directly. It checks the events gathered by a listener as "event data" strings. Because the
 * overlay is static state shared across tests, tearDown resets it and restores the default
 * user-agent suffix. Most calls are followed by a main-looper idle, since the overlay's effects
 * show up only after that posted work runs.
 */
package fun.pridavia.samwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SamWebViewTest {

    private Activity game;
    /**
     * Each entry joins event and data with a space, so an event with empty data reads with a
     * trailing space, as in "closed ".
     */
    private final List<String> events = new ArrayList<>();
    private final SamWebView.Listener collect = new SamWebView.Listener() {
        @Override
        public void onEvent(String event, String data) {
            events.add(event + " " + data);
        }
    };

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * reset and the suffix restore keep one test's overlay and suffix out of the next;
     * openShowsThePage… expects " SAMGame/1", which userAgentSuffixAppliesToTheNextOverlay
     * changes.
     */
    @After
    public void tearDown() {
        SamWebView.reset();
        SamWebView.setUserAgentSuffix(" SAMGame/1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The idle has to come before getWebView, since the overlay is only built once the posted open
     * work has run.
     */
    private WebView open(String url) {
        SamWebView.open(game, url, "Game", collect);
        idle();
        return SamWebView.getWebView();
    }

    private static ShadowWebView page() {
        return shadowOf(SamWebView.getWebView());
    }

    /** The top bar's children: ←, ↻, title, ✕. */
    private static View barButton(int index) {
        return ((ViewGroup) SamWebView.getTitleView().getParent()).getChildAt(index);
    }

    /**
     * Sends the key through the dialog itself, so the dialog's own back handling decides the
     * result and not the Activity's.
     */
    private static boolean pressBack(int action) {
        return SamWebView.getDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Only the URL and main-frame flag vary; a non-main-frame request lets a test show that
     * subresource failures are treated differently.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Calls the installed client directly; true means the overlay took the URL itself, false
     * leaves the WebView to load it.
     */
    private static boolean follow(String url) {
        WebView web = SamWebView.getWebView();
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    @Test
    public void openShowsThePageAndReusesAnOpenOverlay() {
        // A null Activity and an empty URL are both ignored, with no event sent and nothing shown.
        SamWebView.open(null, "https://a.test/", "Game", collect);
        SamWebView.open(game, "", "Game", collect);
        idle();
        assertTrue(events.isEmpty());
        assertFalse(SamWebView.isOpen());

        WebView web = open("https://a.test/");
        assertEquals(Collections.singletonList("opened https://a.test/"), events);
        assertTrue(SamWebView.isOpen());
        assertEquals("https://a.test/", page().getLastLoadedUrl());
        assertEquals("Game", SamWebView.getTitleView().getText().toString());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" SAMGame/1"));
        // Only these three bits are masked in, so other system-UI flags may also be set without
        // failing the check.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        int flags = SamWebView.getDialog().getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(immersive, flags & immersive);

        final List<String> second = new ArrayList<>();
        // A second open while one is showing reuses the same WebView and loads the new URL. It
        // keeps the first title "Game" but takes the new listener. So the later "closed " event
        // reaches second, and events still holds only the first "opened".
        SamWebView.open(game, "https://b.test/", "Other", new SamWebView.Listener() {
            @Override
            public void onEvent(String event, String data) {
                second.add(event + " " + data);
            }
        });
        idle();
        assertSame(web, SamWebView.getWebView());
        assertEquals("https://b.test/", page().getLastLoadedUrl());
        assertEquals("Game", SamWebView.getTitleView().getText().toString());
        SamWebView.close();
        idle();
        assertEquals(Collections.singletonList("closed "), second);
        assertEquals(1, events.size());
    }

    @Test
    public void closeEndsTheOverlayFromTheGameTheBarAndThePage() {
        // Closing with nothing open sends no event.
        SamWebView.close();
        idle();
        assertTrue(events.isEmpty());

        WebView web = open("https://a.test/");
        SamWebView.close();
        idle();
        assertEquals(2, events.size());
        assertEquals("closed ", events.get(1));
        assertFalse(SamWebView.isOpen());
        assertNull(SamWebView.getWebView());
        // Closing destroys the WebView and clears the reference, so a later open builds a fresh
        // one.
        assertTrue(shadowOf(web).wasDestroyCalled());

        open("https://a.test/");
        // Index 3 is the ✕ button.
        barButton(3).performClick();
        idle();
        assertFalse(SamWebView.isOpen());

        open("https://a.test/");
        ((SamWebView.Bridge) page().getJavascriptInterface("SamGame")).close();
        idle();
        assertFalse(SamWebView.isOpen());
        assertEquals("closed ", events.get(events.size() - 1));

        // Every callback throws, yet the test expects open and close to still complete.
        SamWebView.open(game, "https://a.test/", "Game", new SamWebView.Listener() {
            @Override
            public void onEvent(String event, String data) {
                throw new IllegalStateException(event);
            }
        });
        idle();
        assertTrue(SamWebView.isOpen());
        SamWebView.close();
        idle();
        assertFalse(SamWebView.isOpen());
    }

    @Test
    public void backGoesThroughHistoryThenClosesAndReloadReloads() {
        open("https://a.test/");
        // Two history entries let the back button go back once; after that there is nothing
        // earlier, so the second click closes the overlay.
        page().pushEntryToHistory("https://a.test/");
        page().pushEntryToHistory("https://a.test/next");
        barButton(0).performClick();
        assertEquals(1, page().getGoBackInvocations());
        barButton(0).performClick();
        idle();
        assertFalse(SamWebView.isOpen());

        open("https://a.test/");
        page().pushEntryToHistory("https://a.test/");
        page().pushEntryToHistory("https://a.test/next");
        // ACTION_DOWN is consumed but does nothing; going back or closing happens only on
        // ACTION_UP, as the invocation counts show.
        assertTrue(pressBack(KeyEvent.ACTION_DOWN));
        assertEquals(0, page().getGoBackInvocations());
        assertTrue(pressBack(KeyEvent.ACTION_UP));
        assertEquals(1, page().getGoBackInvocations());
        assertTrue(pressBack(KeyEvent.ACTION_DOWN));
        assertTrue(SamWebView.isOpen());
        assertTrue(pressBack(KeyEvent.ACTION_UP));
        idle();
        assertFalse(SamWebView.isOpen());

        open("https://a.test/");
        barButton(1).performClick();
        assertEquals(1, page().getReloadInvocations());
    }

    @Test
    public void pageMessagesAndSamgameLinksReachTheGame() {
        open("https://a.test/");
        events.clear();
        ((SamWebView.Bridge) page().getJavascriptInterface("SamGame")).postMessage("{\"score\":3}");
        assertTrue(follow("samgame:level/2?x=1"));
        assertEquals(2, events.size());
        assertEquals("message {\"score\":3}", events.get(0));
        assertEquals("message samgame:level/2?x=1", events.get(1));
    }

    @Test
    public void otherSchemesGoToTheSystem() {
        open("https://a.test/");
        // Web and inline schemes stay in the WebView (false), so it loads them itself.
        for (String url : new String[] {"http://a.test/", "https://a.test/", "about:blank", "data:text/html,hi"}) {
            assertFalse(url, follow(url));
        }
        // Any other scheme becomes an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK and the
        // original URL as data, and is reported as handled.
        for (String url : new String[] {"mailto:me@a.test", "market://details?id=x"}) {
            assertTrue(follow(url));
            Intent it = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(url, it.getDataString());
            assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // An intent: URI is parsed into an Intent, but the test expects the explicit component and
        // selector to be removed and CATEGORY_BROWSABLE added before it starts.
        assertTrue(follow("intent://scan/#Intent;scheme=zxing;component=x.y/.Z;SEL;action=A;end"));
        Intent it = shadowOf(game).getNextStartedActivity();
        assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(it.getComponent());
        assertNull(it.getSelector());

        events.clear();
        // With checkActivities on, starting an activity nobody handles fails. The link still
        // counts as handled, and the failure becomes "error no app for" plus the scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow("mailto:me@a.test"));
        assertEquals(Collections.singletonList("error no app for mailto"), events);
    }

    @Test
    public void loadFeedbackShowsProgressTitleAndErrors() {
        WebView web = open("https://a.test/");
        events.clear();
        WebViewClient client = page().getWebViewClient();

        // The bar shows at 40 and hides at 100. Page start and finish also show and hide it, and
        // onPageFinished sends the "loaded" event checked below.
        page().getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, SamWebView.getProgress().getProgress());
        assertEquals(View.VISIBLE, SamWebView.getProgress().getVisibility());
        page().getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, SamWebView.getProgress().getVisibility());
        client.onPageStarted(web, "https://a.test/", null);
        assertEquals(View.VISIBLE, SamWebView.getProgress().getVisibility());
        client.onPageFinished(web, "https://a.test/");
        assertEquals(View.INVISIBLE, SamWebView.getProgress().getVisibility());

        page().getWebChromeClient().onReceivedTitle(web, "Level 1");
        // A title equal to the page URL is ignored, so the bar keeps "Level 1".
        page().getWebChromeClient().onReceivedTitle(web, "https://a.test/");
        assertEquals("Level 1", SamWebView.getTitleView().getText().toString());

        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The subresource error sends nothing; only the main-frame failure is reported, as "error"
        // plus code and description.
        client.onReceivedError(web, request("https://a.test/img.png", false), error);
        client.onReceivedError(web, request("https://a.test/", true), error);
        assertEquals(2, events.size());
        assertEquals("loaded https://a.test/", events.get(0));
        assertEquals("error -2 net::ERR_NAME_NOT_RESOLVED", events.get(1));
    }

    @Test
    public void evaluateJavascriptRunsOnlyInAnOpenOverlay() {
        // Before any open the script is dropped, and a null script is ignored once open, so
        // nothing is evaluated until a real script reaches an open page.
        SamWebView.evaluateJavascript("game.start()");
        idle();
        open("https://a.test/");
        assertNull(page().getLastEvaluatedJavascript());
        SamWebView.evaluateJavascript(null);
        idle();
        assertNull(page().getLastEvaluatedJavascript());
        SamWebView.evaluateJavascript("game.score(3)");
        idle();
        assertEquals("game.score(3)", page().getLastEvaluatedJavascript());
    }

    @Test
    public void clearCookiesRemovesStoredCookies() {
        CookieManager cookies = CookieManager.getInstance();
        open("https://a.test/");
        cookies.setCookie("https://a.test/", "session=1");
        // The removal is posted, so the cookie is gone only after the idle.
        SamWebView.clearCookies();
        idle();
        assertNull(cookies.getCookie("https://a.test/"));
    }

    @Test
    public void userAgentSuffixAppliesToTheNextOverlay() {
        open("https://a.test/");
        // Changing the suffix leaves the open WebView's user agent as it was; the new suffix
        // applies only when the next overlay is built.
        SamWebView.setUserAgentSuffix(" Shop/2");
        assertTrue(SamWebView.getWebView().getSettings().getUserAgentString().endsWith(" SAMGame/1"));
        SamWebView.close();
        idle();
        assertTrue(open("https://a.test/").getSettings().getUserAgentString().endsWith(" Shop/2"));

        SamWebView.reset();
        // After reset, a null suffix leaves the user agent exactly equal to a plain WebView's
        // default.
        SamWebView.setUserAgentSuffix(null);
        String plain = new WebView(game).getSettings().getUserAgentString();
        assertEquals(plain, open("https://a.test/").getSettings().getUserAgentString());
    }
}
