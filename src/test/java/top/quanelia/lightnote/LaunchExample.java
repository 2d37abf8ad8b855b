/*
 * Drives one launch step by step and prints each result instead of asserting. It finds the
 * activity from the launch intent, accepts consent and reads the loaded URL. It then applies bar
 * insets and an open keyboard, fires a validated unmetered network and posts a push.describe
 * request. It borrows the view lookups and inset builders of MainActivityTest, so both depend on
 * the root's child order of WebView first and backdrop second.
 */
package top.quanelia.lightnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The start, with Robolectric as the Android host: launches the app as the launcher would, answers
 * the consent prompt, hands the window its bar and keyboard insets, and prints what the app did.
 * Not part of the plain test run; README.md says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher entry instead of naming the class; with no such entry,
        // launch is null and the run throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs pending main-looper work so the printed state has settled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("launched: " + activity.getClass().getSimpleName());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("asked: " + shadowOf(prompt).getTitle() + " -> "
                + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Accepting here lets the later push.describe go past the consent check and request a
        // token.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("consent recorded: " + PrivacyConsentStore.isAccepted(activity));

        ViewGroup root = MainActivityTest.root((MainActivity) activity);
        WebView web = (WebView) root.getChildAt(0);
        View backdrop = root.getChildAt(1);
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
        // A 63 px status bar and 42 px navigation bar with no keyboard; the backdrop should come
        // out 63 px high.
        MainActivityTest.dispatchInsets((MainActivity) activity, 63, 42, 0);
        System.out.printf("backdrop: #%08X, %d px high%n",
                ((ColorDrawable) backdrop.getBackground()).getColor(), backdrop.getLayoutParams().height);
        System.out.println("content margins with bars: " + margins((MainActivity) activity));
        // The same bars with a 700 px keyboard, which should make the bottom margin the keyboard
        // height instead of the bar's.
        MainActivityTest.dispatchInsets((MainActivity) activity, 63, 42, 700);
        System.out.println("content margins with the keyboard open: " + margins((MainActivity) activity));
        System.out.printf("soft input mode: 0x%x%n", activity.getWindow().getAttributes().softInputMode);

        // Assumes the first registered network callback is the activity's.
        ConnectivityManager.NetworkCallback network = shadowOf(activity.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        network.onCapabilitiesChanged(ShadowNetwork.newInstance(1), MainActivityTest.validatedUnmetered());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page was sent: " + shadowOf(web).getLastEvaluatedJavascript());

        ((MainActivity) activity).pageListener.onPostMessage(web,
                new WebMessageCompat("{\"type\":\"push.describe\",\"userId\":\"ada\"}"),
                Uri.parse(WebViewSupport.WEB_ORIGIN), true, new JavaScriptReplyProxy() {
                    @Override
                    public void postMessage(String message) {
                        // Prints the answer once it is posted on the UI thread.
                        System.out.println("page was answered: " + message);
                    }

                    @Override
                    public void postMessage(byte[] message) {
                    }
                });
        ((MainActivity) activity).pushWork.submit(() -> { }).get();
        // The empty task submitted above returns only after the describe request has run; idling
        // then delivers the answer posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String margins(MainActivity activity) {
        // The WebView's margins, where the bar and keyboard insets land.
        ViewGroup.MarginLayoutParams params = MainActivityTest.margins(activity);
        return "top " + params.topMargin + ", bottom " + params.bottomMargin;
    }
}
