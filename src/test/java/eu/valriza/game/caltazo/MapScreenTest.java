package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import app.gallery.image.ProvinceData;
import app.mapview.MapView;
import app.mapview.TerritoryShape;

/**
 * The map screen as a user meets it: the app started, the menu's start button pressed, the map
 * drawn and touched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    static MainActivity start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("the main screen opens", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static TMApplication app(MainActivity main) {
        return (TMApplication) main.getApplication();
    }

    static MapShape store(MainActivity main) {
        return app(main).getMapLoader().getStore();
    }

    /** Presses the menu's start button, lets the map's thread centre it once, draws a frame. */
    static MapView openMap(MainActivity main) throws Exception {
        main.findViewById(R.id.cb_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) ((ViewGroup) main.findViewById(R.id.territories)).getChildAt(0);
        run(map);
        return map;
    }

    /** The surface made (the render thread starts) or destroyed (it stops). */
    static void surface(MapView map, boolean made) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(map).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (made) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
    }

    static MotionEvent two(long down, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers from a span of "from" to one of "to" px around (x, y), the render thread running. */
    static void pinch(MapView map, float x, float y, float from, float to) throws Exception {
        surface(map, true);
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, x - from / 2, y);
        map.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - from / 2, y, x + from / 2, y));
        float span = from;
        for (int i = 1; i <= 8; i++) {
            span = from + (to - from) * i / 8;
            map.dispatchTouchEvent(two(down, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        map.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - span / 2, y, x + span / 2, y));
        touch(map, MotionEvent.ACTION_UP, x - span / 2, y);
        surface(map, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The render thread runs a moment (it applies a zoom and centres a selection). */
    static void run(MapView map) throws Exception {
        surface(map, true);
        Thread.sleep(300);
        surface(map, false);
        shadowOf(Looper.getMainLooper()).idle();
        frame(map);
    }

    static Bitmap frame(MapView map) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void shot(MainActivity main, MapView map, String name) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        map.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void touch(MapView map, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at a point of the map view, then a frame. */
    static void tap(MapView map, float x, float y) {
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        frame(map);
    }

    static void tap(MapView map, TerritoryShape shape) {
        TerritoryShape.Center c = shape.getCenter();
        tap(map, c.x, c.y);
    }

    static ProvinceData button(MapView map, int id) {
        for (Object o : map.overlays) {
            if (((ProvinceData) o).id == id) return (ProvinceData) o;
        }
        return null;
    }

    static void press(MapView map, int id) {
        ProvinceData b = button(map, id);
        tap(map, (b.x + b.width) / 2, (b.y + b.height) / 2);
    }

    @Test
    public void theMapDrawsTheProvincesInTheirOwnersColoursWithTheSeaAndBars() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        shot(main, map, "map");

        // First start: centred on L_TD05, selected, the map's name shown
        TerritoryShape td05 = store.findShape("L_TD05");
        assertEquals(td05.getInfo().getId(), map.getSelectedPolygon());
        assertEquals(map.getWidth() / 2f, td05.getCenter().x, 2f);
        assertEquals("My map", MapView.legendText);
        Bitmap bitmap = frame(map);
        int gr = bitmap.getPixel((int) store.findShape("L_GR02").getCenter().x, (int) store.findShape("L_GR02").getCenter().y);
        assertEquals(Color.rgb(0x47, 0x74, 0xAA), gr);
        TerritoryShape sea = store.findShape("T_OC01");
        int oc = bitmap.getPixel(map.getWidth() / 2, (int) (sea.getCenter().y + sea.getCenter().height / 2 - 3));
        assertTrue(Integer.toHexString(oc), Color.green(oc) > Color.red(oc) + 40 && Color.blue(oc) > Color.red(oc) + 40);
    }

    @Test
    public void oneFingerPansWithinTheLimitAndTwoFingersZoom() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);

        float x = map.translateX;
        touch(map, MotionEvent.ACTION_DOWN, 160, 200);
        touch(map, MotionEvent.ACTION_MOVE, 200, 200);
        assertEquals(x + 40, map.translateX, 0.01f);
        // A move that would carry the whole map off the screen is held; the map is drawn anew.
        touch(map, MotionEvent.ACTION_MOVE, 1200, 200);
        touch(map, MotionEvent.ACTION_UP, 1200, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x + 40, map.translateX, 0.01f);
        assertEquals(0, map.overlays.size());

        float scale = map.getScale();
        pinch(map, 160, 200, 200, 400);
        assertTrue(map.getScale() + " > " + scale, map.getScale() > scale);
        scale = map.getScale();
        pinch(map, 160, 200, 400, 200);
        assertTrue(map.getScale() + " < " + scale, map.getScale() < scale);
    }
}
