/*
 * Compares each move with the last position at which it acted, and toggles visibility once the
 * finger has travelled more than the touch slop in one direction.
 */
package in.normeto.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a list: hides the given view while the list is scrolled down (the finger
 * moves up) and shows it again when the list is scrolled up. Only a view it hid itself is shown
 * again, so a view the screen has hidden stays hidden. The touch is never consumed.
 */
public class ShowHideOnScrollUtil implements View.OnTouchListener {

    private final View view;
    private final int touchSlop;
    private float lastY;
    private boolean hiddenByScroll = false;

    public ShowHideOnScrollUtil(View view) {
        this.view = view;
        // The platform's scaled touch slop, in pixels for this screen, separates a scroll from a
        // shaky tap.
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Screen coordinates, because hiding the view moves the list under the finger.
        float y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // For example, with a slop of 8 px, a press at y 500 that moves to 495 does
                // nothing. At 491 the view is hidden and 491 becomes the new reference, so small
                // jitter never toggles the view.
                if (lastY - y > touchSlop) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                        hiddenByScroll = true;
                    }
                    lastY = y;
                } else if (y - lastY > touchSlop) {
                    if (hiddenByScroll) {
                        view.setVisibility(View.VISIBLE);
                        hiddenByScroll = false;
                    }
                    lastY = y;
                }
                break;

            default:
                break;
        }
        return false;
    }
}
