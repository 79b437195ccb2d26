package app.gallery.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * A custom country's flag description and its picture. A description is "kind;type;values":
 * kind 1 is a drawn flag whose type (1-14) gives the design and whose values are its colours
 * ("#AARRGGBB", one to four); kind 2 (type 8) is an image whose one value is its Uri.
 *
 * Designs: 1 one colour; 2, 3, 4 vertical bands; 5, 6, 7 horizontal bands; 9 two horizontal
 * bands with a triangle at the hoist; 10 a disc on a field; 11 a cross on a field; 12 a saltire on
 * a field; 13 two horizontal bands with a disc; 14 a bordered cross on a field.
 */
public class IconLoader {
    private Context context;
    /**
     * Each load, and therefore each build, set or render call, replaces kind, type, values and
     * data. An instance holds one description at a time.
     */
    private int kind = 0;
    private int type = 0;
    private String[] values = new String[0];
    private String data = "";

    /** What loadImage found: status 0 with the bitmap, or -1 (cannot be opened), -2 (cannot be read), -3 (no image). */
    public static class ImageResult {
        public int status;
        public Bitmap bitmap;

        public ImageResult(int status, Bitmap bitmap) {
            this.status = status;
            this.bitmap = bitmap;
        }
    }

    public IconLoader(Context context) {
        this.context = context;
    }

    /** Reads a description; an empty or broken one gives kind and type 0 and no values. */
    public void load(String description) {
        // Reset first so a broken description keeps nothing from the one read before.
        kind = 0;
        type = 0;
        values = new String[0];
        // null is read as an empty description.
        data = description == null ? "" : description;
        // The limit 3 keeps a kind 2 Uri whole even if it contains ";": "2;8;a;b" gives the single
        // value "a;b".
        String[] parts = data.split(";", 3);
        // Fewer than three parts, as in "1;1", leaves kind and type 0.
        if (parts.length == 3) {
            try {
                kind = Integer.parseInt(parts[0]);
                type = Integer.parseInt(parts[1]);
                // split drops trailing empty strings, so "1;2;#FF000000;" gives one colour, not
                // two.
                values = kind == 2 ? new String[]{parts[2]} : parts[2].split(";");
            } catch (NumberFormatException ex) {
                kind = 0;
                type = 0;
            }
        }
    }

    public int getKind() {
        return kind;
    }

    public int getType() {
        return type;
    }

    /** The description last read or built. */
    public String getData() {
        return data;
    }

    /** The number of colours of a drawn flag (0 for an image). */
    public int getColorCount() {
        return kind == 1 ? values.length : 0;
    }

    /** The colour in that slot; white when the slot is empty or not a colour. */
    public int getColor(int slot) {
        try {
            // A slot past the last colour is white, so a design needing more colours than given
            // fills the rest white. Type 10 with one colour gets a white disc.
            return Color.parseColor(values[slot]);
        } catch (Exception ex) {
            return Color.WHITE;
        }
    }

    /** The description with the colour of one slot changed (see getData). */
    public void setColorAt(String description, int slot, int color) {
        load(description);
        // An out-of-range slot leaves data as the description just read.
        if ((slot >= 0) && (slot < values.length)) {
            // Locale.ROOT keeps the digits ASCII. A negative int prints as its unsigned hex, so
            // 0xFFFF0000 becomes "#FFFF0000".
            values[slot] = String.format(Locale.ROOT, "#%08X", color);
            data = buildFromArray(kind, type, values);
        }
    }

    /**
     * The result is read back through load. With no colours the string is "1;1", which reads back
     * as kind 0.
     */
    public String buildFromArray(int kind, int type, String[] colors) {
        StringBuilder sb = new StringBuilder();
        sb.append(kind).append(';').append(type);
        for (int i = 0; i < colors.length; i++) {
            sb.append(';').append(colors[i]);
        }
        load(sb.toString());
        return data;
    }

    public String buildFromValue(int kind, int type, String value) {
        load(kind + ";" + type + ";" + value);
        return data;
    }

