/*
 * Watches every scroll change and works out whether the bottom of the last child, with the bottom
 * padding, is inside the visible area. The listener is called only when that answer differs from
 * the stored bottomReached flag.
 */
package in.normeto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when the bottom of its content is reached and when it is
 * left again. The listener hears only changes, so each call flips the state. The view starts as
 * not at the bottom.
 */
public class InteractiveScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        /**
         * hasReached is true when the last line of the content has scrolled into view, and false
         * when the view scrolls back up from there.
         */
        public void onBottomReached(boolean hasReached);
    }

    private OnBottomReachedListener mListener;
    /**
     * Holds the last state reported. It is updated even with no listener set, so a listener added
     * later hears only the next change.
     */
    private boolean bottomReached = false;

    public InteractiveScrollView(Context context) {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        mListener = onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        View content = getChildAt(getChildCount() - 1);
        // The distance left between the bottom of the content (with the bottom padding) and the
        // bottom edge of the visible part
        int diff = content.getBottom() + getPaddingBottom() - (getHeight() + t);
        // Example: content bottom 1500, padding 0, height 800 and scroll 700 give diff 0, which
        // counts as reached. Scroll 690 gives 10, which does not.
        boolean hasReached = diff <= 0;

        if (hasReached != bottomReached) {
            bottomReached = hasReached;
            if (mListener != null) {
                mListener.onBottomReached(hasReached);
            }
        }
    }
}
