/*
 * Learns where the window's visible frame ends for one window size, and turns a later bottom edge
 * of that frame into the keyboard height above the bottom bars, the unit of
 * ImeInsetsAnimation.currentBottom. A calibration is kept as the bottom the frame would have with the
 * keyboard closed; any change of window size makes it unusable until the next one.
 */
package top.quanelia.lightnote;

final class ChatImeVisibleFrame {
    private int width;
    private int height;
    private int closedBottom;
    private boolean calibrated;
    /**
     * Last keyboard height reported or calibrated, so an unchanged frame gives nothing to send.
     */
    private int lastInset;

    /**
     * Records the frame with the keyboard closed; a size of 0 resets the calibration.
     */
    void closed(int width, int height, int frameBottom) {
        calibrate(width, height, frameBottom, 0);
    }

    /**
     * Records the frame with the keyboard open at inset above the bars. The frame shows the
     * keyboard only when it ends at least minimumCover above the window's bottom, since the bars
     * alone cover less; otherwise nothing can be learnt from it.
     */
    void opened(int width, int height, int frameBottom, int inset, int minimumCover) {
        if (height - frameBottom < minimumCover) {
            calibrated = false;
            return;
        }
        calibrate(width, height, frameBottom + inset, inset);
    }

    private void calibrate(int width, int height, int closedBottom, int inset) {
        this.width = width;
        this.height = height;
        this.closedBottom = closedBottom;
        lastInset = inset;
        calibrated = width > 0 && height > 0;
    }

    boolean calibrated() {
        return calibrated;
    }

    /**
     * The keyboard height for a frame ending at frameBottom, or -1 when it is the height last
     * given, the window has another size or nothing is calibrated.
     */
    int changedInset(int width, int height, int frameBottom) {
        if (!calibrated || width != this.width || height != this.height) {
            return -1;
        }
        int inset = Math.max(0, closedBottom - frameBottom);
        if (inset == lastInset) {
            return -1;
        }
        lastInset = inset;
        return inset;
    }
}
