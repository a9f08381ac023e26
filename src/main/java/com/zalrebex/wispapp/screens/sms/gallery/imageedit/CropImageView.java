package com.zalrebex.wispapp.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalrebex.zangi.core.util.FileUtils;

/**
 * Image view of the editor: shows the bitmap turned by the editor's angle and, while cropping, a
 * centred square frame; getCroppedBitmap cuts the frame's part out of the bitmap.
 */
public class CropImageView extends ImageView {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private boolean cropEnabled;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void setRotatedBitmap(Bitmap source, int angle) {
        bitmap = FileUtils.rotateBitmap(source, angle);
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
        invalidate();
    }

    /**
     * The shown image's rectangle in view coordinates.
     */
    private RectF getImageRect() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(rect);
        return rect;
    }

    /**
     * The crop frame: a square of 80% of the shown image's smaller side, centred on it.
     */
    private RectF getFrameRect() {
        RectF image = getImageRect();
        float side = Math.min(image.width(), image.height()) * 0.8f;
        return new RectF(image.centerX() - side / 2, image.centerY() - side / 2, image.centerX() + side / 2, image.centerY() + side / 2);
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null || !cropEnabled) {
            return bitmap;
        }
        RectF image = getImageRect();
        RectF frame = getFrameRect();
        float scale = bitmap.getWidth() / image.width();
        int x = (int) ((frame.left - image.left) * scale);
        int y = (int) ((frame.top - image.top) * scale);
        int side = (int) (frame.width() * scale);
        return Bitmap.createBitmap(bitmap, x, y, Math.min(side, bitmap.getWidth() - x), Math.min(side, bitmap.getHeight() - y));
    }

    /**
     * The shown image with the given overlay (the strokes drawn over it, a view of the same size
     * and position) drawn on top, at the size it is shown.
     */
    public Bitmap getBitmapWithOverlay(View overlay) {
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        draw(canvas);
        overlay.draw(canvas);
        RectF image = getImageRect();
        image.intersect(0, 0, getWidth(), getHeight());
        return Bitmap.createBitmap(result, (int) image.left, (int) image.top, (int) image.width(), (int) image.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropEnabled && bitmap != null) {
            canvas.drawRect(getFrameRect(), framePaint);
        }
    }
}
