/*
 * Robolectric tests of MainActivity's launch layout, bar colours, keyboard margins, network
 * notices and consent prompt. start builds an activity and drains the main looper. root, margins
 * and dispatchInsets reach into the view tree by child index, WebView first and backdrop second,
 * and LaunchExample reuses these helpers. Preferences persist between activities within one test,
 * so the consent test clears them before its second start.
 */
package top.quanelia.lightnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ActivityController<MainActivity> start() {
        // setup runs the activity through create, start and resume until it is visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The views that MainActivity builds: the root, then its children the WebView and the backdrop. */
    static ViewGroup root(MainActivity activity) {
        // The first child of the content view is the FrameLayout given to setContentView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ViewGroup.MarginLayoutParams margins(MainActivity activity) {
        // The WebView's layout params, whose margins carry the bar and keyboard insets.
        return (ViewGroup.MarginLayoutParams) root(activity).getChildAt(0).getLayoutParams();
    }

    /**
     * Builds compat insets from three heights. The keyboard is marked visible only above zero, so
     * 0 means closed.
     */
    static void dispatchInsets(MainActivity activity, int statusBar, int navigationBar, int ime) {
        ViewCompat.dispatchApplyWindowInsets(root(activity), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, statusBar, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, navigationBar))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .setVisible(WindowInsetsCompat.Type.ime(), ime > 0)
                .build());
    }

    /**
     * Platform insets for animation progress frames, always with the keyboard marked visible, even
     * at small heights such as 20.
     */
    static WindowInsets platformInsets(int navigationBar, int ime) {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, navigationBar))
                .setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, ime))
                .setVisible(WindowInsets.Type.ime(), true)
                .build();
    }

    /**
     * Internet, validated and not metered are the capabilities for which the page is sent true.
     */
    static NetworkCapabilities validatedUnmetered() {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return capabilities;
    }

    /**
     * Checks the backdrop's colour resource and whether the status bar icons are set for a light
     * background.
     */
    private static void assertBars(MainActivity activity, int color, boolean lightBars) {
        View backdrop = root(activity).getChildAt(1);
        assertEquals(activity.getColor(color), ((ColorDrawable) backdrop.getBackground()).getColor());
        assertEquals(lightBars, WindowCompat.getInsetsController(activity.getWindow(), backdrop)
                .isAppearanceLightStatusBars());
    }

    @Test
    public void launchShowsThePageEdgeToEdgeWithBarInsetsAndDayColours() {
        // Consent is stored beforehand, so no dialog appears in this test.
        PrivacyConsentStore.accept(RuntimeEnvironment.getApplication());
        MainActivity activity = start().get();
        assertEquals("https://localhost/", shadowOf((WebView) root(activity).getChildAt(0)).getLastLoadedUrl());
        // The 60 px status bar sets the top margin and the backdrop height, and the 48 px
        // navigation bar sets the bottom margin.
        dispatchInsets(activity, 60, 48, 0);
        assertEquals(60, margins(activity).topMargin);
        assertEquals(48, margins(activity).bottomMargin);
        assertEquals(60, root(activity).getChildAt(1).getLayoutParams().height);
        assertBars(activity, R.color.system_bar_day, true);
    }

    @Test
    public void nightModeTakesTheNightColourAndLightIcons() {
        // The night qualifier is set before start so the activity picks up the night resources.
        RuntimeEnvironment.setQualifiers("+night");
        assertBars(start().get(), R.color.system_bar_night, false);
    }

    @Test
    public void keyboardWithoutAPageClientMovesTheBottomMarginFrameByFrame() {
        MainActivity activity = start().get();
        // An open 800 px keyboard makes the bottom margin 800, not 800 plus 48.
        dispatchInsets(activity, 60, 48, 800);
        assertEquals(800, margins(activity).bottomMargin);
        // A 200 ms keyboard hide animation, driven by hand through prepare, start, progress and
        // end.
        WindowInsetsAnimation hiding = new WindowInsetsAnimation(
                WindowInsets.Type.ime(), new LinearInterpolator(), 200);
        View root = root(activity);
        root.dispatchWindowInsetsAnimationPrepare(hiding);
        root.dispatchWindowInsetsAnimationStart(hiding,
                new WindowInsetsAnimation.Bounds(android.graphics.Insets.NONE, android.graphics.Insets.of(0, 0, 0, 800)));
        // Each progress frame sets the margin from the keyboard height, here 300.
        root.dispatchWindowInsetsAnimationProgress(platformInsets(48, 300), List.of(hiding));
        assertEquals(300, margins(activity).bottomMargin);
        // At 20 px the keyboard is below the 48 px bar, so the margin is 48: the larger of the two
        // heights.
        root.dispatchWindowInsetsAnimationProgress(platformInsets(48, 20), List.of(hiding));
        assertEquals(48, margins(activity).bottomMargin);
        root.dispatchWindowInsetsAnimationEnd(hiding);
    }

    @Test
    public void trustedPageHearsOfTheNetworkUntilTheActivityEnds() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        WebView web = (WebView) root(activity).getChildAt(0);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Takes the activity's registered network callback so the test can feed it changes
        // directly.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities unmetered = validatedUnmetered();

        callback.onCapabilitiesChanged(network, unmetered);
        shadowOf(Looper.getMainLooper()).idle();
        // The optional call ?.() does nothing on a page that has not defined the hook.
        assertEquals("window.__lightNoteAndroidPrewarmNetwork?.(true)", shadowOf(web).getLastEvaluatedJavascript());
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__lightNoteAndroidPrewarmNetwork?.(false)", shadowOf(web).getLastEvaluatedJavascript());

        // After navigating off WEB_ORIGIN the page is no longer told; the last script is still the
        // false sent before.
        web.loadUrl("https://example.com/");
        callback.onCapabilitiesChanged(network, unmetered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__lightNoteAndroidPrewarmNetwork?.(false)", shadowOf(web).getLastEvaluatedJavascript());

        // Destroying the activity must unregister its network callback.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void consentIsAskedThenRecordedOrTheAppCloses() throws Exception {
        MainActivity agreeing = start().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(agreeing.getString(R.string.privacy_consent_title), shadowOf(prompt).getTitle().toString());
        // Not cancelable, so back or an outside tap cannot skip the choice.
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrivacyConsentStore.isAccepted(agreeing));
        assertFalse(agreeing.isFinishing());
        // With consent recorded, describe gets past the PRIVACY stage; the test fails if it
        // throws.
        new NativePushInstallation(agreeing).describe("ada", "token", "app");

        // Clears the stored consent so the next start asks again; commit writes before that start.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_consent", 0).edit().clear().commit();
        MainActivity declining = start().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining finishes the activity and records nothing.
        assertTrue(declining.isFinishing());
        assertFalse(PrivacyConsentStore.isAccepted(declining));
    }
}
