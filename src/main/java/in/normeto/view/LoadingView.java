/*
 * Builds a FrameLayout holding a single indeterminate ProgressBar. Every constructor runs init
 * after super, so the bar exists however the view is created or inflated.
 */
package in.normeto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shown in place of a screen's content while it loads: a spinning progress bar in the middle of
 * the view. The screens show and hide it with setVisibility.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Wrap-content size with CENTER gravity keeps the bar at its natural size in the middle,
     * whatever size the frame gets.
     */
    private void init(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }
}
