/*
 * A TextView that paints its own layers in place of the framework's text: a padded background
 * bitmap, a centered bitmap, a bitmap at the top-right corner, a padded foreground bitmap and then
 * the text, all turned by one rotation. drawRotatedText shortens the text with "..." when it would
 * not fit, and places it by the stored gravity inside the turned area. The bitmap setters compare
 * references and invalidate only on a change.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.FloatMath;
import android.widget.TextView;

public class DecoratedTextView extends TextView {

    protected Bitmap backgroundBitmap;
    protected Bitmap centerBitmap;
    protected Bitmap cornerBitmap;
    protected Bitmap foregroundBitmap;

    protected int rotation;
    /**
     * Added to rotation for the background layer only; nothing shown here changes it from 0.
     */
    protected int extraRotation;
    protected int gravity;
    protected int textColor;

    // drawing objects
    protected PaintFlagsDrawFilter drawFilter;
    protected Matrix matrix;
    protected Rect drawBounds;

    public DecoratedTextView(Context context) {
        super(context);
        initDrawing();
    }

    private void initDrawing() {
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        matrix = new Matrix();
        drawBounds = new Rect();
        extraRotation = 0;
        rotation = 0;
    }

    /**
     * Font top to descent, rounded up, plus 2 px; drawRotatedText uses it to place the baseline.
     */
    public float measureLineHeight() {
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        return FloatMath.ceil(fm.descent - fm.top) + 2;
    }

    public float measureTextWidth(CharSequence string) {
        return getPaint().measureText(string, 0, string.length());
    }

    public void setRotationDegrees(int degrees) {
        // For any input of -360 or more this gives 0..359, e.g. -90 becomes 270, so the
        // quarter-turn tests see one form.
        degrees = (degrees + 360) % 360;
        if (rotation != degrees) {
            rotation = degrees;
            invalidate();
        }
    }

    public void setBackgroundBitmap(Bitmap bmp) {
        if (backgroundBitmap != bmp) {
            backgroundBitmap = bmp;
            invalidate();
        }
    }

    /**
     * Draws bmp at its own size, centered on bounds and turned about that center, without
     * stretching.
     */
    protected void drawCentered(Canvas canvas, Bitmap bmp, Paint paint, Rect bounds, int rot) {
        float xc = bounds.exactCenterX();
        float yc = bounds.exactCenterY();
        float bmpW = bmp.getWidth();
        float bmpH = bmp.getHeight();

        matrix.reset();
        matrix.setTranslate(xc - bmpW / 2, yc - bmpH / 2);
        matrix.postRotate(rot, xc, yc);

        canvas.drawBitmap(bmp, matrix, paint);
    }

    /**
     * Rotates the whole canvas about the view center, then finds a baseline for center-aligned
     * text inside the area the text occupies after the turn.
     */
    protected void drawRotatedText(Canvas canvas, CharSequence text, Paint paint, int g, int rot) {
        if (text != null && text.length() > 0) {
            canvas.save();

            CharSequence txt = text;
            float x, y, w, h;
            float left, top, width, height;
            float lineHeight, txtWidth;

            w = getWidth();
            h = getHeight();
            txtWidth = measureTextWidth(text);
            lineHeight = measureLineHeight();

            canvas.rotate(rot, w / 2, h / 2);
            // Any angle other than 0 and 180 counts as a quarter turn, and the text then runs
            // along the view's height.
            if (rot != 0 && rot != 180) {
                width = w;
                height = h;
                left = width / 10;
                top = left;
                // distance between the view's edges and the rotated text area
                float offset = h / 2 - w / 2;
                // Text wider than the run keeps its fitting share of characters minus 2, followed
                // by "...": 40 characters measuring 400 px against 200 px keep 18.
                if (txtWidth > height) {
                    int n = Math.max(0, (int) (text.length() * height / txtWidth) - 2);
                    txt = text.subSequence(0, n) + "...";
                    txtWidth = measureTextWidth(txt);
                }
                x = w / 2;
                y = h / 2 + lineHeight / 2;
                if ((g & 0x50) == 0x50) {
                    // The turned area spans y from offset to h - offset; with w 100 and h 200
                    // (offset 50), bottom placement gives 100 + 50 - 10 = 140, and top placement
                    // puts the baseline one line below 50.
                    y = h / 2 + w / 2 - top;
                } else if ((g & 0x30) == 0x30) {
                    y = offset + lineHeight;
                }
                // The left test runs first; edges of the turned area lie at x = -offset and x = w
                // + offset, and each edge placement moves in by half the text width.
                if ((g & 3) == 3) {
                    x = txtWidth / 2 - offset;
                } else if ((g & 5) == 5) {
                    x = w + offset - txtWidth / 2;
                }
            } else {
                width = w;
                height = h;
                // Upright text keeps a margin of a tenth of the height, used only for bottom
                // placement.
                left = height / 10;
                top = left;
                if (txtWidth > width) {
                    int n = Math.max(0, (int) (text.length() * width / txtWidth) - 2);
                    txt = text.subSequence(0, n) + "...";
                    txtWidth = measureTextWidth(txt);
                }
                x = w / 2;
                y = h / 2 + lineHeight / 2;
                if ((g & 0x50) == 0x50) {
                    y = h - top;
                } else if ((g & 0x30) == 0x30) {
                    y = lineHeight;
                }
                if ((g & 3) == 3) {
                    x = txtWidth / 2;
                } else if ((g & 5) == 5) {
                    x = w - txtWidth / 2;
                }
            }

            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(txt, 0, txt.length(), x, y, paint);
            canvas.restore();
        }
    }

    public void setCenterBitmap(Bitmap bmp) {
        if (centerBitmap != bmp) {
            centerBitmap = bmp;
            invalidate();
        }
    }

    /**
     * Aligns the bitmap's right edge with the right padding along the top edge of bounds, never
     * starting left of x = 0, and turns it about the top-right corner of bounds.
     */
    protected void drawCorner(Canvas canvas, Bitmap bmp, Paint paint, Rect bounds, int rot) {
        float right = bounds.right;
        float bottom = bounds.top;
        float bmpW = bmp.getWidth();
        float x = right - bmpW - this.getPaddingRight();
        if (x < 0) {
            x = 0;
        }

        matrix.reset();
        matrix.setTranslate(x, bottom);
        matrix.postRotate(rot, right, bottom);
        canvas.drawBitmap(bmp, matrix, paint);
    }

    public void setCornerBitmap(Bitmap bmp) {
        if (cornerBitmap != bmp) {
            cornerBitmap = bmp;
            invalidate();
        }
    }

    protected void drawScaledBitmap(Canvas canvas, Bitmap bmp, Paint paint, Rect bounds, int rot) {
        float xc = bounds.exactCenterX();
        float yc = bounds.exactCenterY();
        float w = bounds.width();
        float h = bounds.height();
        float bmpW = bmp.getWidth();
        float bmpH = bmp.getHeight();
        float x = xc - bmpW / 2;
        float y = yc - bmpH / 2;
        float scaleW, scaleH;
        // onDraw can pass rotation + extraRotation above 359, e.g. 270 + 180 becomes 90 and swaps
        // the scales.
        int degrees = (rot + 360) % 360;

        // a quarter turn swaps the bitmap's width and height
        if (degrees != 270 && degrees != 90) {
            scaleW = w / bmpW;
            scaleH = h / bmpH;
        } else {
            scaleW = w / bmpH;
            scaleH = h / bmpW;
        }

        matrix.reset();
        matrix.setTranslate(x, y);
        matrix.postRotate(degrees, xc, yc);
        matrix.postScale(scaleW, scaleH, xc, yc);
        canvas.drawBitmap(bmp, matrix, paint);
    }

    public void setForegroundBitmap(Bitmap bmp) {
        if (foregroundBitmap != bmp) {
            foregroundBitmap = bmp;
            invalidate();
        }
    }

    @Override
    public int getGravity() {
        return gravity;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        final Paint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.setDrawFilter(drawFilter);

        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            drawBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h
                    - getPaddingBottom());
            // Only the background layer adds extraRotation.
            drawScaledBitmap(canvas, backgroundBitmap, paint, drawBounds, rotation+extraRotation);
        }

        if (centerBitmap != null && !centerBitmap.isRecycled()) {
            drawBounds.set(0, 0, w, h);
            drawCentered(canvas, centerBitmap, paint, drawBounds, rotation);
        }

        if (cornerBitmap != null && !cornerBitmap.isRecycled()) {
            drawBounds.set(0, 0, w, h);
            drawCorner(canvas, cornerBitmap, paint, drawBounds, rotation);
        }

        if (foregroundBitmap != null && !foregroundBitmap.isRecycled()) {
            drawBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h
                    - getPaddingBottom());
            drawScaledBitmap(canvas, foregroundBitmap, paint, drawBounds, rotation);
        }

        // The text is drawn last, above every bitmap, in the color that setTextColor recorded.
        if (getText() != null) {
            paint.setColor(textColor);
            paint.setShadowLayer(2, 2, 2, 0);
            drawRotatedText(canvas, getText().toString(), paint, gravity, rotation);
        }
    }

    /**
     * The gravity is kept only in this field, so the TextView's own layout is unaffected;
     * drawRotatedText reads it.
     */
    @Override
    public void setGravity(int g) {
        gravity = g;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textColor = color;
    }

}
