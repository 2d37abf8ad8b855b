/*
 * Watches the default network and tells the loaded page, through a JavaScript hook, whether that
 * network has internet, is validated and is unmetered. Callback events and the constructor's
 * fallback all go through publish. publish posts to the view's thread, drops repeats and skips
 * pages whose URL fails the origin check. close stops further deliveries and unregisters the
 * callback.
 */
package top.quanelia.lightnote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

/**
 * Tells a trusted page whether the default network is a validated, unmetered
 * internet connection.
 */
final class PrewarmNetworkSupport {
    private final WebView view;
    private final ConnectivityManager manager;
    /**
     * Only a capabilities change can report true; gaining or losing a network always reports false
     * until capabilities arrive.
     */
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    publish(false);
                }

                @Override
                public void onLost(Network network) {
                    publish(false);
                }

                @Override
                public void onCapabilitiesChanged(
                        Network network,
                        NetworkCapabilities capabilities
                ) {
                    publish(eligible(capabilities));
                }
            };
    /**
     * Last value sent to the page, or null before the first; it is read and written only inside
     * runnables posted to the view.
     */
    private Boolean last;
    private boolean registered;
    /**
     * close can run on another thread than the posted runnables, so volatile makes its write
     * visible to them.
     */
    private volatile boolean closed;

    PrewarmNetworkSupport(Context context, WebView view) {
        this.view = view;
        manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null) {
            try {
                manager.registerDefaultNetworkCallback(callback);
                registered = true;
                return;
            } catch (RuntimeException ignored) {
            }
        }
        // Without a manager, or when registration throws, the page gets a single false and no
        // updates follow.
        publish(false);
    }

    private static boolean eligible(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    private void publish(boolean value) {
        view.post(() -> {
            // A skipped value is not recorded in last, so the same value is sent again once a
            // later publish passes these checks.
            if (closed || !WebViewSupport.isTrustedWebOrigin(view.getUrl())) return;
            // For example, true followed by true sends only the first; true, false, true sends all
            // three.
            if (last != null && last == value) return;
            last = value;
            view.evaluateJavascript(
                    "window.__lightNoteAndroidPrewarmNetwork?.(" + value + ")",
                    null
            );
        });
    }

    void close() {
        // Set first so runnables already posted see it and drop their update; a second call only
        // sets it again.
        closed = true;
        if (registered) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
            registered = false;
        }
    }
}
