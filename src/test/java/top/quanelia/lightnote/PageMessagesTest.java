/*
 * Exercises the activity's page message listener by posting JSON requests as if they came from the
 * web origin, and collects the JSON replies in an in-memory reply proxy. Chat keyboard messages
 * are answered on the calling thread, so their replies can be read right after sending. Push
 * requests are answered after work on the activity's push executor, so ask waits for that work and
 * then drains the main looper before reading the last reply. Keyboard tests shorten the display
 * height to shorten the visible frame that the activity measures.
 */
package top.quanelia.lightnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.quanelia.lightnote.MainActivityTest.dispatchInsets;
import static top.quanelia.lightnote.MainActivityTest.margins;
import static top.quanelia.lightnote.MainActivityTest.root;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity's web message listener as the WebView would for a page of the web origin. */
@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest {
    /**
     * Fixed binding sent in save and remove requests; the read result is compared with it after
     * both pass through JSONObject.
     */
    private static final String BINDING = "{\"id\":\"0f8fad5b-d9cb-469f-a165-70867728950e\","
            + "\"generation\":\"7c9e6679-7425-40de-944b-e07fc1f90ae7\",\"userId\":\"ada\"}";
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty reply
     * list.
     */
    private final Page page = new Page();

    /**
     * Records each text reply as parsed JSON; a reply that isn't JSON, or any binary reply, fails
     * the test at once.
     */
    private static final class Page extends JavaScriptReplyProxy {
        final List<JSONObject> received = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (JSONException error) {
                // Carries the raw text so the failure shows what the page would have received.
                throw new AssertionError(message, error);
            }
        }

        @Override
        public void postMessage(byte[] message) {
            throw new AssertionError("binary message");
        }

        /**
         * Throws IndexOutOfBoundsException when nothing has been posted yet, which also fails the
         * test.
         */
        JSONObject last() {
            return received.get(received.size() - 1);
        }
    }

    /**
     * Consent is stored before the activity starts, so the activity finds it already given at
     * startup.
     */
    private static MainActivity consentedStart() {
        PrivacyConsentStore.accept(RuntimeEnvironment.getApplication());
        return MainActivityTest.start().get();
    }

    /**
     * Passes a null source view, the web origin as source, true for the main frame and the
     * recording proxy as reply target.
     */
    private void send(MainActivity activity, String message) {
        activity.pageListener.onPostMessage(null, new WebMessageCompat(message),
                Uri.parse(WebViewSupport.WEB_ORIGIN), true, page);
    }

    /** Sends a push request and waits for its answer, which comes off the UI thread. */
    private JSONObject ask(MainActivity activity, String message) throws Exception {
        send(activity, message);
        // Waits for an empty task, which finishes after the request's own work if the executor
        // runs tasks one at a time; the reply is then posted to the main looper, which idle runs.
        activity.pushWork.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return page.last();
    }

    /** Robolectric's visible frame is the display: the keyboard shortens it, as on a device. */
    private static void visibleFrameEndsAbove(MainActivity activity, int keyboard) {
        // A keyboard of 300 leaves a visible frame 300 pixels shorter than the root view.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root(activity).getHeight() - keyboard);
    }

    private static ColorDrawable traceMarker(View backdrop) {
        // Reads the overlay's private drawable list by reflection; an empty overlay gives null,
        // otherwise the first drawable is taken as a ColorDrawable.
        List<?> drawables = ReflectionHelpers.getField(
                ReflectionHelpers.getField(backdrop.getOverlay(), "mOverlayViewGroup"), "mDrawables");
        return drawables.isEmpty() ? null : (ColorDrawable) drawables.get(0);
    }

    private static int adjustMode(MainActivity activity) {
        // Keeps only the adjust bits, so state flags in softInputMode don't affect the
        // comparisons.
        return activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    }

    @Test
    public void chatClientFollowsTheKeyboardInsteadOfTheWindow() throws Exception {
        MainActivity activity = consentedStart();
        ViewGroup root = root(activity);
        View backdrop = root.getChildAt(1);
        // The expected rest bottom of 252 below is 300 less the 48 margin that stays while the
        // chat client is attached.
        dispatchInsets(activity, 60, 48, 300);
        visibleFrameEndsAbove(activity, 300);

        // Attaching switches the window to adjust nothing, replies at once with a rest phase and
        // shows a gray trace marker on the backdrop.
        send(activity, "{\"type\":\"chat.ime.attach\",\"frames\":true,\"trace\":true}");
        JSONObject rest = page.last();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjustMode(activity));
        assertEquals(48, margins(activity).bottomMargin);
        assertEquals("rest", rest.getString("phase"));
        assertEquals(252, rest.getInt("bottom"));
        assertEquals(Color.GRAY, traceMarker(backdrop).getColor());

        // An IME animation of 200 milliseconds; the start bounds below run from no inset to a
        // bottom of 300.
        WindowInsetsAnimation hiding = new WindowInsetsAnimation(WindowInsets.Type.ime(), new LinearInterpolator(), 200);
        root.dispatchWindowInsetsAnimationPrepare(hiding);
        assertEquals("prepare", page.last().getString("phase"));
        root.dispatchWindowInsetsAnimationStart(hiding,
                new WindowInsetsAnimation.Bounds(android.graphics.Insets.NONE, android.graphics.Insets.of(0, 0, 0, 300)));
        JSONObject start = page.last();
        assertEquals("start", start.getString("phase"));
        assertEquals(0, start.getInt("bottom"));
        // The start reply carries a heights array; the test pins its eleventh entry at 102.
        assertEquals(102, start.getJSONArray("heights").getInt(10));

        // Shrinking the keyboard to 120 and firing a global layout yields a window-sourced sample
        // of 72, which is 120 less 48, and turns the marker green.
        visibleFrameEndsAbove(activity, 120);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        JSONObject sample = page.last();
        assertEquals("sample", sample.getString("phase"));
        assertEquals("window", sample.getString("source"));
        assertEquals(72, sample.getInt("bottom"));
        assertEquals(Color.rgb(0, 188, 134), traceMarker(backdrop).getColor());

        // Detaching restores adjust resize, returns the bottom margin to 300 and clears the
        // marker.
        send(activity, "{\"type\":\"chat.ime.detach\"}");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjustMode(activity));
        assertEquals(300, margins(activity).bottomMargin);
        assertNull(traceMarker(backdrop));
    }

    @Test
    public void pageGetsTheInstallationDescriptionOnlyAfterConsent() throws Exception {
        // Without consent, describe answers with its type, an error code and the PRIVACY stage
        // instead of a result.
        MainActivity activity = MainActivityTest.start().get();
        JSONObject refused = ask(activity, "{\"type\":\"push.describe\",\"userId\":\"ada\"}");
        assertEquals("push.describe", refused.getString("type"));
        assertEquals("PUSH_CONSENT_REQUIRED", refused.getString("error"));
        assertEquals("PRIVACY", refused.getString("stage"));

        // After consent, two user ids share one installation id but get different keys, and the
        // first description is revision 1.
        PrivacyConsentStore.accept(activity);
        JSONObject ada = ask(activity, "{\"type\":\"push.describe\",\"userId\":\"ada\"}").getJSONObject("result");
        JSONObject bob = ask(activity, "{\"type\":\"push.describe\",\"userId\":\"bob\"}").getJSONObject("result");
        assertEquals(1, ada.getLong("revision"));
        assertEquals("100000001", ada.getString("pushAppId"));
        assertEquals(ada.getString("id"), bob.getString("id"));
        assertNotEquals(ada.getString("key"), bob.getString("key"));
    }

    @Test
    public void pageSavesReadsAndRemovesItsBinding() throws Exception {
        MainActivity activity = consentedStart();
        JSONObject description = ask(activity, "{\"type\":\"push.describe\",\"userId\":\"ada\"}").getJSONObject("result");
        String saving = "{\"type\":\"push.save\",\"userId\":\"ada\",\"binding\":" + BINDING
                + ",\"installationId\":\"" + description.getString("id") + "\",\"revision\":";
        // A save naming revision 2 is refused while the current revision is 1; the matching
        // revision 1 is accepted.
        assertFalse(ask(activity, saving + "2}").getBoolean("result"));
        assertTrue(ask(activity, saving + "1}").getBoolean("result"));
        assertEquals(new JSONObject(BINDING).toString(),
                ask(activity, "{\"type\":\"push.read\",\"userId\":\"ada\"}").getJSONObject("result").toString());
        // Removing with the same binding makes the next read return a null result.
        ask(activity, "{\"type\":\"push.remove\",\"userId\":\"ada\",\"binding\":" + BINDING + "}");
        assertTrue(ask(activity, "{\"type\":\"push.read\",\"userId\":\"ada\"}").isNull("result"));
    }

    @Test
    public void advanceMakesTheNextDescriptionANewRevision() throws Exception {
        MainActivity activity = consentedStart();
        String describe = "{\"type\":\"push.describe\",\"userId\":\"ada\"}";
        assertEquals(1, ask(activity, describe).getJSONObject("result").getLong("revision"));
        // After advance, the next description reports revision 3, not 2.
        assertEquals("push.advance", ask(activity, "{\"type\":\"push.advance\",\"userId\":\"ada\"}").getString("type"));
        assertEquals(3, ask(activity, describe).getJSONObject("result").getLong("revision"));
    }
}
