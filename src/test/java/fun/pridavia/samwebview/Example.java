/*
 * Opens one overlay page from a bare Robolectric Activity, lets the posted main-looper work run,
 * then closes it and drains the looper again so any closing event is printed before the test
 * returns.
 */
package fun.pridavia.samwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does a game's part: its Activity opens a page in the overlay, then closes it, and each event
 * the Listener gets is printed as "event data". Robolectric stands in for the device, the WebView
 * engine and the game. Run: mvn -q test -Dtest=Example -Durl=https://example.com/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String url = System.getProperty("url", "https://example.com/");

        SamWebView.open(game, url, "Example", new SamWebView.Listener() {
            @Override
            public void onEvent(String event, String data) {
                System.out.println(event + " " + data);
            }
        });
        // The overlay's effects appear only after this idle runs the posted work, which is why the
        // suite's own tests also check it only after such an idle.
        shadowOf(Looper.getMainLooper()).idle();

        SamWebView.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
