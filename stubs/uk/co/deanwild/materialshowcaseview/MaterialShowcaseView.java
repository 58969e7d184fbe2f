// Stand-in for the MaterialShowcaseView library's uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (the library is not served here).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A first-run hint: an overlay in the mask colour over the whole window with the content text,
 * below its target when the target sits in the upper half of the window and above it otherwise.
 * With dismiss-on-touch a touch (click) on the overlay removes it. With a singleUse id it is shown
 * once: once dismissed, it is never shown again for that id.
 */
public class MaterialShowcaseView extends FrameLayout {

    static final String PREFS_NAME = "material_showcaseview_prefs";

    private View target;
    private boolean dismissOnTouch;
    private int maskColour = 0xdd335075;
    private String contentText;
    private long delay;
    private String singleUseId;
    private Runnable dismissListener;

    public MaterialShowcaseView(Context context) {
        super(context);
    }

    /**
     * Shows the hint after its delay, unless its singleUse id has been shown already. Returns
     * whether it will be shown.
     */
    public boolean show(final Activity activity) {
        if (hasFired(activity, singleUseId)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    attach(activity);
                }
            }
        }, delay);
        return true;
    }

    private void attach(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        setBackgroundColor(maskColour);
        setClickable(true);

        // Only the content text is laid out here, while the library's view can also show a title
        // and a dismiss button. With no button in this stub, the overlay goes away only on a touch
        // with dismiss-on-touch set.
        TextView content = new TextView(getContext());
        content.setText(contentText);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        int margin = (int) (24 * getResources().getDisplayMetrics().density);
        int[] targetLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (targetLocation[1] + target.getHeight() / 2 < decorView.getHeight() / 2) {
            contentParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            contentParams.topMargin = targetLocation[1] + target.getHeight() + margin;
        } else {
            contentParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            contentParams.bottomMargin = decorView.getHeight() - targetLocation[1] + margin;
        }
        addView(content, contentParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
        // The overlay appears at once, with no fade-in, unlike the library's default animated
        // entrance.
        decorView.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (singleUseId != null) {
            getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("fired_" + singleUseId, true).apply();
        }
        ((ViewGroup) getParent()).removeView(this);
        if (dismissListener != null) {
            dismissListener.run();
        }
    }

    void setDismissListener(Runnable listener) {
        dismissListener = listener;
    }

    static boolean hasFired(Context context, String id) {
        return id != null && context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("fired_" + id, false);
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskColour = maskColour;
            return this;
        }

        /**
         * The stand-in cuts no highlight around the target, so there is no radius to size.
         */
        public Builder setUseAutoRadius(boolean useAutoRadius) {
            return this;
        }

        public Builder setContentText(String contentText) {
            showcaseView.contentText = contentText;
            return this;
        }

        public Builder setDelay(int delayInMillis) {
            showcaseView.delay = delayInMillis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            showcaseView.singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }

        public MaterialShowcaseView show() {
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