    /**
     * The flag of a description as a width x height bitmap, or null. An image flag is drawn from
     * the bitmap given, else from the Uri given, else from its own Uri.
     */
    public Bitmap renderPreview(String description, Bitmap image, Uri uri, int width, int height) {
        load(description);
        // Checked after load, so the description is read even when no bitmap is returned.
        if ((width <= 0) || (height <= 0)) {
            return null;
        }
        if (kind == 2) {
            if (image == null) {
                // kind 2 always has exactly one value, so values[0] exists.
                Uri source = uri != null ? uri : (values[0].equals("") ? null : Uri.parse(values[0]));
                image = source == null ? null : loadImage(source, width, height).bitmap;
            }
            // Scaled to exactly width x height, so the image's aspect ratio is not kept.
            return image == null ? null : Bitmap.createScaledBitmap(image, width, height, true);
        }
        if (kind != 1) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float w = width;
        float h = height;
        // type n gives n vertical bands: width 90 with type 3 gives 0-30, 30-60 and 60-90.
        if ((type >= 2) && (type <= 4)) {
            int n = type;
            for (int i = 0; i < n; i++) {
                fill(canvas, paint, i, i * w / n, 0, (i + 1) * w / n, h);
            }
        } else if ((type >= 5) && (type <= 7)) {
            // Types 5, 6 and 7 give 2, 3 and 4 horizontal bands.
            int n = type - 3;
            for (int i = 0; i < n; i++) {
                fill(canvas, paint, i, 0, i * h / n, w, (i + 1) * h / n);
            }
        } else if ((type == 9) || (type == 13)) {
            fill(canvas, paint, 0, 0, 0, w, h / 2);
            fill(canvas, paint, 1, 0, h / 2, w, h);
            paint.setColor(getColor(2));
            if (type == 9) {
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(w / 2, h / 2);
                path.lineTo(0, h);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                canvas.drawCircle(w / 2, h / 2, h / 4, paint);
            }
        } else {
            // Type 1, and any type not matched above, gets only this field.
            fill(canvas, paint, 0, 0, 0, w, h);
            if (type == 10) {
                paint.setColor(getColor(1));
                canvas.drawCircle(w / 2, h / 2, h / 3, paint);
            } else if ((type == 11) || (type == 14)) {
                if (type == 14) {
                    // Example for w 90, h 60: the outer vertical bar spans x 20-40 and the outer
                    // horizontal bar y 20-40. The inner cross below spans x 24-36 and y 24-36.
                    fill(canvas, paint, 1, w / 3 - h / 6, 0, w / 3 + h / 6, h);
                    fill(canvas, paint, 1, 0, h / 3, w, 2 * h / 3);
                }
                int slot = type == 14 ? 2 : 1;
                // The vertical bar is centred at a third of the width, towards the hoist.
                fill(canvas, paint, slot, w / 3 - h / 10, 0, w / 3 + h / 10, h);
                fill(canvas, paint, slot, 0, h / 2 - h / 10, w, h / 2 + h / 10);
            } else if (type == 12) {
                paint.setColor(getColor(1));
                paint.setStrokeWidth(h / 5);
                canvas.drawLine(0, 0, w, h, paint);
                canvas.drawLine(0, h, w, 0, paint);
            }
        }
        return bitmap;
    }

    private void fill(Canvas canvas, Paint paint, int slot, float left, float top, float right, float bottom) {
        paint.setColor(getColor(slot));
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /** Reads the image of a Uri, decoded near width x height. */
    public ImageResult loadImage(Uri uri, int width, int height) {
        // Opened twice, once for the bounds and once for the pixels, because the first decode
        // consumes the stream.
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (Exception ex) {
            return new ImageResult(-1, null);
        }
        if (in == null) {
            return new ImageResult(-1, null);
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if ((options.outWidth <= 0) || (options.outHeight <= 0)) {
                return new ImageResult(-3, null);
            }
            int sample = 1;
            // Doubles while both halved sides stay at or above the request. A 4000 x 3000 image
            // asked at 200 x 150 gets sample 16, which decodes to about 250 x 187.
            while ((options.outWidth / (sample * 2) >= width) && (options.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap == null ? new ImageResult(-3, null) : new ImageResult(0, bitmap);
        } catch (Exception | OutOfMemoryError ex) {
            return new ImageResult(-2, null);
        }
    }

    /** The bitmap as PNG bytes, as a flag is stored. */
    public byte[] encodePng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
