package com.zalrebex.wispapp.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * Transparent view drawing one stroke over the image being edited.
 */
public class DrawingImageView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public DrawingImageView(Context context, int color, float strokeWidth, ViewGroup.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Draws the given path scaled by scale (the ratio of this view's width to the width the path
     * was drawn at).
     */
    public void drawByPath(Path source, float scale) {
        path = new Path(source);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        path.transform(matrix);
        invalidate();
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
        invalidate();
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        invalidate();
    }

    public Path getPath() {
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
