/*
 * Draws square avatar tiles: a background color picked from a color array by a numeric id, with
 * the uppercased first character of a name centered on it. The constructor fixes the tile size and
 * text size from resources, choosing the full or thumbnail dimension pair by its flag. createTile
 * reuses one canvas, paint, bounds rectangle and character buffer for every tile, so one instance
 * must not draw two tiles at the same time.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.wispapp.R;

public class LetterTileDrawer {
    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    private final char[] letterChars = new char[2];
    private final TypedArray tileColors;
    private final Bitmap defaultAvatar;
    private final int tileSize;
    private final int letterTextSize;

    /**
     * Passing true for size selects the full-size dimensions, and false selects the thumbnail
     * ones.
     */
    public LetterTileDrawer(Context context, boolean size) {
        Resources res = context.getResources();

        // Center alignment makes the x passed to drawText the horizontal middle of the glyph.
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        tileColors = res.obtainTypedArray(R.array.letter_tile_colors);
        if (size) {
            letterTextSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        } else {
            letterTextSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_tumb);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        }
        defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.chat_default_avatar);
    }

    /*
     * This is to create bitmaps
     * */
    public Bitmap createTile(String displayName, String photoType, long contactIdentification) {
        // RGB_565 has no alpha channel, so the tile is fully opaque; each call returns a new
        // tileSize by tileSize bitmap.
        Bitmap bitmap = Bitmap.createBitmap(this.tileSize, this.tileSize, Bitmap.Config.RGB_565);

        // displayName must be non-null; an empty name draws a space, which leaves only the colored
        // square.
        boolean emptyName = displayName.isEmpty();

        char firstChar = emptyName ? ' ' : displayName.charAt(0);
        final Canvas c = this.canvas;
        // Points the shared canvas at the new bitmap, replacing the previous tile as its target.
        c.setBitmap(bitmap);

        c.drawColor(pickColor(contactIdentification));

        // letters and digits are drawn alone, any other character is drawn alone as well
        if (!isLetterOrDigit(firstChar)) {
            letterChars[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(this.letterTextSize);
            textPaint.getTextBounds(letterChars, 0, 1, textBounds);
            // Draws only the first buffer slot.
            c.drawText(letterChars, 0, 1, this.tileSize/2 + 0, 0 + this.tileSize/2 + (textBounds.bottom - textBounds.top)/2, textPaint);
        } else {
            letterChars[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(this.letterTextSize);
            textPaint.getTextBounds(letterChars, 0, 1, textBounds);
            // The baseline is the tile's center plus half the glyph's bound height. With tileSize
            // 96 and bounds running from top -30 to bottom 0, y is 48 + 15 = 63, which centers the
            // glyph vertically.
            c.drawText(letterChars, 0, 1, this.tileSize/2 + 0, 0 + this.tileSize/2 + (textBounds.bottom - textBounds.top)/2, textPaint);
        }
        return bitmap;
    }

    private static boolean isLetterOrDigit(char c) {
        // Accepts ASCII letters and digits only, so an accented letter such as 'é' counts as
        // other.
        return 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || '0' <= c && c <= '9';
    }

    /**
     * Picks a color in our predefined color array based on the given id.
     */
    public int pickColor(long hashCodeL) {
        // The long id is cut to its low 32 bits and then taken modulo 6, so only the first six
        // colors are used; for example, id 14 gives index 2.
        final int hashCode = (int) hashCodeL;
        final int color = hashCode % 6;
        try {
            // Color.BLACK is returned when the entry at that index holds no value.
            return tileColors.getColor(color, Color.BLACK);
        } finally {
            // Need to recycle typed array
            tileColors.recycle();
        }
    }
}
