package app.mapview;

import android.content.Context;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * A region's label: its text, long text and article, placed by prepare at the centre of the
 * region's outline (TerritoryShape, by code), in map units. x and y stay 0 when the map has no
 * outline of that code.
 */
public class TextLabel {
    public float x;
    public float y;
    public float width;
    public float height;

    private Context context;
    private String text;
    private String longText;
    private String article;

    public TextLabel(Context context, String text, String longText, String article) {
        this.context = context;
        this.text = text;
        this.longText = longText;
        this.article = article;
    }

    /** Places the label on the outline of code, sized for its text in lines rows with padding around. */
    public void prepare(String code, int padding, int lines) {
        Paint paint = new Paint();
        // A fresh Paint measures at its default text size. Text 40 wide with padding 4 gives width
        // 48; font spacing 10 with 2 lines gives height 28.
        width = paint.measureText(text) + 2 * padding;
        height = paint.getFontSpacing() * lines + 2 * padding;

        // Every call reads all outlines from the resources again.
        ArrayList shapes = TerritoryShape.readAll(context.getResources());
        for (int i = 0; i < shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) shapes.get(i);
            // The first outline with the code wins; later ones are ignored.
            if (shape.getCode().equals(code)) {
                float[] p = shape.getPoints();
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int j = 0; j + 1 < p.length; j += 2) {
                    minX = Math.min(minX, p[j]);
                    maxX = Math.max(maxX, p[j]);
                    minY = Math.min(minY, p[j + 1]);
                    maxY = Math.max(maxY, p[j + 1]);
                }
                // This is the centre of the map-unit box, so the label is in map units whatever
                // the current pan and zoom.
                x = (minX + maxX) / 2;
                y = (minY + maxY) / 2;
                break;
            }
        }
    }
}
