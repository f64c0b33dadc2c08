package com.velnenor.smartconnect.hostapp.costanza.res;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;

/**
 * Simple utility for drawing text, with a fade out gradient at the end.
 */
public class CanvasTextProvider {

    /**
    * Draws text on a canvas, using a specific text paint (color, blur, etc).<br>
    * A gradient will be added if the text is too wide to fit in maxWidth.
    * @param canvas Canvas to draw the text and gradient on.
    * @param text The text to draw.
    * @param x X-coordinate for the text.
    * @param y Y-coordinate for the text.
    * @param paint The {@link TextPaint} to use for drawing the text as well as the gradient.
    * @param maxWidth Max allowed width for the text.
    */
    public void drawText(Canvas canvas, String text, float x, float y, TextPaint paint, int maxWidth) {
        // Work on a copy, so the shader set below never changes the caller's paint.
        TextPaint localPaint = new TextPaint(paint);
        // The fade is 0.8 times the text size wide, so 20 px text fades over 16 px.
        float endGradientWidth = 0.8f * localPaint.getTextSize();
        int count = text.length();
        if (localPaint.measureText(text) > maxWidth) {
            float gradientLeft = 0;
            Paint.Align align = localPaint.getTextAlign();
            if (align == Paint.Align.LEFT) {
                // Left-aligned text starts at x, so the fade ends at the maxWidth boundary. The
                // whole string is still drawn, but it is transparent past that point.
                gradientLeft = x + maxWidth;
            } else if (align == Paint.Align.CENTER) {
                float[] fits = new float[1];
                // Centered text is cut to the characters that fit, and the fade ends at x plus
                // half the fitted width.
                count = localPaint.breakText(text, true, maxWidth, fits);
                gradientLeft = x + fits[0] / 2f;
            } else {
                float[] fits = new float[1];
                count = localPaint.breakText(text, true, maxWidth, fits);
                gradientLeft = x;
            }
            // The end color 0 is fully transparent. CLAMP keeps the full color left of the fade
            // and transparency right of it.
            localPaint.setShader(new LinearGradient(gradientLeft - endGradientWidth, 0, gradientLeft, 0,
                    localPaint.getColor(), 0, Shader.TileMode.CLAMP));
        }

        canvas.drawText(text, 0, count, x, y, localPaint);
    }
}
