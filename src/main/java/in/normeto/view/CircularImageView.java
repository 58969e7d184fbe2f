/*
 * Draws its drawable through a bitmap shader confined to a circle instead of the usual ImageView
 * drawing. onDraw turns the drawable into a bitmap, scales and centres it to cover the inner
 * circle, and first paints a white outer circle underneath for the ring. The border width starts
 * at 2dp and changes only through setBorderWidth.
 */
package in.normeto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle: the picture fills the largest circle that fits the view, inside
 * a white ring of the border width. A border width of 0 leaves the picture without a ring.
 */
public class CircularImageView extends ImageView {

    private int borderWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularImageView(Context context) {
        super(context);
        init(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The ring is 2dp wide until setBorderWidth changes it
        borderWidth = Math.round(2 * context.getResources().getDisplayMetrics().density);
        paintBorder.setColor(Color.WHITE);
    }

    /**
     * Width of the ring around the picture, in pixels.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before layout or without a picture, which also keeps createBitmap from
        // being asked for a zero-sized bitmap.
        if (drawable == null || width == 0 || height == 0) {
            return;
        }

        Bitmap bitmap = drawableToBitmap(drawable, width, height);
        float centerX = width / 2f;
        float centerY = height / 2f;
        float radius = Math.min(width, height) / 2f;
        float innerRadius = radius - borderWidth;

        // Scale the picture so it covers the inner circle, and centre it
        float diameter = innerRadius * 2;
        // The larger ratio makes the picture cover the circle, cropping the long side. For
        // example, a 100×80 view with a 4 px ring has radius 40, inner radius 36 and diameter 72;
        // a 200×100 bitmap scales by max(0.36, 0.72) = 0.72 to 144×72 and is shifted by (50 − 72,
        // 40 − 36) = (−22, 4).
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
        // CLAMP only affects the area outside the scaled bitmap, and the cover scaling keeps that
        // area outside the inner circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // The full white circle is drawn first and the picture over it, so only an outer band of
        // the border width stays white.
        if (borderWidth > 0) {
            canvas.drawCircle(centerX, centerY, radius, paintBorder);
        }
        canvas.drawCircle(centerX, centerY, innerRadius, paint);
    }

    /**
     * A bitmap drawable gives its own bitmap. Any other drawable is drawn into a new bitmap of its
     * own size, or of the view's size when it has none.
     */
    private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size, such as a ColorDrawable, reports -1 and so takes
        // the view's size.
        int bitmapWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int bitmapHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        // A drawable that is not a bitmap is rendered into a new bitmap on every draw.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
        drawable.draw(bitmapCanvas);
        return bitmap;
    }
}
