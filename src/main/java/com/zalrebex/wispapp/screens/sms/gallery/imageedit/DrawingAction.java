package com.zalrebex.wispapp.screens.sms.gallery.imageedit;

import android.graphics.Path;

/**
 * One stroke drawn over an image: its path, colour, width and the width of the view it was drawn
 * on (to scale it when replayed on a view of another size).
 */
public class DrawingAction {
    public int color;
    public float strokeWidth;
    public int viewWidth;
    private Path path;

    public DrawingAction(Path path, int color, float strokeWidth, int viewWidth) {
        this.path = path;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.viewWidth = viewWidth;
    }

    public Path getPath() {
        return path;
    }
}
