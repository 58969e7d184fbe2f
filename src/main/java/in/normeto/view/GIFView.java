/*
 * Shows one drawable resource in a custom view. loadGIFResource first tries to decode the resource
 * as a Movie and keeps a Drawable only when that fails, so at most one of movie and drawable is
 * non-null. onMeasure sizes the view from whichever of the two is set, plus padding. onDraw scales
 * a movie frame to fit and centres it, or stretches the drawable over the padded area. A movie
 * animates because onDraw invalidates the view again while it is visible, and each frame is chosen
 * from the uptime elapsed since movieStart.
 */
package in.normeto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import in.normeto.util.MyApplicationUtil;

/**
 * Shows a drawable resource, playing it in a loop when it is an animated GIF. A resource that
 * Movie cannot decode is drawn as a plain drawable. Nothing is drawn until loadGIFResource is
 * called.
 */
public class GIFView extends View {

    /**
     * Non-null when the last loaded resource decoded as a Movie; drawable is then null.
     */
    private Movie movie;
    /**
     * Set only when Movie decoding returned null, and drawn stretched to the padded area.
     */
    private Drawable drawable;
    /**
     * Uptime at which the current GIF started playing, 0 until the first frame is drawn.
     */
    private long movieStart;

    public GIFView(Context context) {
        super(context);
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GIFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces what the view shows with the resource id, a GIF or any other drawable.
     */
    public void loadGIFResource(Context context, int id) {
        // Movie draws only on a software layer
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        InputStream is = context.getResources().openRawResource(id);
        // decodeStream returns null for data it cannot read as a movie, and that null is what
        // selects the drawable path below.
        movie = Movie.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }

        // Cleared first so that a drawable from an earlier load never stays next to a newly
        // decoded GIF.
        drawable = null;
        if (movie == null) {
            drawable = context.getResources().getDrawable(id);
        }
        // Zero makes the next onDraw take the current uptime, so a new GIF starts at its first
        // frame.
        movieStart = 0;
        // requestLayout is needed because the picture's size feeds onMeasure; invalidate alone
        // would keep the old size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content takes the picture's own size
        int width = 0;
        int height = 0;
        if (movie != null) {
            width = movie.width();
            height = movie.height();
        } else if (drawable != null) {
            // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no intrinsic
            // size, so the max turns that into 0 and only the padding counts.
            width = Math.max(drawable.getIntrinsicWidth(), 0);
            height = Math.max(drawable.getIntrinsicHeight(), 0);
        }
        // resolveSize keeps the wanted size unless the parent's spec limits or fixes it. For
        // example, a 100 px GIF with 8 px padding on each side asks for 116 px.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            // A GIF without a duration shows its first frame only
            int duration = movie.duration();
            // Example: with a 1000 ms duration, 2500 ms after the start the time is 2500 % 1000 =
            // 500, the middle of the third loop.
            movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

            // Scale the frame to fit the view, keeping its shape, and centre it
            float scale = Math.min(width / (float) movie.width(), height / (float) movie.height());
            // save and restore keep the translate and scale from leaking into anything drawn after
            // the movie.
            canvas.save();
            canvas.translate(getPaddingLeft() + (width - movie.width() * scale) / 2f,
                    getPaddingTop() + (height - movie.height() * scale) / 2f);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();

            // Draw the next frame while the view is shown
            if (getVisibility() == VISIBLE) {
                // Invalidating from inside onDraw schedules the next frame. When the view is not
                // VISIBLE, the loop ends here.
                invalidate();
            }
        } else if (drawable != null) {
            drawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
                    getPaddingTop() + height);
            drawable.draw(canvas);
        }
    }
}
