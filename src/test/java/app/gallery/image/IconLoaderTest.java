/*
 * Tests the flag description loader on the Robolectric native graphics back end. A colour flag is
 * built, edited, turned into a string, drawn into stripes and encoded to PNG. An image flag draws
 * nothing without its image and fills the area with it when given one. A string the loader cannot
 * parse leaves type 0.
 */
package app.gallery.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconLoaderTest {

    private final IconLoader loader = new IconLoader(RuntimeEnvironment.getApplication());

    @Test
    public void aFlagDescriptionBecomesABitmapAndBack() {
        // Two white colours, then index 1 is made red. The string reads kind;value;colours, with
        // the edited colour written in upper case.
        String flag = loader.buildFromArray(1, 5, new String[]{"#ffffffff", "#ffffffff"});
        loader.setColorAt(flag, 1, Color.RED);
        flag = loader.getData();
        assertEquals("1;5;#ffffffff;#FFFF0000", flag);

        Bitmap bitmap = loader.renderPreview(flag, null, null, 30, 20);
        // In a 30×20 bitmap, y 2 falls in the top stripe and y 17 in the bottom one.
        assertEquals(Color.WHITE, bitmap.getPixel(15, 2));
        assertEquals(Color.RED, bitmap.getPixel(15, 17));
        assertEquals(2, loader.getColorCount());
        assertEquals(Color.RED, loader.getColor(1));

        // Decoding the encoded PNG must keep the red stripe.
        Bitmap png = BitmapFactory.decodeByteArray(loader.encodePng(bitmap), 0, loader.encodePng(bitmap).length);
        assertEquals(Color.RED, png.getPixel(15, 17));
    }

    @Test
    public void anImageFlagIsDrawnFromItsImageAndAnEmptyOneGivesNothing() {
        // An image kind with an empty value has no colours and renders null until an image is
        // supplied.
        String flag = loader.buildFromValue(2, 8, "");
        assertEquals(2, loader.getKind());
        assertEquals(0, loader.getColorCount());
        assertNull(loader.renderPreview(flag, null, null, 30, 20));
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // A 4×4 blue image is scaled across the whole 30×20 area, so its middle is blue.
        assertEquals(Color.BLUE, loader.renderPreview(flag, image, null, 30, 20).getPixel(10, 10));
        loader.load("broken");
        assertEquals(0, loader.getType());
    }
}
