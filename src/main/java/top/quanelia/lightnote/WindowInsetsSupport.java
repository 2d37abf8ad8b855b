/*
 * Makes the activity draw behind the system bars and turns window insets into margins on a content
 * view plus a height on a status bar backdrop view. apply configures the window, sends every inset
 * pass to an ImeInsetsAnimation and strips the IME inset before children see it, then themes the
 * bars on a later frame. Without a chat client, the callback moves the content margins with the
 * keyboard. Once a JavaScript reply proxy is attached, the window stops resizing for the keyboard
 * and JSON "chat.ime" messages (prepare, start, move, sample, rest) report the keyboard height to
 * the page. State flows from the listener's targetInsets and from the framework's onPrepare,
 * onStart, onProgress and onEnd calls.
 */
package top.quanelia.lightnote;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;

import java.util.Arrays;
import java.util.List;

final class WindowInsetsSupport {
    private WindowInsetsSupport() {
    }

    /**
     * Returns the callback so the caller can later attach a chat client through setChatClient; on
     * API levels below 30 no animation callback is registered, so margins change only when the
     * listener fires.
     */
    static ImeInsetsAnimation apply(Activity activity, View root, View content, View statusBarBackground) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // With decor fitting disabled, the IME inset reaches the listener; setChatClient later
        // swaps this adjust mode while keeping the other input mode bits.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        ImeInsetsAnimation imeAnimation = new ImeInsetsAnimation(window, root, content, statusBarBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompat.setWindowInsetsAnimationCallback(root, imeAnimation);
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            imeAnimation.applyInsets(insets);
            return withoutHandledIme(insets);
        });
        // Deferred through the view's message queue, so the theme and the first inset request run
        // after the current setup has returned.
        root.post(() -> {
            applySystemBarTheme(activity, root, statusBarBackground, isNightMode(activity));
            ViewCompat.requestApplyInsets(root);
        });
        return imeAnimation;
    }

    // The IME inset is consumed here, so children see it as hidden and empty.
    private static WindowInsetsCompat withoutHandledIme(WindowInsetsCompat insets) {
        int type = WindowInsetsCompat.Type.ime();
        // Rebuilds only when the IME is visible or still reports a nonzero inset; otherwise the
        // same object is returned.
        if (insets.isVisible(type) || !Insets.NONE.equals(insets.getInsets(type))) {
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(type, Insets.NONE)
                    .setVisible(type, false)
                    .build();
        }
        return insets;
    }

    /**
     * The bottom margin is the larger of the bar inset and the IME inset, not their sum, because
     * the IME inset is measured from the window bottom and already spans the navigation bar: bars
     * 48 and IME 800 give 800, and a closed IME gives 48.
     */
    private static void applyContentInsets(View content, View statusBarBackground, WindowInsetsCompat insets, boolean includeIme) {
        Insets barInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        int imeBottom = includeIme ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
        updateMargins(content, barInsets.left, barInsets.top, barInsets.right, Math.max(barInsets.bottom, imeBottom));
        updateStatusBarHeight(statusBarBackground, barInsets.top);
    }

    /**
     * Reads this context's configuration, which reflects any night mode the app has applied.
     */
    static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reads the system-wide configuration, independent of any app-level override.
     */
    static boolean isSystemNightMode() {
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Light bar appearance means dark icons, so it is turned on only in day mode.
     */
    static void applySystemBarTheme(Activity activity, View root, View statusBarBackground, boolean nightMode) {
        statusBarBackground.setBackgroundColor(activity.getColor(nightMode ? R.color.system_bar_night : R.color.system_bar_day));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), root);
        controller.setAppearanceLightStatusBars(!nightMode);
        controller.setAppearanceLightNavigationBars(!nightMode);
    }

    /**
     * Views without margin params are left untouched, and unchanged margins are skipped, because
     * setLayoutParams requests a new layout on every inset pass.
     */
    private static void updateMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams rawParams = view.getLayoutParams();
        if (!(rawParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rawParams;
        if (params.leftMargin == left
                && params.topMargin == top
                && params.rightMargin == right
                && params.bottomMargin == bottom) {
            return;
        }
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * Assumes the view already has layout params; the height tracks the top bar inset.
     */
    private static void updateStatusBarHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height == height) {
            return;
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Continue-on-subtree dispatch lets child views keep receiving their own animation callbacks.
     */
    static final class ImeInsetsAnimation extends WindowInsetsAnimationCompat.Callback {
        private final Window window;
        private final View root;
        private final View content;
        private final View statusBarBackground;
        /**
         * The IME animation currently being followed; null when the keyboard is idle.
         */
        private WindowInsetsAnimationCompat running;
        /**
         * Latest insets from the listener, used for bar heights and as the animation's end state.
         */
        private WindowInsetsCompat targetInsets;
        private JavaScriptReplyProxy chat;
        /**
         * Keyboard height above the bottom bars in pixels, as last computed.
         */
        private int currentBottom;
        /**
         * Raw IME bottom, including the bars, captured when the animation began.
         */
        private int startRawBottom;
        private int rawImeBottom;
        /**
         * Last rest height sent to the page; -1 forces the next rest message to go out.
         */
        private int lastRest = -1;
        /**
         * Milliseconds already scaled by the animator duration scale.
         */
        private long lastDuration;
        private float animationScale;
        /**
         * True once a start message with a sampled curve has been sent for the running animation.
         */
        private boolean usingSystemCurve;
        private boolean samples;
        private boolean traceLit;
        private int traceOpenInset;
        private ColorDrawable traceMarker;
        private long lastSampleTime;
        private final Rect displayFrame = new Rect();
        private final ChatImeVisibleFrame visibleFrame = new ChatImeVisibleFrame();
        private final ViewTreeObserver.OnGlobalLayoutListener frameListener =
                this::onVisibleFrameChanged;

        ImeInsetsAnimation(Window window, View root, View content, View statusBarBackground) {
            super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
            this.window = window;
            this.root = root;
            this.content = content;
            this.statusBarBackground = statusBarBackground;
        }

        /**
         * Does nothing below API 30 or when the client and both flags are unchanged. The old
         * layout listener and trace marker are removed before any new ones are added, so a
         * repeated call never registers twice.
         */
        void setChatClient(JavaScriptReplyProxy client, boolean listenToFrames, boolean traceEdges) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
            if (this.chat == client && samples == listenToFrames && (traceMarker != null) == traceEdges) return;
            if (samples) root.getViewTreeObserver().removeOnGlobalLayoutListener(frameListener);
            if (traceMarker != null) statusBarBackground.getOverlay().remove(traceMarker);
            traceMarker = client != null && traceEdges ? new ColorDrawable() : null;
            traceOpenInset = 0;
            if (traceMarker != null) {
                statusBarBackground.getOverlay().add(traceMarker);
                markTrace(false);
            }
            this.chat = client;
            samples = client != null && listenToFrames;
            // All per-client state is reset, so the first rest message after attaching is never
            // suppressed as a duplicate.
            usingSystemCurve = false;
            lastDuration = 0;
            lastRest = -1;
            visibleFrame.closed(0, 0, 0);
            if (client != null) {
                // The scale defaults to 1 when unset; a short animation time of 200 ms at scale
                // 0.5 gives a starting duration of 100.
                animationScale = Settings.Global.getFloat(
                        root.getContext().getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1
                );
                lastDuration = Math.round(root.getResources()
                        .getInteger(android.R.integer.config_shortAnimTime) * animationScale);
                if (samples) {
                    root.getViewTreeObserver().addOnGlobalLayoutListener(frameListener);
                    rememberVisibleFrame();
                }
            }
            // With a client the window is not resized for the keyboard; only the adjust bits are
            // replaced, and the other soft input bits survive the mask.
            int inputMode = client == null
                    ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            window.setSoftInputMode(inputMode | (window.getAttributes().softInputMode
                    & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST));
            // Reapplies margins at once so that attaching a client drops the IME from the bottom
            // margin, and detaching one adds it back.
            if (targetInsets != null) {
                applyContentInsets(content, statusBarBackground, targetInsets, client == null);
            }
            // Sends the current height so the page starts in sync.
            if (client != null) sendPosition(currentBottom, false);
            ViewCompat.requestApplyInsets(root);
        }

        /**
         * While an animation runs without a client, onProgress drives the margins, so they are
         * applied here only when idle. With a client the IME is excluded, so the bar margins may
         * be applied at any time.
         */
        private void applyInsets(WindowInsetsCompat insets) {
            targetInsets = insets;
            if (chat != null || running == null) {
                applyContentInsets(content, statusBarBackground, insets, chat == null);
            }
            if (running == null) {
                rawImeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                currentBottom = keyboardOverlap(insets);
                if (chat == null) return;
                // The inset is still nonzero but the IME is no longer visible, so it is hiding
                // before any animation starts; a zero sample is sent instead of a rest.
                if (samples && currentBottom > 0 && !insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    sendSample(0, "target");
                    return;
                }
                if (samples && (lastRest != currentBottom || !visibleFrame.calibrated())) {
                    rememberVisibleFrame();
                }
                sendPosition(currentBottom, false);
                return;
            }
            // During an animation these insets give its end state, so the page is sent a curve
            // toward that state.
            startChatCurve(targetImeBottom(insets));
        }

        /**
         * Reports 0 for a hidden IME even when a leftover inset remains.
         */
        private int targetImeBottom(WindowInsetsCompat insets) {
            return insets.isVisible(WindowInsetsCompat.Type.ime())
                    ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    : 0;
        }

        /**
         * Calibrates visibleFrame from the window size and the visible frame's bottom edge. An
         * open keyboard needs targetInsets for the bar height; when none have arrived yet, nothing
         * is recorded.
         */
        private void rememberVisibleFrame() {
            root.getWindowVisibleDisplayFrame(displayFrame);
            if (currentBottom == 0) {
                visibleFrame.closed(root.getWidth(), root.getHeight(), displayFrame.bottom);
            } else if (targetInsets != null) {
                int bars = targetInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()).bottom;
                visibleFrame.opened(root.getWidth(), root.getHeight(), displayFrame.bottom,
                        currentBottom, bars + 1);
            }
        }

        /**
         * Runs on every global layout and skips when sampling is off, the keyboard is closed, or
         * animations are disabled by a zero scale.
         */
        private void onVisibleFrameChanged() {
            if (!samples || currentBottom == 0 || animationScale <= 0F) return;
            if (!visibleFrame.calibrated()) {
                if (running == null) rememberVisibleFrame();
                return;
            }
            // While an animation runs, frame samples are limited to one per 64 ms.
            if (running != null && lastSampleTime != 0
                    && SystemClock.uptimeMillis() - lastSampleTime < 64) return;
            root.getWindowVisibleDisplayFrame(displayFrame);
            int bottom = visibleFrame.changedInset(
                    root.getWidth(), root.getHeight(), displayFrame.bottom
            );
            if (bottom < 0) return;
            sendSample(bottom, "window");
            // When idle and the frame matches currentBottom, lastRest is cleared so the rest
            // message is sent again even if it repeats.
            if (running != null || bottom != currentBottom) return;
            lastRest = -1;
            sendPosition(currentBottom, false);
        }

        private void sendSample(int bottom, String source) {
            // Every caller passes a fixed literal as source, so the JSON is built by plain
            // concatenation.
            if (traceOpenInset > bottom) markTrace(true);
            chat.postMessage("{\"type\":\"chat.ime\",\"phase\":\"sample\",\"bottom\":" + bottom
                    + ",\"source\":\"" + source + "\",\"at\":" + System.currentTimeMillis()
                    + ",\"duration\":" + lastDuration + "}");
        }

        /**
         * Subtracts the bottom bar inset and clamps at zero: IME 900 with bars 48 gives 852, and
         * IME 0 gives 0.
         */
        private int keyboardOverlap(WindowInsetsCompat insets) {
            int bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()).bottom;
            return Math.max(0, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom - bars);
        }

        private void sendPosition(int bottom, boolean moving) {
            // With sampling on, a rest equal to the last rest is dropped.
            if (samples && !moving && bottom == lastRest) return;
            if (traceMarker != null) {
                // A drop below the last open height lights the marker; a new rest above zero
                // records that height and turns the marker gray again.
                if (bottom < traceOpenInset) markTrace(true);
                if (!moving && bottom > 0) {
                    traceOpenInset = bottom;
                    markTrace(false);
                }
            }
            lastRest = moving ? -1 : bottom;
            chat.postMessage("{\"type\":\"chat.ime\",\"phase\":\"" + (moving ? "move" : "rest")
                    + "\",\"bottom\":" + bottom + ",\"at\":" + System.currentTimeMillis()
                    + ",\"duration\":" + lastDuration + "}");
        }

        private void markTrace(boolean open) {
            // Skips repainting when the state is unchanged and bounds are already set.
            if (traceMarker == null || traceLit == open && !traceMarker.getBounds().isEmpty()) return;
            traceLit = open;
            float density = root.getResources().getDisplayMetrics().density;
            int left = Math.round(12 * density);
            int bottom = statusBarBackground.getHeight();
            // A strip 36 dp wide and 5 dp tall, 12 dp from the left, on the backdrop's bottom
            // edge: at density 3 that is left 36, width 108, height 15.
            traceMarker.setBounds(left, Math.max(0, bottom - Math.round(5 * density)),
                    left + Math.round(36 * density), bottom);
            traceMarker.setColor(open ? Color.rgb(0, 188, 134) : Color.GRAY);
        }

        @Override
        public void onPrepare(WindowInsetsAnimationCompat animation) {
            // Animations that do not include the IME are ignored.
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) return;
            beginAnimation(animation);
        }

        /**
         * The start height is the raw IME bottom last seen while idle. A 285 ms animation at scale
         * 1 gives a duration of 285, and at scale 0 it gives 0, which later blocks the curve.
         */
        private void beginAnimation(WindowInsetsAnimationCompat animation) {
            if (traceOpenInset > 0 && currentBottom == traceOpenInset) markTrace(true);
            running = animation;
            startRawBottom = rawImeBottom;
            usingSystemCurve = false;
            lastSampleTime = 0;
            lastRest = -1;
            lastDuration = Math.max(0, Math.round(animation.getDurationMillis() * animationScale));
            if (chat == null) return;
            chat.postMessage("{\"type\":\"chat.ime\",\"phase\":\"prepare\",\"bottom\":" + currentBottom
                    + ",\"at\":" + System.currentTimeMillis() + "}");
        }

        @NonNull
        @Override
        public WindowInsetsAnimationCompat.BoundsCompat onStart(
                @NonNull WindowInsetsAnimationCompat animation,
                @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds
        ) {
            // If the listener has not yet delivered new insets, the target still equals the start.
            // For an IME-only animation the target is then taken as the bound the start is not: a
            // start of 0 with bounds 0 and 900 gives 900.
            if (animation == running && targetInsets != null) {
                int targetBottom = targetImeBottom(targetInsets);
                if (targetBottom == startRawBottom
                        && animation.getTypeMask() == WindowInsetsCompat.Type.ime()) {
                    int lower = bounds.getLowerBound().bottom;
                    int upper = bounds.getUpperBound().bottom;
                    if (startRawBottom == upper) targetBottom = lower;
                    else if (startRawBottom == lower) targetBottom = upper;
                }
                startChatCurve(targetBottom);
            }
            return bounds;
        }

        // Samples the system IME curve at 21 evenly spaced points and hands it to the page.
        private void startChatCurve(int targetRawBottom) {
            // The guards allow at most one curve per animation and require a client and known
            // insets.
            if (chat == null || running == null || usingSystemCurve || targetInsets == null) return;
            TimeInterpolator interpolator = running.getInterpolator();
            if (startRawBottom == targetRawBottom || interpolator == null
                    || running.getDurationMillis() <= 0 || lastDuration <= 0) return;
            int bars = targetInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()).bottom;
            // Samples at fractions 0, 0.05, up to 1. With a start of 0, a target of 900, bars of
            // 48 and an interpolated 0.5 at the midpoint, the raw height is 450, which is sent as
            // 402.
            int[] heights = new int[21];
            for (int index = 0; index < heights.length; index++) {
                float elapsed = (float) index / (heights.length - 1);
                int rawBottom = startRawBottom + Math.round(
                        (targetRawBottom - startRawBottom) * interpolator.getInterpolation(elapsed)
                );
                heights[index] = Math.max(0, rawBottom - bars);
            }
            usingSystemCurve = true;
            long sentAt = System.currentTimeMillis();
            // Backdated by the part already played: a duration of 300 with fraction 0.2 moves the
            // start 60 ms earlier.
            long startedAt = sentAt - Math.round(lastDuration * running.getFraction());
            chat.postMessage("{\"type\":\"chat.ime\",\"phase\":\"start\",\"bottom\":"
                    + heights[heights.length - 1] + ",\"duration\":" + lastDuration
                    + ",\"at\":" + startedAt + ",\"sentAt\":" + sentAt
                    + ",\"heights\":" + Arrays.toString(heights) + "}");
        }

        @NonNull
        @Override
        public WindowInsetsCompat onProgress(
                @NonNull WindowInsetsCompat insets,
                @NonNull List<WindowInsetsAnimationCompat> runningAnimations
        ) {
            // If onPrepare was not seen, the first IME animation in the list is adopted, so frame
            // sampling still has an animation to follow.
            if (samples && running == null) {
                for (WindowInsetsAnimationCompat animation : runningAnimations) {
                    if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) continue;
                    beginAnimation(animation);
                    break;
                }
            }
            if (running != null) {
                rawImeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                int bottom = keyboardOverlap(insets);
                // Without a client the margins follow the keyboard frame by frame. With a client
                // and no curve sent, each change becomes a move message; once a curve is sent,
                // changes are only sampled, at most once per 48 ms.
                if (chat == null) {
                    applyContentInsets(content, statusBarBackground, insets, true);
                } else if (!usingSystemCurve && currentBottom != bottom) {
                    sendPosition(bottom, true);
                } else if (samples && usingSystemCurve && currentBottom != bottom) {
                    long now = SystemClock.uptimeMillis();
                    if (lastSampleTime == 0 || now - lastSampleTime >= 48) {
                        lastSampleTime = now;
                        sendSample(bottom, "insets");
                    }
                }
                currentBottom = bottom;
            }
            // Children get the insets with the IME removed, as in the listener.
            return withoutHandledIme(insets);
        }

        @Override
        public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
            // Only the tracked animation clears state; the inset request then delivers settled
            // insets, so applyInsets takes its idle path and sends a rest.
            if (running != animation) return;
            running = null;
            usingSystemCurve = false;
            ViewCompat.requestApplyInsets(root);
        }
    }
}
