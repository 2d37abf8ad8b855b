/*
 * The launcher activity: the LightNote web app in a WebView drawn edge to edge, with the status bar
 * backdrop over its top. A start without privacy consent asks for it first. The page of the
 * trusted web origin is told about the network and reaches the app through one web message
 * listener: JSON with a type, for the chat keyboard channel and for the push installation, whose
 * calls run off the UI thread and answer to the same reply proxy with the request's type.
 */
package top.quanelia.lightnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.huawei.hms.aaid.HmsInstanceId;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a root FrameLayout holding the WebView with a zero-height status bar backdrop above it,
 * hands both to WindowInsetsSupport, then loads the origin's root page and starts network
 * prewarming. Page messages reach onPageMessage. Chat keyboard messages go straight to the inset
 * animation. Each push request is queued on the single pushWork thread, turned into a JSON answer
 * by pushAnswer and push, and posted back on the UI thread. onDestroy closes the network
 * prewarming and shuts the executor before destroying the WebView.
 */
public class MainActivity extends Activity {
    /**
     * Where Push Kit's docs place the app id in the manifest, as "appid=" and the id.
     */
    private static final String PUSH_APP_ID = "com.huawei.hms.client.appid";
    /**
     * A single thread, so push requests run one at a time in the order they arrive; the tests wait
     * for it by submitting an empty task.
     */
    final ExecutorService pushWork = Executors.newSingleThreadExecutor();
    /**
     * A field the tests call directly to post page messages without a real page.
     */
    final WebViewCompat.WebMessageListener pageListener = this::onPageMessage;
    private WebView webView;
    private WindowInsetsSupport.ImeInsetsAnimation imeAnimation;
    private PrewarmNetworkSupport prewarmNetwork;
    private NativePushInstallation pushInstallation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts at zero height; the inset handling gives it the status bar height, which the
        // tests check as 60 px for a 60 px bar.
        View statusBarBackground = new View(this);
        root.addView(statusBarBackground, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        setContentView(root);
        // The returned animation is what the chat keyboard messages configure, so it must exist
        // before the listener below is added.
        imeAnimation = WindowInsetsSupport.apply(this, root, webView, statusBarBackground);
        pushInstallation = new NativePushInstallation(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without listener support the page gets no bridge, so no keyboard or push messages reach
        // the app.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Only frames of WEB_ORIGIN get the lightNoteAndroid object, so messages from other
            // origins never reach pageListener.
            WebViewCompat.addWebMessageListener(webView, "lightNoteAndroid",
                    Collections.singleton(WebViewSupport.WEB_ORIGIN), pageListener);
        }
        webView.loadUrl(WebViewSupport.WEB_ORIGIN + "/");
        prewarmNetwork = new PrewarmNetworkSupport(this, webView);
        // The page loads either way. The dialog closes only by a button, and declining finishes
        // the activity without recording anything.
        if (!PrivacyConsentStore.isAccepted(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacy_consent_title)
                    .setMessage(R.string.privacy_consent_summary)
                    .setCancelable(false)
                    .setPositiveButton(R.string.agree_and_continue,
                            (dialog, which) -> PrivacyConsentStore.accept(this))
                    .setNegativeButton(R.string.decline_and_exit, (dialog, which) -> finish())
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network callback; a test checks that none is left after destroy.
        prewarmNetwork.close();
        // Already queued push work may still finish, but the executor takes no new tasks.
        pushWork.shutdown();
        webView.destroy();
        super.onDestroy();
    }

    private void onPageMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                               boolean isMainFrame, JavaScriptReplyProxy reply) {
        // Binary messages are ignored; the page must send JSON text.
        if (message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
        }
        JSONObject request;
        try {
            // Malformed JSON is dropped, and the page gets no reply at all.
            request = new JSONObject(message.getData());
        } catch (JSONException error) {
            return;
        }
        // A missing type gives the empty string, which matches no branch and is ignored.
        String type = request.optString("type");
        if (type.equals("chat.ime.attach")) {
            // The attach message's reply proxy becomes the channel for keyboard updates; frames
            // and trace are false when absent.
            imeAnimation.setChatClient(reply, request.optBoolean("frames"), request.optBoolean("trace"));
        } else if (type.equals("chat.ime.detach")) {
            imeAnimation.setChatClient(null, false, false);
        } else if (type.startsWith("push.")) {
            // The whole request, including any token call, runs on the push thread. Only
            // postMessage is brought back to the UI thread.
            pushWork.execute(() -> {
                String answer = pushAnswer(type, request);
                runOnUiThread(() -> reply.postMessage(answer));
            });
        }
    }

    private String pushAnswer(String type, JSONObject request) {
        try {
            // A success is {type, result}; for example, push.read with nothing stored answers with
            // result null.
            return new JSONObject().put("type", type).put("result", push(type, request)).toString();
        } catch (Exception error) {
            Map<String, Object> failure = new HashMap<>();
            failure.put("type", type);
            // String.valueOf keeps the error key even when the message is null, as the text null.
            failure.put("error", String.valueOf(error.getMessage()));
            // Describe failures also name their stage, such as PRIVACY for missing consent; other
            // errors carry only type and error.
            if (error instanceof NativePushDiagnostics.Failure) {
                failure.put("stage", ((NativePushDiagnostics.Failure) error).stage.name());
            }
            return new JSONObject(failure).toString();
        }
    }

    private Object push(String type, JSONObject request) throws Exception {
        // Both are read for every type: userId is empty and binding null when absent.
        String userId = request.optString("userId");
        JSONObject binding = request.optJSONObject("binding");
        switch (type) {
            case "push.describe":
                // Read on each describe, so a manifest without the entry gives an empty id and no
                // token request.
                String pushAppId = pushAppId();
                // The push service is not asked for a token before the user has agreed.
                String token = PrivacyConsentStore.isAccepted(this) && !pushAppId.isEmpty()
                        ? HmsInstanceId.getInstance(this).getToken(pushAppId, "HCM") : "";
                // describe rejects missing consent, an empty app id or an empty token, as the
                // installation tests show.
                return pushInstallation.describe(userId, token, pushAppId);
            case "push.save":
                // A missing revision reads as 0. save returns false for a revision or installation
                // id other than the current ones.
                return pushInstallation.save(userId, binding,
                        request.optString("installationId"), request.optLong("revision"));
            case "push.read":
                JSONObject stored = pushInstallation.read(userId);
                // JSONObject.NULL rather than null, so put keeps the result key and the page sees
                // null.
                return stored == null ? JSONObject.NULL : stored;
            case "push.remove":
                pushInstallation.remove(userId, binding);
                return JSONObject.NULL;
            case "push.advance":
                pushInstallation.advance(userId);
                return JSONObject.NULL;
            default:
                // Becomes an error answer with message PUSH_REQUEST_UNKNOWN and no stage.
                throw new IOException("PUSH_REQUEST_UNKNOWN");
        }
    }

    private String pushAppId() throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed for metaData to be filled; without the flag it is null and the
        // id empty.
        Bundle meta = getPackageManager()
                .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        String value = meta == null ? null : meta.getString(PUSH_APP_ID);
        // Strips one leading appid= prefix, so appid=12345 gives 12345, and a value without the
        // prefix is kept as is.
        return value == null ? "" : value.replaceFirst("^appid=", "");
    }
}
