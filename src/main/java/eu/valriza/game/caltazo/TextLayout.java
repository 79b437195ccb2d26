package eu.valriza.game.caltazo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A text wrapped to a width with a paint, drawn from its top-left corner.
 */
public class TextLayout {
    private TextPaint paint;
    private StaticLayout layout = null;

    public TextLayout(Paint paint) {
        // A TextPaint copy is made, so later changes to the given paint do not reach this layout.
        this.paint = new TextPaint(paint);
    }

    /**
     * Wraps the text to the width and returns the height it takes, or 0 when it is taller than
     * height; it is drawn in either case.
     */
    public int layout(String text, int width, int height) {
        // StaticLayout does not take a negative width, so it is clamped to 0. Each call replaces
        // the layout that draw uses.
        layout = new StaticLayout(text, paint, Math.max(width, 0), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        return layout.getHeight() > height ? 0 : layout.getHeight();
    }

    public void draw(Canvas canvas, int x, int y) {
        // Nothing is drawn before the first layout call.
        if (layout != null) {
            // save and restore keep the translation from reaching later drawing on the canvas.
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
