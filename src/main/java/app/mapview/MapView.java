/*
 * Draws a game map of territory shapes on a SurfaceView, with flags, region badges and an overlay
 * panel of buttons and lists. It turns touches into panning, pinch-zoom reports, and taps on
 * shapes or buttons, all sent to an OnItemClickListener. The touch listener on the UI thread
 * writes the pan, zoom and selection fields that the RenderThread reads; apart from the
 * SurfaceHolder lock, taken while a frame draws and while overlays are cleared, no lock orders the
 * two. Each frame, drawMap applies the viewport transform, copies the drawn state into the prev
 * and last fields, paints seas, land layers, the selected shape, markers and badges, and then
 * drawInfoPanel on top. The RenderThread compares the live fields with that copy to choose between
 * a full frame and a blink frame that only flips renderMode between phases 2 and 3. Public setters
 * change modes or selection and then call refreshMap, which reopens full redraws and, when forced,
 * empties the overlays so drawInfoPanel rebuilds them.
 */
package app.mapview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.gallery.image.IconLoader;
import app.gallery.image.ProvinceData;
import app.gallery.image.TutorialManager;
import app.settings.Preferences;
import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.DateUtils;

import eu.valriza.game.caltazo.MapShape;
import eu.valriza.game.caltazo.TMApplication;
import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.TextLayout;

import caltazo.database.CountryRecord;

import java.util.ArrayList;
import java.util.List;

public class MapView extends SurfaceView
{
  /**
   * View modes stored in viewMode. drawShapes, drawInfoPanel and the overlay hit test compare
   * against these values, so the initial viewMode of 0 matches none of them until setViewAction or
   * setViewState sets one.
   */
  public static int VIEW_MODE_OWNERS = 1;
  public static int VIEW_MODE_DIPLOMACY = 2;
  public static int VIEW_MODE_TRADE = 3;
  /**
   * Player actions passed to applyPlayerAction. Actions A and B set the selected shape to KIND_A,
   * and actions B and C set every neighbour of the selected shape to KIND_D, so action B does
   * both.
   */
  public static int ACTION_A = 1;  //occupy additional regions
  public static int ACTION_B = 2;  //occupy province
  public static int ACTION_C = 3;  //occupy whole country
  /**
   * Shape state values written by applyPlayerAction and read by drawShapes to pick border and
   * blink colours. State 0 means unmarked, and resetSelectionState type 0 only clears states above
   * 0.
   */
  public static int KIND_A = 1;
  public static int KIND_B = 2;
  public static int KIND_C = 3;
  public static int KIND_D = 4;
  /**
   * Static, so the legend set by the most recent constructor call is the one every MapView draws
   * in the top bar of drawInfoPanel.
   */
  public static String legendText = "";

  /**
   * Set on ACTION_DOWN. ACTION_UP counts the gesture as a tap only when it ends less than 600 ms
   * later.
   */
  private long lastTapTime;
  /**
   * Called directly by the touch handler and by the render thread's centring step, so it has to be
   * set through setOnItemClickListener before the first swipe, pinch, tap or centring runs.
   */
  private OnItemClickListener listener = null;

  //track press events
  private PointF downPoint = new PointF();
  /**
   * Where the current gesture began. It stays fixed until the next ACTION_DOWN and is the
   * reference for the 20 px tap tolerance, while downPoint moves on with every ACTION_MOVE.
   */
  private PointF startPoint = new PointF();
  /**
   * Latest ACTION_MOVE position. After each move downPoint is set to it, so deltaX and deltaY are
   * per-event steps, not totals for the whole gesture.
   */
  private PointF movePoint = new PointF();
  /**
   * Frames drawn by the render thread's full-draw path. While it is 0 the thread can't take its
   * idle branch, which is why refreshMap and setViewState clear it to force one full frame.
   */
  private long renderCount = 0L;
  /**
   * Set after the first centring callback with code 1000000. Nothing in this class clears it, so
   * that callback is sent at most once per view.
   */
  private boolean tapHandled = false;
  //selection state shared between touch handling and rendering
  private long pendingPolygon = 0L;
  /**
   * lastPolygon, selectedRegion and lastHitOverlay are set by drawMap to the values the frame was
   * drawn with. The render thread compares them with pendingPolygon, selectedPolygon and
   * hitOverlay to decide whether a full frame is needed.
   */
  private long lastPolygon = 0L;
  private int lastHitOverlay = 0;
  /**
   * Id of the selected shape, 0 for none. It drives the doubled border, the bottom bar details,
   * the blink frames, the centring step and applyPlayerAction.
   */
  private long selectedPolygon = 0L;
  private long selectedRegion = 0L;
  /**
   * Progress percentages shown in the detail-mode progress panel. setProgress1 and setProgress2
   * clamp them to 0..100 before storing.
   */
  private int progress1 = 0;
  private int progress2 = 0;
  /**
   * Current view mode, action, group and detail flag, set together by setViewAction. detailA 1
   * switches buttons, icons and lists into their detail forms, and detailA 0 enables the back and
   * next buttons.
   */
  private int viewMode = 0;
  private int viewAction = 0;
  private int viewGroup = 0;
  /**
   * Cached measured sizes used by getViewHeight and getViewWidth. 0 means not cached yet, so a
   * measure that still returns 0 is tried again on the next call.
   */
  private int cachedHeight = 0;
  private int cachedWidth = 0;
  /**
   * statusMap 1 turns on the choose or change step, and polygonStatus 0 or 1 picks which one
   * applies. configureMapSetType picks the summary text that drawInfoPanel builds for the second
   * row.
   */
  private int statusMap = 0;
  private int polygonStatus = 0;
  private int detailA = 0;
  private int configureMapSetType = 0;
  private boolean autoFit = true;
  /**
   * Zoom percentages from preferences at which flags, names and borders appear. 0 means no
   * preference and falls back to a size test. A value of 250 shows the item once scale * 100
   * reaches 250, which is scale 2.5.
   */
  private int flagZoomPercent = 0;
  private int nameZoomPercent = 0;
  private int borderZoomPercent = 0;
  /**
   * 1 draws shape borders and plain country colours. 0, chosen in drawMap at low zoom, skips the
   * border stroke on land and darkens the land fill by 0.1.
   */
  private int labelLevel = 1;
  /**
   * Country code chosen through selectCountry; an empty string means none. drawInfoPanel shows
   * this country's flag, and a tap reports this code as the country name while polygonStatus is
   * not 0.
   */
  private String polygonCountryCode = "";
  private Territory polygonCountry = null;    //the selected country
  /**
   * True from ACTION_DOWN until ACTION_UP or ACTION_POINTER_UP, so a second ACTION_DOWN during a
   * running gesture is ignored.
   */
  private boolean touchActive = false;
  private int hitOverlay = 0;  //id of hit overlay
  //overlay items
  public ArrayList overlays = new ArrayList<>();
  /**
   * Display levels compared with ProvinceData levels. Overlays with a level above modeMapShow are
   * shown and hit-tested, and modeMapShow below LEVEL_TOWN adds the top and bottom bars.
   * modeFlagShow gates badges, the ranking list, the progress panel and the side B buttons.
   */
  private int modeMapShow = ProvinceData.LEVEL_NATION;
  private int modeFlagShow = ProvinceData.LEVEL_REGION;
  /**
   * Sub-mode set by setSubModeValue, which ignores 0, so once set it can't be cleared back through
   * that method.
   */
  private int modeSub = ProvinceData.SUB_DEFAULT;
  /**
   * level, keptLevels and provinceCount gate the back and next buttons. Back needs level >=
   * keptLevels, next needs level < provinceCount, and both also need detailA 0.
   */
  private int level = 0;
  private int countryCount = 0;
  private int keptLevels = 0;
  private int provinceCount = 0;
  //tutorial
  private TutorialManager tutorial = new TutorialManager();
  /**
   * 1 selects the coloured map on a black background. Any other value gives a white background
   * with every shape drawn in the plain colour.
   */
  private int backgroundType = 0;
  /**
   * Asks the render thread to centre on the selected shape during its next full cycle. The thread
   * clears it whether or not a placement was found, so the request isn't retried.
   */
  private boolean centerPending = false;

  /**
   * Culling margins in pixels. A border or badge centre still counts as on screen up to 20 px
   * beyond the left or right edge and up to 50 px beyond the top or bottom.
   */
  private final int hitPaddingX = 20;
  private final int hitPaddingY = 50;

  /**
   * Screen point that zooming is centred on. applyViewport scales around it, and zoom and the
   * centring step fall back to the view centre when either coordinate is 0.
   */
  public float offsetX = 0.0F;
  public float offsetY = 0.0F;
  public boolean scaling = false;              // when pinch finger change scale factor
  /**
   * Pan of the map in screen pixels, added after scaling in applyViewport. ACTION_MOVE adds the
   * finger deltas to it when the edge checks allow.
   */
  public float translateX = 0.0F;
  public float translateY = 0.0F;
  /**
   * Values that drawMap last drew with. applyDragOffset maps the zoom centre through these and
   * through the current values to keep it fixed, and the render thread compares them with the live
   * fields.
   */
  private float prevTranslateX = 0.0F;
  private float prevTranslateY = 0.0F;
  private float prevScale = 5.0F;
  private float prevOffsetX = 0.0F;
  private float prevOffsetY = 0.0F;

  /**
   * At or above this scale drawMap uses the detailed borders (zoomLevel 1); below it, the overview
   * borders (zoomLevel 2).
   */
  private float scaleThreshold = 10.0F;
  private float scaleMidpoint = 50.1F;
  private float scaleCap = 10.0F;

  /**
   * Finger movement of the last ACTION_MOVE in pixels. It is added to translateX and translateY
   * only when the edge classification allows the move.
   */
  private float deltaX = 0.0F;  //scroll x
  private float deltaY = 0.0F;   //scroll y
  /**
   * X of the first two-finger move, or 0 when there is none. While it is non-zero the pan step is
   * skipped, and applyDragOffset corrects the pan even without a scale change. ACTION_UP sets it
   * back to 0.
   */
  private float startX = 0.0F;  //first pressed X

  /**
   * Limits that zoom clamps its target scale to.
   */
  private float minScale = 0.1F;    //min scale
  private float maxScale = 1000.0F;    //max scale

  /**
   * Current map scale. drawInfoPanel shows it times 100 as a percentage, so 5.0 reads as 500.0%.
   */
  public float scale = 5.0F; //current scale
  /**
   * Last factor from the ScaleGestureDetector, reported to the listener on two-finger moves.
   * Values above 1 mean the fingers spread apart, and values below 1 mean they closed.
   */
  private float scaleFactor = 1.0F;   //current scale factor
  /**
   * Base border stroke width, doubled for a selected land or dependency shape.
   */
  public float scaleStep = 1.0F;

  /**
   * Handoff from zoom to the render thread. zoom fills the targets and sets animating, and the
   * thread copies them into scale and the offsets and then clears the flag. zoom ignores new calls
   * while the flag is still set.
   */
  private boolean animating = false;
  private float targetX = 0.0F;
  private float targetY = 0.0F;
  private float targetScale = 0.0F;

  /**
   * Set on the first two-finger move; the render thread clears it on each cycle.
   */
  private boolean moved = false;
  /**
   * Selects which border set drawShapes draws and hitTest receives. drawMap sets it from
   * scaleThreshold on every frame.
   */
  private int zoomLevel = 1;  //1-detailed maps, 2-overview
  /**
   * Screen extent of the map, measured from the reference shapes on each frame. drawRegionBadges
   * compares mapWidth with the view width to decide on names, flags and icon size.
   */
  private float mapWidth = 0.0F;
  private float mapHeight = 0.0F;

  /**
   * Reference shapes looked up by code in the constructor. drawMap measures between A and B for
   * mapWidth, and C against itself for mapHeight.
   */
  private TerritoryState refShapeA = null;
  private TerritoryState refShapeB = null;
  private TerritoryState refShapeC = null;
  /**
   * Shape with code T_OC01, looked up lazily on the first frame.
   */
  private TerritoryShape centerShape = null;
  /**
   * True while a selection should blink. The render thread's blink frames run only when this is
   * set or a tutorial is running.
   */
  private boolean pendingSelect = false;
  /**
   * Blink phase passed to drawShapes and drawInfoPanel. The render thread flips it between 2 and 3
   * on each blink frame, and selection changes set it back to 2.
   */
  private int renderMode = 2;
  /**
   * Instance from BitmapCache.getInstance, emptied in the constructor and used by loadIcon and
   * loadCountryBitmap.
   */
  private BitmapCache bitmapCache = null;

  private Context context;
  private TMApplication mapApp;
  private int screenMode;
  /**
   * Time of the last zoom call, which zoom uses to throttle centred zooms.
   */
  private long lastTime;
  /**
   * Tile and flag sizes in density-independent units: the dimension resources divided by density.
   * updateDisplaySize may enlarge them once for tall screens.
   */
  private int tileWidth;
  private int tileHeight;
  private int flagWidth;
  private int flagHeight;
  /**
   * Guard so that updateDisplaySize grows the sizes only once.
   */
  private boolean sizesScaled;
  /**
   * Null when the view is built headless, as are renderThread, holder and the touch listener.
   */
  private ScaleGestureDetector scaleDetector;
  /**
   * Holds the map's shape list and the screen transform. The touch handler, drawMap and
   * findPlacement all walk viewport.shapes.
   */
  private MapViewport viewport;
  private MapShape mapData;
  // drawing thread
  private RenderThread renderThread;
  /**
   * Also the lock shared by the render thread's drawing and refreshMap's clearing of the overlays.
   */
  private SurfaceHolder holder;

  /**
   * Copies the saved view state, reads the zoom preferences and pixel sizes, and hands the map's
   * shapes to a new MapViewport. Unless headless, it then creates the render thread, the surface
   * callbacks and the touch listener. The prev fields start equal to the live ones, so the first
   * frames see no pending pan or zoom correction.
   */
  public MapView(Context _context, Activity appContext,
                 MapShape mapdata,
                 String lang, float _scale,
                 float _translateX, float _translateY,
                 boolean headless,
                 int modeView,
                 float _offsetMapX,
                 float _offsetMapY,
                 String _legendText,
                 int _mode,
                 int mModeMapShow,
                 int mModeFlagShow,
                 int _countryCount,
                 int _level,
                 int _keptLevels,
                 int _provinceCount,
                 boolean _autoFit) {
        super(_context);

        // Any exception below ends construction quietly and keeps the fields set so far.
        try {
            this.context = _context;
            this.mapApp = (TMApplication) appContext.getApplication();
            this.screenMode = _mode;

            this.scale = _scale;
            this.translateX = _translateX;
            this.translateY = _translateY;
            this.backgroundType = modeView;
            this.offsetX = _offsetMapX;
            this.offsetY = _offsetMapY;
            this.prevOffsetX = _offsetMapX;
            this.prevOffsetY = _offsetMapY;
            this.prevTranslateX = _translateX;
            this.prevTranslateY = _translateY;
            MapView.legendText = _legendText;
            // Starts the clock that zoom uses for its 100 ms throttle.
            this.lastTime = DateUtils.currentTimeMillis();

          Preferences pref = new Preferences(_context);
          String preferenceValueA = pref.getString(Preferences.KEY_A, "0");
          String preferenceValueB = pref.getString(Preferences.KEY_B, "0");
          String preferenceValueC = pref.getString(Preferences.KEY_C, "0");
          // If any of the three preferences fails to parse, all three percentages are reset to 0,
          // the size-based fallback, not just the bad one.
          try {
              this.flagZoomPercent = AppUtils.parseInt(preferenceValueA);
              this.nameZoomPercent = AppUtils.parseInt(preferenceValueB);
              this.borderZoomPercent = AppUtils.parseInt(preferenceValueC);
          } catch (Exception ex) {
              this.flagZoomPercent = 0;
              this.nameZoomPercent = 0;
              this.borderZoomPercent = 0;
          }

          int tileWidthPx = this.context.getResources().getDimensionPixelSize(R.dimen.map_tile_width);
          int tileHeightPx = this.context.getResources().getDimensionPixelSize(R.dimen.map_tile_height);
          int flagWidthPx = this.context.getResources().getDimensionPixelSize(R.dimen.map_flag_width);
          int flagHeightPx = this.context.getResources().getDimensionPixelSize(R.dimen.map_flag_height);
          this.context.getResources().getDimensionPixelSize(R.dimen.map_label_size);
          this.context.getResources().getDimensionPixelSize(R.dimen.map_panel_margin);
          this.context.getResources().getDimensionPixelSize(R.dimen.map_label_gap);

            this.modeMapShow = mModeMapShow;
            this.modeFlagShow = mModeFlagShow;
            this.countryCount = _countryCount;
            this.keptLevels = _keptLevels;
            this.provinceCount = _provinceCount;
            this.level = _level;
            this.autoFit = _autoFit;

          DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
          float density = metrics.density;
          // Pixel sizes are divided by density, so a 48 px tile at density 2.0 becomes 24.
          // updateDisplaySize may later scale these up by 1.5 or 2.
          this.tileWidth = (int)(tileWidthPx/density);
          this.tileHeight = (int)(tileHeightPx/density);
          this.flagWidth = (int)(flagWidthPx/density);
          this.flagHeight = (int)(flagHeightPx/density);
          this.sizesScaled = false;

          // Headless views get no gesture detector, render thread or touch listener; only the data
          // and the viewport are set up.
          if (!headless) scaleDetector = new ScaleGestureDetector(_context, new ScaleListener());
          this.bitmapCache = BitmapCache.getInstance();
          // Emptied here, so loadIcon and loadCountryBitmap load their bitmaps again for this
          // view.
          this.bitmapCache.clearCache();

          int width = metrics.widthPixels;
          int height = metrics.heightPixels;

          // The viewport starts at the display's full pixel size, not at the view's measured size.
          viewport = new MapViewport(_context, width, height);
          // The viewport moves the map's own shapes, put back on their map units first.
          viewport.shapes = mapdata.getShapes();
          mapdata.resetShapes();
          // The map size comes from the map data, and the zoom starts at zoomLevel 1.
          viewport.setSize(mapdata.getWidth(), mapdata.getHeight());
          viewport.setZoom(zoomLevel);
          this.mapData = mapdata;
          // These codes must exist in the map data, because drawMap reads the ids of these shapes
          // on every frame.
          refShapeA = mapdata.findStateByCode("L_TD07");
          refShapeB = mapData.findStateByCode("L_TD04");
          refShapeC = mapData.findStateByCode("L_GR04");
          // Clears every positive shape state left over from an earlier use of the same map data.
          this.resetSelectionState(0, 0);
          if (!headless) {
              // The thread is created now so that refreshMap and setViewState can call
              // setLastFrameTime before the surface exists.
              renderThread = new RenderThread(getHolder(), this);
              holder = getHolder();
              this.holder.addCallback(new SurfaceHolder.Callback() {
                  @Override
                  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                  }

                  @Override
                  public void surfaceCreated(SurfaceHolder holder) {
                      // The render thread is started for each new surface. A Thread object can
                      // only be started once, so a surface made again gets a new thread.
                      if (renderThread.getState() != Thread.State.NEW) {
                          renderThread = new RenderThread(getHolder(), MapView.this);
                      }
                      // running must be true before start, or run's loop would end at once.
                      renderThread.setRunning(true);
                      renderThread.setLastFrameTime(DateUtils.currentTimeMillis());
                      renderThread.start();
                  }

                  @Override
                  public void surfaceDestroyed(SurfaceHolder holder) {
                      // Stops the loop. join waits up to one second, and the loop repeats only if
                      // join throws, so a frame still drawing after that second is left to end on
                      // its own.
                      renderThread.setRunning(false);
                      boolean retry = true;
                      while (retry) {
                          try {
                              renderThread.join(1000L);
                              retry = false;
                          } catch (Exception e) {
                              // we will try it again and again...
                          }
                      }
                  }
              });

              this.setOnTouchListener(new View.OnTouchListener() {

                  @Override
                  public boolean onTouch(View view, MotionEvent event) {
                      // The detector sees every event first, so scaleFactor and scaling are
                      // already current when the switch reads them.
                      scaleDetector.onTouchEvent(event);
                      try {
                          // Only the first pointer's position is tracked. The second finger
                          // matters only through the pointer count and the detector.
                          PointF curPoint = new PointF(event.getX(0), event.getY(0));
                          int actionCode = (event.getAction() & MotionEvent.ACTION_MASK);

                          switch (actionCode) {
                              case MotionEvent.ACTION_DOWN: {
                                  // A stray second ACTION_DOWN during a gesture is ignored rather
                                  // than restarting the gesture.
                                  if (touchActive) return true;
                                  touchActive = true;
                                  // hitOverlay is not cleared here. ACTION_UP and the catch block
                                  // reset it, so it is already 0 at this point after a normal
                                  // gesture.
                                  pendingPolygon = 0L;

                                  downPoint.set(curPoint.x, curPoint.y);
                                  startPoint.set(downPoint.x, downPoint.y);

                                  //check if an overlay button is under the finger
                                  for (int i = 0; i < overlays.size(); i++) {
                                      ProvinceData o = (ProvinceData) overlays.get(i);
                                      float startPosition = 0;
                                      if (curPoint.x > o.x) startPosition = o.width;
                                      int visibleGroup = ProvinceData.GROUP_MAIN;

                                      // Same visibility rule as drawInfoPanel: panel A and B
                                      // overlays are always tested, and any other overlay only
                                      // when its level is above modeMapShow.
                                      if (
                                              (o.level != ProvinceData.LEVEL_PANEL_A) &&
                                                      (o.level != ProvinceData.LEVEL_PANEL_B) &&
                                                      (o.level <= modeMapShow)
                                              ) continue;

                                      // Disabled overlays can't be hit, such as buttons with an
                                      // empty label or buttons switched off during a tutorial
                                      // step.
                                      if (!o.enabled) continue;

                                      // Group rules mirror the drawing: main buttons always count,
                                      // side B only in detail mode, and side A only outside it.
                                      boolean drawPolygon = o.groupId == ProvinceData.GROUP_MAIN;
                                      if (o.groupId == ProvinceData.GROUP_SIDE_B && detailA == 1) {
                                          drawPolygon = true;
                                      }
                                      if (o.groupId == ProvinceData.GROUP_SIDE_A && detailA == 0) {
                                          drawPolygon = true;
                                      }

                                      if (o.groupId != ProvinceData.GROUP_MAIN) {
                                          if (((o.groupId == ProvinceData.GROUP_SIDE_B) && (detailA == 1)) ||
                                                  ((o.groupId == ProvinceData.GROUP_SIDE_A) && (detailA == 0))) {
                                              if (((viewMode == VIEW_MODE_OWNERS) && (o.groupId == ProvinceData.GROUP_FLAG_A)) ||
                                                      ((viewMode == VIEW_MODE_DIPLOMACY) && (o.groupId == ProvinceData.GROUP_FLAG_B)) ||
                                                      ((viewMode == VIEW_MODE_TRADE) && (o.groupId == ProvinceData.GROUP_FLAG_C)) ||
                                                      (o.groupId == ProvinceData.GROUP_ALWAYS)) {
                                                  drawPolygon = true;
                                              }
                                          }
                                      }
                                      // In detail mode with sub-mode A, the status button takes no
                                      // taps.
                                      if (detailA == 1 && o.id == ProvinceData.ROW_STATUS &&
                                              modeSub == ProvinceData.SUB_A) {
                                          drawPolygon = false;
                                      }

                                      if (!drawPolygon) continue;

                                      // width and height hold the right and bottom edges, not
                                      // sizes. The test is strict, so a touch exactly on an edge
                                      // misses, and the first matching overlay in list order wins.
                                      if ((curPoint.x > o.x) &&
                                              (curPoint.x < o.width) &&
                                              (curPoint.y > o.y) &&
                                              (curPoint.y < o.height)
                                              ) {
                                          hitOverlay = o.id;
                                          break;
                                      }
                                  }

                                  //no button hit: look for a shape under the finger
                                  if (hitOverlay == 0) {
                                      // Shapes are tried in three passes, each stopping at the
                                      // first hit. The first pass takes shapes off layer 0 other
                                      // than ocean, sea, dependency and marker. The second takes
                                      // shapes not on layer 1 with non-zero flags. The third runs
                                      // only when both missed and takes flagged shapes other than
                                      // ocean, land, dependency and marker, which is where sea
                                      // shapes are found.
                                      for (int j = 0; j < viewport.shapes.size(); j++) {
                                          TerritoryShape shapeInfo = (TerritoryShape) viewport.shapes.get(j);
                                          if (pendingPolygon != 0L) break;
                                          if (shapeInfo.getLayer() == 0) continue;
                                          if (shapeInfo.getKind() == MapShape.OCEAN) continue;
                                          if (shapeInfo.getKind() == MapShape.SEA) continue;
                                          if (shapeInfo.getKind() == MapShape.DEPENDENCY) continue;
                                          if (shapeInfo.getKind() == MapShape.MARKER) continue;

                                          // containsPoint screens each shape before hitTest, which
                                          // receives zoomLevel and returns a positive id on a hit.
                                          if (!shapeInfo.containsPoint(curPoint.x, curPoint.y)) continue;
                                          long hitId = shapeInfo.hitTest(zoomLevel, curPoint.x, curPoint.y);
                                          if (hitId > 0L) {
                                              pendingPolygon = hitId;   //allow for recognizing click action
                                              break;
                                          }
                                      }

                                      for (int j = 0; j < viewport.shapes.size(); j++) {
                                          TerritoryShape shapeInfo = (TerritoryShape) viewport.shapes.get(j);
                                          // This check also skips the whole second pass when the
                                          // first pass already found a shape.
                                          if (pendingPolygon != 0L) break;
                                          if (shapeInfo.getLayer() == 1) continue;
                                          if (shapeInfo.getFlags() == 0) continue;
                                          if (shapeInfo.getKind() == MapShape.OCEAN) continue;
                                          if (shapeInfo.getKind() == MapShape.SEA) continue;
                                          if (shapeInfo.getKind() == MapShape.DEPENDENCY) continue;
                                          if (shapeInfo.getKind() == MapShape.MARKER) continue;

                                          if (!shapeInfo.containsPoint(curPoint.x, curPoint.y)) continue;
                                          long hitId = shapeInfo.hitTest(zoomLevel, curPoint.x, curPoint.y);
                                          if (hitId > 0L) {
                                              pendingPolygon = hitId;   //allow for recognizing click action
                                              break;
                                          }
                                      }

                                      if (pendingPolygon == 0L) {
                                          for (int j = 0; j < viewport.shapes.size(); j++) {
                                              TerritoryShape shapeInfo = (TerritoryShape) viewport.shapes.get(j);
                                              if (pendingPolygon != 0L) break;
                                              if (shapeInfo.getFlags() == 0) continue;
                                              if (shapeInfo.getKind() == MapShape.OCEAN) continue;
                                              if (shapeInfo.getKind() == MapShape.LAND) continue;
                                              if (shapeInfo.getKind() == MapShape.DEPENDENCY) continue;
                                              if (shapeInfo.getKind() == MapShape.MARKER) continue;

                                              if (!shapeInfo.containsPoint(curPoint.x, curPoint.y)) continue;
                                              long hitId = shapeInfo.hitTest(zoomLevel, curPoint.x, curPoint.y);
                                              if (hitId > 0L) {
                                                  pendingPolygon = hitId;   //allow for recognizing click action
                                                  break;
                                              }
                                          }
                                      }
                                  }

                                  lastTapTime = DateUtils.currentTimeMillis();
                                  break;
                              }
                              case MotionEvent.ACTION_MOVE: {
                                  movePoint.set(curPoint.x, curPoint.y);

                                  // A move within 20 px of the start in both axes still counts as
                                  // a tap, so it neither pans nor reports a pinch.
                                  int diffX = (int) Math.abs(curPoint.x - startPoint.x);
                                  int diffY = (int) Math.abs(curPoint.y - startPoint.y);
                                  boolean tapEdge = (diffX <= 20 && diffY <= 20);

                                  // A gesture that started on an overlay button never pans the
                                  // map.
                                  if ((hitOverlay == 0) && !tapEdge) {
                                      if (!moved) {
                                          // On the first one-finger move after a two-finger phase,
                                          // the deltas are zeroed so the map doesn't jump by the
                                          // distance between the lifted finger and the remaining
                                          // one.
                                          if ((event.getPointerCount() == 1) && (startX != 0.0F)) {
                                              startX = 0.0F;
                                              deltaX = 0.0F;
                                              deltaY = 0.0F;
                                          } else {
                                              // Per-event delta, since downPoint holds the
                                              // previous move's position.
                                              deltaX = movePoint.x - downPoint.x;
                                              deltaY = movePoint.y - downPoint.y;
                                          }

                                          // Two fingers mark the gesture as a pinch, and startX
                                          // then blocks the pan step below until ACTION_UP.
                                          if (event.getPointerCount() >= 2) {
                                              if (startX == 0.0F) startX = movePoint.x;
                                              moved = true;
                                          }

                                          float viewportWidth = getMeasuredWidth();
                                          float currentMinX = viewport.getMinX();
                                          float currentMaxX = viewport.getMaxX();
                                          float viewportHeight = getMeasuredHeight();
                                          float currentMinY = viewport.getMinY();
                                          float currentMaxY = viewport.getMaxY();
                                          // Every edge test below adds these margins: 20 px
                                          // horizontally and 50 px vertically.
                                          float edgeMarginX = 20.0F;
                                          float edgeMarginY = 50.0F;

                                          // The flags classify where the map's min and max edges
                                          // land after adding the delta and margin, measured
                                          // against 0 and the view size. A leftward drag is
                                          // applied unless the left edge would leave the screen
                                          // while the right edge is still short of the right side,
                                          // and the other three directions follow the mirrored
                                          // rule. Example with width 1000, minX 100, maxX 900 and
                                          // deltaX -150: 100 - 150 + 20 = -30 and 900 - 150 + 20 =
                                          // 770, so minOutX holds and the move is dropped.
                                          if (startX == 0.0F) {
                                              //where the map edges would end up after this move
                                              boolean insideX = deltaX + currentMinX + edgeMarginX >= 0 && deltaX + currentMinX + edgeMarginX < viewportWidth &&
                                                      deltaX + currentMaxX + edgeMarginX >= 0 && deltaX + currentMaxX + edgeMarginX < viewportWidth;
                                              boolean minOutX = deltaX + currentMinX + edgeMarginX < 0 && deltaX + currentMinX + edgeMarginX < viewportWidth &&
                                                      deltaX + currentMaxX + edgeMarginX >= 0 && deltaX + currentMaxX + edgeMarginX < viewportWidth;
                                              boolean maxOutX = deltaX + currentMinX + edgeMarginX >= 0 && deltaX + currentMinX + edgeMarginX < viewportWidth &&
                                                      deltaX + currentMaxX + edgeMarginX >= 0 && deltaX + currentMaxX + edgeMarginX >= viewportWidth;
                                              boolean bothOutX = deltaX + currentMinX + edgeMarginX < 0 && deltaX + currentMinX + edgeMarginX < viewportWidth &&
                                                      deltaX + currentMaxX + edgeMarginX >= 0 && deltaX + currentMaxX + edgeMarginX >= viewportWidth;
                                              boolean swipeLeft = deltaX + currentMinX + edgeMarginX < 0 && deltaX + currentMinX + edgeMarginX < viewportWidth &&
                                                      deltaX + currentMaxX + edgeMarginX < 0 && deltaX + currentMaxX + edgeMarginX < viewportWidth;
                                              boolean swipeRight = deltaX + currentMinX + edgeMarginX >= 0 && currentMinX + deltaX + edgeMarginX >= viewportWidth &&
                                                      deltaX + currentMaxX + edgeMarginX >= 0 && currentMaxX + deltaX + edgeMarginX >= viewportWidth;
                                              boolean insideY = deltaY + currentMinY + edgeMarginY >= 0 && deltaY + currentMinY + edgeMarginY < viewportHeight &&
                                                      deltaY + currentMaxY + edgeMarginY >= 0 && deltaY + currentMaxY + edgeMarginY < viewportHeight;
                                              boolean minOutY = deltaY + currentMinY + edgeMarginY < 0 && deltaY + currentMinY + edgeMarginY < viewportHeight &&
                                                      deltaY + currentMaxY + edgeMarginY >= 0 && deltaY + currentMaxY + edgeMarginY < viewportHeight;
                                              boolean maxOutY = deltaY + currentMinY + edgeMarginY >= 0 && deltaY + currentMinY + edgeMarginY < viewportHeight &&
                                                      deltaY + currentMaxY + edgeMarginY >= 0 && deltaY + currentMaxY + edgeMarginY >= viewportHeight;
                                              boolean bothOutY = deltaY + currentMinY + edgeMarginY < 0 && deltaY + currentMinY + edgeMarginY < viewportHeight &&
                                                      deltaY + currentMaxY + edgeMarginY >= 0 && deltaY + currentMaxY + edgeMarginY >= viewportHeight;
                                              boolean swipeUp = deltaY + currentMinY + edgeMarginY < 0 && deltaY + currentMinY + edgeMarginY < viewportHeight &&
                                                      deltaY + currentMaxY + edgeMarginY < 0 && deltaY + currentMaxY + edgeMarginY < viewportHeight;
                                              boolean swipeDown = deltaY + currentMinY + edgeMarginY >= 0 && currentMinY + deltaY + edgeMarginY >= viewportHeight &&
                                                      deltaY + currentMaxY + edgeMarginY >= 0 && currentMaxY + deltaY + edgeMarginY >= viewportHeight;

                                              // Once the whole map would sit beyond one edge, the
                                              // listener gets code 1000001, and it gets it again
                                              // on every such move.
                                              if (swipeLeft || swipeRight || swipeUp || swipeDown) {
                                                  listener.onItemClick(null, 1000001, false, false, 0.0F, 0, 0L, 0, "", "", 0, 0);
                                              }

                                              if (deltaX < 0.0F) {
                                                  if (insideX || maxOutX || bothOutX || swipeRight) translateX += deltaX;
                                              } else if (insideX || minOutX || bothOutX || swipeLeft) {
                                                  translateX += deltaX;
                                              }
                                              if (deltaY < 0.0F) {
                                                  if (insideY || maxOutY || bothOutY || swipeDown) translateY += deltaY;
                                              } else if (insideY || minOutY || bothOutY || swipeUp) {
                                                  translateY += deltaY;
                                              }
                                          }
                                      }

                                      // While two fingers are down, a scale factor above 1 is
                                      // reported as status 1 and one below 1 as status 2; exactly
                                      // 1 (status 3) is not sent. For example, 1.05 reports 1 and
                                      // 0.95 reports 2. This handler leaves scale unchanged and
                                      // reports only.
                                      if (event.getPointerCount() >= 2) {
                                          int modeMapStatus = scaleFactor > 1.0F ? 1 : 3;
                                          modeMapStatus = scaleFactor < 1.0F ? 2 : modeMapStatus;
                                          if (scaleFactor != 1.0F) {
                                              listener.onItemClick(null, modeMapStatus, true, false,
                                                      scaleFactor, statusMap, selectedPolygon, polygonStatus, "", "",
                                                      detailA, configureMapSetType);
                                          }
                                      }
                                  }

                                  // This runs even when the pan was refused, so the next delta
                                  // never includes movement that was dropped.
                                  downPoint.set(movePoint.x, movePoint.y);
                                  break;
                              }
                              // Lifting one of several fingers only ends the guard.
                              // pendingPolygon, hitOverlay and startX stay set until ACTION_UP.
                              case MotionEvent.ACTION_POINTER_UP:
                                  touchActive = false;
                                  break;
                              case MotionEvent.ACTION_UP: {
                                  int diffX = (int) Math.abs(curPoint.x - startPoint.x);
                                  int diffY = (int) Math.abs(curPoint.y - startPoint.y);
                                  long tapDuration = DateUtils.currentTimeMillis() - lastTapTime;

                                  // A tap must stay under 20 px in both axes and under 600 ms. A
                                  // 15 px move in 400 ms selects; a 25 px move or a 700 ms press
                                  // does not.
                                  if (diffX < 20 && diffY < 20 && tapDuration < 600L) {
                                      // Every shape mark is cleared first. Tapping a shape that
                                      // isn't selected then selects it, restarts the blink at
                                      // phase 2 and marks it through applyPlayerAction. Tapping
                                      // the selected shape again clears the selection and redraws.
                                      if (pendingPolygon != 0L) {

                                          long previousSelection = selectedPolygon;

                                          resetSelectionState(0, 0);

                                          if ((previousSelection == 0L) ||
                                                  (previousSelection > 0L) && (previousSelection != pendingPolygon)) {
                                              selectedPolygon = pendingPolygon;
                                              pendingSelect = true;
                                              renderMode = 2;
                                              applyPlayerAction(viewMode, viewAction);
                                          } else {
                                              selectedPolygon = 0L;
                                              pendingPolygon = 0L;
                                              pendingSelect = false;
                                              refreshMap(false);
                                          }
                                      } else if ((selectedPolygon > 0L) && (hitOverlay == 0)) {
                                          selectedPolygon = 0L;
                                          pendingPolygon = 0L;
                                          pendingSelect = false;
                                          refreshMap(false);
                                      }
                                      // performClick keeps accessibility click handling in step
                                      // with this touch listener.
                                      view.performClick();

                                      // Builds the region code and country name sent with the tap.
                                      // With polygonStatus 0, both come from the selected shape's
                                      // region and the owner of the province found by its country
                                      // id. Otherwise the name is the chosen polygonCountryCode,
                                      // and only the code comes from the shape.
                                      String regionCode = "";
                                      String countryName;
                                      long regionCountryId;
                                      if (polygonStatus == 0) {
                                          if (selectedPolygon > 0L) {
                                              TerritoryState shape = mapData.findShapeRef(selectedPolygon);
                                              regionCode = shape.getInfo().getCode();
                                              countryName = mapData.findProvince(shape.getCountryId()).getOwner().getName();
                                              regionCountryId = shape.getCountryId();
                                          } else {
                                              countryName = polygonCountryCode;
                                              regionCode = "";
                                              regionCountryId = 0L;
                                          }
                                      } else {
                                          if (selectedPolygon > 0L) {
                                              TerritoryState shape = mapData.findShapeRef(selectedPolygon);
                                              regionCode = shape.getInfo().getCode();
                                              regionCountryId = shape.getCountryId();
                                          } else {
                                              regionCountryId = 0L;
                                          }
                                          countryName = polygonCountryCode;
                                      }
                                      // Outside autoFit, a region that belongs to the chosen
                                      // country is reported with the owner name of the country
                                      // found by code L_LX instead.
                                      if (!autoFit && (polygonCountry != null) && polygonCountry.getOwner().getCreatedAt() == regionCountryId) {
                                          Territory neutralCountry = mapData.findCountry("L_LX");
                                          if (neutralCountry != null) countryName = neutralCountry.getOwner().getName();
                                      }
                                      // Every tap is reported, with hitOverlay as the code: a
                                      // button id, or 0 when a shape or empty map was tapped.
                                      listener.onItemClick(null, hitOverlay, false, true,
                                              scaleFactor, statusMap, selectedPolygon, polygonStatus,
                                              regionCode, countryName,
                                              detailA, configureMapSetType);
                                  }

                                  // Runs for every ACTION_UP, tap or not, and ends the gesture so
                                  // the next ACTION_DOWN is taken.
                                  startX = 0.0F;
                                  pendingPolygon = 0L;
                                  hitOverlay = 0;
                                  touchActive = false;
                                  break;
                              }
                          }

                      } catch (Exception e) {
                          // An ACTION_UP that fails still ends its gesture, so the next tap is taken.
                          if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                              startX = 0.0F;
                              pendingPolygon = 0L;
                              hitOverlay = 0;
                              touchActive = false;
                          }
                      }

                      // Each event restarts the one-second window in which the render thread draws
                      // full frames for changed state.
                      renderThread.setLastFrameTime(DateUtils.currentTimeMillis());
                      return true;
                  }
              });

              renderThread.setLastFrameTime(DateUtils.currentTimeMillis());
          }
        } catch (Exception ex) {

        }
  }

  /**
   * Draws up to four bitmaps left to right on a translucent blue rounded strip at (x, y). The
   * strip is as wide as their widths plus 4 px and as tall as the last non-null bitmap. Null
   * bitmaps are skipped, and if all are null nothing is drawn. Three 24 x 24 icons give a 76 x 24
   * strip.
   */
  private void drawBadgeRow(Canvas canvas, int x, int y, Bitmap first, Bitmap second, Bitmap third, Bitmap fourth) {
      Paint paint = new Paint();
      paint.setColor(Color.BLUE);
      paint.setStyle(Paint.Style.FILL);
      // Alpha is set after the colour, because setColor also sets the alpha channel.
      paint.setAlpha(165);
      paint.setAntiAlias(true);
      int offset = 0;
      int width;
      int height;
      if (first != null) {
          width = first.getWidth();
          height = first.getHeight();
      } else {
          width = 0;
          height = 0;
      }
      if (second != null) {
          width += second.getWidth();
          height = second.getHeight();
      }
      if (third != null) {
          width += third.getWidth();
          height = third.getHeight();
      }
      if (fourth != null) {
          width += fourth.getWidth();
          height = fourth.getHeight();
      }
      if (height == 0) {
          return;
      }
      canvas.drawRoundRect(new RectF(x, y, width + x + 4, y + height), 4.0F, 4.0F, paint);
      if (first != null) {
          Paint bitmapPaint = new Paint();
          int half = height / 2;
          // Each bitmap is drawn at the strip's top, 2 px in from its left edge plus the widths of
          // the bitmaps already drawn.
          canvas.drawBitmap(first, x + 2, y + half - half, bitmapPaint);
          offset = first.getWidth();
      }
      if (second != null) {
          Paint bitmapPaint = new Paint();
          int half = height / 2;
          canvas.drawBitmap(second, x + 2 + offset, y + half - half, bitmapPaint);
          offset += second.getWidth();
      }
      if (third != null) {
          Paint bitmapPaint = new Paint();
          int half = height / 2;
          canvas.drawBitmap(third, x + 2 + offset, y + half - half, bitmapPaint);
          offset += third.getWidth();
      }
      if (fourth != null) {
          Paint bitmapPaint = new Paint();
          int half = height / 2;
          canvas.drawBitmap(fourth, x + 2 + offset, y + half - half, bitmapPaint);
      }
  }

    /**
     * Draws one region's flag and name label, its capital, port, town and army icons, and one row
     * per foreign share, all placed around the region shape's centre. Nothing is drawn when
     * neither names nor flags are due, for shapes other than land or sea, for a centre with a zero
     * coordinate, or for a centre outside the screen margins.
     */
    private void drawRegionBadges(Canvas canvas, TerritoryState region) {
        //zero preference: decide by map width, otherwise by zoom percentage
        boolean showNames = nameZoomPercent == 0 ? mapWidth >= getViewWidth(false) : nameZoomPercent <= scale * 100.0F;
        // With flagZoomPercent 150, flags appear from scale 1.5. With 0, they appear once mapWidth
        // reaches the view width.
        boolean showFlags = flagZoomPercent == 0 ? mapWidth >= getViewWidth(false) : flagZoomPercent <= scale * 100.0F;

        TerritoryShape shape = mapData.findShape(region.getInfo().getId());
        if ((showNames || showFlags) && (shape.getKind() == MapShape.LAND || shape.getKind() == MapShape.SEA)) {
            int px;
            int py;
            // A centre with x or y at 0 is treated as missing and set to -1, which the position
            // test below rejects.
            if (shape.getCenter().x != 0.0F && shape.getCenter().y != 0.0F) {
                px = (int) shape.getCenter().x;
                py = (int) shape.getCenter().y;
            } else {
                px = -1;
                py = -1;
            }
            if ((px + hitPaddingX > 0) && (py + hitPaddingY > 0) &&
                    (px - hitPaddingX < getViewWidth(false)) && (py - hitPaddingY < getViewHeight(false, true)) &&
                    px != -1 && py != -1) {
                // Icons are 1.5 tiles, or 2 tiles once the map is at least twice the view width,
                // so a 16-unit tile gives 24 or 32.
                float iconWidth = tileWidth * 1.5F;
                float iconHeight = tileHeight * 1.5F;
                if (mapWidth >= getViewWidth(false) * 2) {
                    iconWidth = tileWidth * 2.0F;
                    iconHeight = tileHeight * 2.0F;
                }
                if (modeFlagShow < ProvinceData.LEVEL_CITY) {
                    Territory country = mapData.findCountryById(region.getCountryId());
                    Bitmap flag;
                    // A flag is used only when the country has a resource with flag source 0, or
                    // no resource with flag source 1. Any other combination, or flags below their
                    // zoom, gives no flag.
                    if (showFlags && (country.getFlagResource() > 0 && country.getOwner().getFlagSource() == 0
                            || country.getFlagResource() == 0 && country.getOwner().getFlagSource() == 1)) {
                        flag = loadCountryBitmap(country, (int) iconWidth, (int) iconHeight);
                    } else {
                        flag = null;
                    }
                    String name = region.getName();
                    // Names are hidden in the diplomacy view and when the zoom is below the name
                    // threshold.
                    if (viewMode == VIEW_MODE_DIPLOMACY) {
                        name = "";
                    }
                    if (!showNames) {
                        name = "";
                    }
                    // Label and icon row for land only. The label box is four icon widths wide and
                    // two icon widths tall, with text size iconHeight / 1.5, which is 16 for a 24
                    // px icon.
                    if ((!name.equals("") || flag != null) && shape.getKind() == MapShape.LAND) {
                        int halfWidth = (int) ((iconWidth + 2.0F) / 2.0F);
                        drawLabel(canvas, px - halfWidth, py - (int) ((iconHeight + 2.0F) / 2.0F), (int) (iconWidth * 4.0F),
                                (int) (iconWidth * 2.0F), iconHeight / 1.5F, name, "", flag);
                        // Each icon appears only when its count is above 0. The row sits right of
                        // the centre and starts (iconHeight * 4 + 2) / 2 above it, which is 49 px
                        // for a 24 px icon.
                        float badgeSize = (int) iconWidth;
                        Bitmap badge1 = region.getCapitals() > 0 ? loadIcon(2, R.drawable.map_capital, badgeSize, badgeSize) : null;
                        Bitmap badge2 = region.getPorts() > 0 ? loadIcon(2, R.drawable.map_port, badgeSize, badgeSize) : null;
                        Bitmap badge3 = region.getTowns() > 0 ? loadIcon(2, R.drawable.map_town, badgeSize, badgeSize) : null;
                        Bitmap badge4 = region.getArmies() > 0 ? loadIcon(2, R.drawable.map_army, badgeSize, badgeSize) : null;
                        drawBadgeRow(canvas, px + halfWidth, py - (int) ((iconHeight * 4.0F + 2.0F) / 2.0F),
                                badge1, badge2, badge3, badge4);
                    }
                    // Share row i sits i + 2 rows below the label top. Shares held by the region's
                    // own country are skipped but keep their index, which leaves their row empty,
                    // and an empty formatted amount also skips the row.
                    if (region.getShares().size() > 0) {
                        int rowHeight = (int) iconHeight;
                        for (int i = 0; i < region.getShares().size(); i++) {
                            CountryShare share = (CountryShare) region.getShares().get(i);
                            if (share.getCountryId() != region.getCountryId()) {
                                Territory shareCountry = mapData.findCountryById(share.getCountryId());
                                Bitmap shareFlag = shareCountry.getFlagResource() > 0 && shareCountry.getOwner().getFlagSource() == 0
                                        || shareCountry.getFlagResource() == 0 && shareCountry.getOwner().getFlagSource() == 1
                                        ? loadCountryBitmap(shareCountry, (int) iconWidth, rowHeight) : null;
                                String amount = AppUtils.formatNumber(share.getAmount());
                                if (!amount.equals("")) {
                                    int labelWidth = (int) iconWidth;
                                    drawLabel(canvas, px - (int) ((iconWidth + 2.0F) / 2.0F),
                                            (i + 2) * rowHeight + py - (int) ((iconHeight + 2.0F) / 2.0F),
                                            labelWidth + 2, labelWidth + 62, rowHeight + 2, amount, "", shareFlag);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one shape for a given blink phase (2 or 3). selected doubles the border width of land
     * and dependency shapes, and touch uses the highlight fill. Shapes drawn with no border on
     * screen are marked as not rendered. Any exception stops the shape without affecting the rest
     * of the frame.
     */
    private void drawShapes(Canvas canvas, TerritoryShape shapeInfo, boolean selected, boolean touch, boolean forceRender, int phase) {
        try {
            ArrayList placements;
            ArrayList indexes;
            // zoomLevel 1 takes the detailed borders and 2 the overview borders, each with its
            // matching index list.
            if (zoomLevel == 1) {
                placements = shapeInfo.getBorders();
                indexes = shapeInfo.getBorderIndexes();
            } else {
                placements = null;
                indexes = null;
            }
            if (zoomLevel == 2) {
                placements = shapeInfo.getOverviewBorders();
                indexes = shapeInfo.getOverviewIndexes();
            }

            boolean rendered = false;
            // Borders and indexes are parallel lists. Each index picks the coordinates whose x, y,
            // x and y are tested against the left, top, right and bottom screen margins.
            for (int q = 0; q < placements.size(); q++) {
                MapBorder border = (MapBorder) placements.get(q);
                // With forceRender every border is drawn; otherwise a border is drawn only when it
                // passes all four margin tests.
                BorderIndex index = (BorderIndex) indexes.get(q);
                //skip borders outside the screen unless a full render is forced
                if ((((BorderPoint) border.coordinates.get(index.first)).x + hitPaddingX > 0) &&
                        (((BorderPoint) border.coordinates.get(index.second)).y + hitPaddingY > 0) &&
                        (((BorderPoint) border.coordinates.get(index.third)).x - hitPaddingX < getViewWidth(false)) &&
                        (((BorderPoint) border.coordinates.get(index.fourth)).y - hitPaddingY < getViewHeight(false, true)) &&
                        !forceRender || forceRender) {

                    // Border colour: the normal border for land and dependency, 0 (transparent)
                    // for other kinds, and the ocean colour for oceans.
                    int color = (shapeInfo.getKind() != MapShape.LAND) && (shapeInfo.getKind() != MapShape.DEPENDENCY)
                            ? 0 : AppUtils.getColor(context, R.color.map_border);

                    if (shapeInfo.getKind() == MapShape.OCEAN) color = AppUtils.getColor(context, R.color.map_ocean);
                    if (shapeInfo.getKind() == MapShape.SEA) color = 0;

                    Paint paint = new Paint();
                    Paint paint2 = new Paint();
                    int borderMultiplier = 1;
                    if (selected) {
                        if ((shapeInfo.getKind() == MapShape.LAND) || (shapeInfo.getKind() == MapShape.DEPENDENCY)) {
                            borderMultiplier = 2;
                        }
                    }

                    int fillColor;
                    // Full colouring path. Fill and stroke use separate paints, so land can be
                    // filled and then outlined.
                    if (backgroundType == 1) {

                        paint.setStyle(Paint.Style.FILL);
                        paint2.setStyle(Paint.Style.STROKE);

                        // Every branch gives scaleStep times the multiplier, and the stroke adds
                        // scale / maxScale. A selected land shape at scale 5 with step 1 therefore
                        // gets 2.005.
                        float borderWidth;
                        if (scale > scaleThreshold) {
                            if (scale > scaleMidpoint) {
                                borderWidth = scaleStep * borderMultiplier;
                            } else {
                                borderWidth = scaleStep * borderMultiplier;
                            }
                        } else borderWidth = scaleStep * borderMultiplier;

                        paint2.setStrokeWidth(borderWidth + scale / maxScale);

                        // The region is looked up by the shape's code, and the country by the
                        // region's country id. When no country is found the fill stays 0.
                        TerritoryState region = mapData.findStateByCode(shapeInfo.getInfo().getCode());
                        Territory country = mapData.findCountryById(region.getCountryId());
                        if (country != null) {

                            // Countries of other kinds get no fill from the state colours.
                            if ((country.getKind() != MapShape.SEA) &&
                                    (country.getKind() != MapShape.LAND) &&
                                    (country.getKind() != MapShape.TERRITORY) &&
                                    (country.getKind() != MapShape.DEPENDENCY)) {
                                fillColor = 0;
                            } else {
                                // Occupation colours only apply in the owners view with a non-zero
                                // state. Phase 2 uses the country colour and phase 3 uses a
                                // darkened copy, which makes the blink. Other states and phases
                                // keep the fill at 0, which leaves it to the kind-based defaults
                                // below.
                                if ((viewMode == VIEW_MODE_OWNERS) && ((phase == 2) || (phase == 3)) && (shapeInfo.getState() != 0)) {
                                    // The later assignment wins, so KIND_A and KIND_C get the
                                    // selection border, while KIND_B and KIND_D end with the
                                    // normal border.
                                    if ((shapeInfo.getState() == KIND_A) || (shapeInfo.getState() == KIND_C)) {
                                        color = AppUtils.getColor(context, R.color.map_selection_border);
                                    }
                                    if (shapeInfo.getState() == KIND_B) {
                                        color = AppUtils.getColor(context, R.color.map_selection_border);
                                    }
                                    if ((shapeInfo.getState() == KIND_B) || (shapeInfo.getState() == KIND_D)) {
                                        color = AppUtils.getColor(context, R.color.map_border);
                                    }

                                    // KIND_A, KIND_B and KIND_D blink: the country colour in phase
                                    // 2 and that colour darkened by 0.8 in phase 3. KIND_C keeps
                                    // fill 0 and takes the default colour below.
                                    if ((shapeInfo.getState() == KIND_A) || (shapeInfo.getState() == KIND_B) || (shapeInfo.getState() == KIND_D)) {
                                        if (phase == 2) {
                                            fillColor = country.getColor();
                                        } else {
                                            fillColor = 0;
                                        }
                                        if (phase == 3) {
                                            fillColor = AppUtils.darkenColor(country.getColor(), 0.8);
                                        }
                                    } else {
                                        fillColor = 0;
                                    }
                                } else {
                                    fillColor = 0;
                                }

                                // In the diplomacy view shapes with state 0 get a neutral fill. Non-zero
                                // states are read as a diplomacy code. Only dsSelfA blinks between
                                // two colours; the other relations have a fixed colour.
                                if (viewMode == VIEW_MODE_DIPLOMACY) {
                                    if (shapeInfo.getState() == 0) {
                                        fillColor = AppUtils.getColor(context, R.color.map_neutral);
                                    }
                                    if (((phase == 2) || (phase == 3)) && (shapeInfo.getState() != 0)) {
                                        // fromCode turns the stored state into a relation. dsSelfA
                                        // also gets the selection border.
                                        DiplomacyState state = DiplomacyState.fromCode(shapeInfo.getState());
                                        if (state == DiplomacyState.dsSelfA) {
                                            color = AppUtils.getColor(context, R.color.map_selection_border);

                                            if (phase == 2) {
                                                fillColor = AppUtils.getColor(context, R.color.map_self_a);
                                            }
                                            if (phase == 3) {
                                                fillColor = AppUtils.getColor(context, R.color.map_self_b);
                                            }
                                        }
                                        if (state == DiplomacyState.dsSelfB) {
                                            fillColor = AppUtils.getColor(context, R.color.map_self_b);
                                        }
                                        if (state == DiplomacyState.dsPact) {
                                            fillColor = AppUtils.getColor(context, R.color.map_pact);
                                        }
                                        if (state == DiplomacyState.dsPeace) {
                                            fillColor = AppUtils.getColor(context, R.color.map_peace);
                                        }
                                        if (state == DiplomacyState.dsAlliance) {
                                            fillColor = AppUtils.getColor(context, R.color.map_alliance);
                                        }
                                        if (state == DiplomacyState.dsWar) {
                                            fillColor = AppUtils.getColor(context, R.color.map_war);
                                        }
                                    }
                                }
                            }

                            // Country kinds OCEAN and SEA override the state colours. A sea shape
                            // marked KIND_D as a neighbour gets the default sea colour.
                            if (country.getKind() == MapShape.OCEAN) fillColor = AppUtils.getColor(context, R.color.map_ocean);
                            if (country.getKind() == MapShape.SEA) {
                                if (shapeInfo.getState() == KIND_D) {
                                    fillColor = AppUtils.getColor(context, R.color.map_sea_default);
                                } else {
                                    fillColor = AppUtils.getColor(context, R.color.map_sea);
                                }
                            }
                            // Markers always use the marker colour.
                            if (shapeInfo.getKind() == MapShape.MARKER) fillColor = AppUtils.getColor(context, R.color.map_marker);

                        } else {
                            fillColor = 0;
                        }

                        // Defaults for any fill still at 0. Land uses the country colour, darkened
                        // by 0.1 when borders are hidden (labelLevel 0), or the land colour when
                        // the country has none. Dependency and sea shapes fall back the same way
                        // without darkening. A colour value of 0 counts as unset throughout.
                        if (fillColor == 0) {
                            if (shapeInfo.getKind() == MapShape.LAND) {
                                if (country.getColor() != 0) {
                                    if (labelLevel > 0) {
                                        fillColor = country.getColor();
                                    } else {
                                        fillColor = AppUtils.darkenColor(country.getColor(), 0.1);
                                    }
                                } else {
                                    fillColor = AppUtils.getColor(context, R.color.map_land);
                                }
                            }
                            if (shapeInfo.getKind() == MapShape.DEPENDENCY) {
                                if (country.getColor() != 0) fillColor = country.getColor();
                                else fillColor = AppUtils.getColor(context, R.color.map_dependency);
                            }
                            if (shapeInfo.getKind() == MapShape.SEA) {
                                if (country.getColor() != 0) {
                                    fillColor = country.getColor();
                                } else {
                                    fillColor = AppUtils.getColor(context, R.color.map_sea_default);
                                }
                            }
                        }

                        //highlight of the shape under the finger
                        if (touch) {
                            // In the owners view the touched shape gets the touch colour, and in
                            // the diplomacy view the diplomacy touch colour, each with a sea
                            // variant for ocean and sea countries. In the trade view it is left
                            // unfilled.
                            if (viewMode == VIEW_MODE_OWNERS) {
                                fillColor = AppUtils.getColor(context, R.color.map_touch);
                                if ((country != null) && ((country.getKind() == MapShape.OCEAN) ||
                                        (country.getKind() == MapShape.SEA))) {
                                    fillColor = AppUtils.getColor(context, R.color.map_touch_sea);
                                }
                            } else fillColor = 0;

                            if (viewMode == VIEW_MODE_DIPLOMACY) {
                                fillColor = AppUtils.getColor(context, R.color.map_touch_diplomacy);
                                if ((country != null) && ((country.getKind() == MapShape.OCEAN) ||
                                        (country.getKind() == MapShape.SEA))) {
                                    fillColor = AppUtils.getColor(context, R.color.map_touch_sea);
                                }
                            }
                        }
                    } else {
                        // Other backgrounds use a 1 px stroke in the plain colour; setColor below
                        // replaces the black.
                        paint.setColor(Color.BLACK);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(1.0F);
                        fillColor = AppUtils.getColor(context, R.color.map_plain);
                    }

                    paint.setColor(fillColor);
                    paint2.setColor(color);

                    // One path is built per border from its coordinates.
                    Path p = TownCalc.buildPath(border);

                    // Oceans get a vertical mirrored gradient from the ocean colour at the top to
                    // the far colour at the view height. The shader replaces the paint colour.
                    if (shapeInfo.getKind() == MapShape.OCEAN) {
                        paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(), AppUtils.getColor(context, R.color.map_ocean),
                                AppUtils.getColor(context, R.color.map_ocean_far), Shader.TileMode.MIRROR));
                        canvas.drawPath(p, paint);
                    }

                    // Land and dependency are filled and then outlined, but only when labelLevel
                    // is 1.
                    if ((shapeInfo.getKind() == MapShape.LAND) || (shapeInfo.getKind() == MapShape.DEPENDENCY)) {
                        canvas.drawPath(p, paint);
                        if (labelLevel > 0) {
                            canvas.drawPath(p, paint2);
                        }
                    }

                    if (shapeInfo.getKind() == MapShape.SEA) {
                        canvas.drawPath(p, paint);
                    }

                    if (shapeInfo.getKind() == MapShape.MARKER) {
                        canvas.drawPath(p, paint);
                    }

                    // Set for any border that passed culling, even when its kind draws nothing.
                    rendered = true;
                }
            }
            shapeInfo.setRendered(rendered ? 1 : 0);
        } catch (Exception ex) {

        }
    }

      /**
       * Draws the screen furniture over the map: the top bar with player flag, legend and scale;
       * the overlay buttons, built on first use; the bottom bar for the selected shape; the
       * ranking list; the tutorial panel; and the detail-mode progress list. Positions are
       * fractions of the cached view width and height. Any exception ends the panel for that
       * frame.
       */
      private void drawInfoPanel(Canvas canvas, MapGroup group, long selectedShapeId, int viewMode2) {
          try {
          Paint panelPaint = new Paint();
          panelPaint.setStyle(Paint.Style.FILL);
          panelPaint.setColor(AppUtils.getColor(context, R.color.map_panel));
          panelPaint.setAlpha(125);

          // Width fractions: for 1080 px, viewB2 is 540, viewB4 270, viewB8 135 and viewB16 67.
          int viewB = getViewWidth(false);
          int viewB2 = viewB / 2;
          int viewB4 = viewB2 / 2;
          int viewB8 = viewB4 / 2;
          int viewB16 = viewB8 / 2;

          // Height units from the cached height: for 1920 px, iconSize is 128, iconSize3 64,
          // iconSize9 42 and iconSize18 32, which is also the text size.
          int viewH = getViewHeight(false, false);
          int iconSize = viewH / 15;
          int iconSize3 = viewH / 30;
          int iconSize9 = viewH / 45;
          int iconSize18 = viewH / 60;

          // viewHSB uses a fresh measure, so bottom-anchored items follow the current height while
          // the height units above stay cached.
          int viewHSB = getViewHeight(false, true);

          Paint textPaint = new Paint();
          textPaint.setColor(Color.WHITE);
          textPaint.setAntiAlias(true);
          textPaint.setTextSize(iconSize18);

          Territory playerCountry = null;
          if (!polygonCountryCode.equals("")) playerCountry = mapData.findCountry(polygonCountryCode);

            // Flags keep their size when they fit in an eighth of the width; otherwise they shrink
            // to 90% of it. A flagWidth of 160 with a 135 slot gives factor 0.84375 and a width of
            // 121.5, with the height scaled alike.
            float flagAreaWidth = flagWidth;
            float flagAreaHeight = flagHeight;
            float flagSlotWidth = viewB8;

            float scalingFactor = flagSlotWidth / flagAreaWidth;
            if (flagAreaWidth > flagSlotWidth) {
                flagAreaWidth = flagAreaWidth * scalingFactor * 0.9F;
                flagAreaHeight = flagAreaHeight * scalingFactor * 0.9F;
            }
          Bitmap playerFlag = null;
          if (playerCountry != null) {
              if ((playerCountry.getFlagResource() > 0) && (playerCountry.getOwner().getFlagSource() == 0))
                  playerFlag = loadCountryBitmap(playerCountry, (int)flagAreaWidth, (int)flagAreaHeight);
              else if ((playerCountry.getFlagResource() == 0) && (playerCountry.getOwner().getFlagSource() == 1))
                  playerFlag = loadCountryBitmap(playerCountry, (int)flagAreaWidth, (int)flagAreaHeight);
          }

          // Top bar across the full width, iconSize tall, drawn only below LEVEL_TOWN.
          if (modeMapShow < ProvinceData.LEVEL_TOWN) {
              Path p = new Path();
              p.moveTo(0, 0);
              p.lineTo(viewB, 0);
              p.lineTo(viewB, iconSize);
              p.lineTo(0, iconSize);
              p.lineTo(0, 0);
              canvas.drawPath(p, panelPaint);
          }
          int playerFlagWidth = 0;
          if (modeMapShow < ProvinceData.LEVEL_TOWN) {
              if (playerFlag != null) {
                  Paint paintTransparent = new Paint();
                  playerFlagWidth = playerFlag.getWidth();
                  canvas.drawBitmap(playerFlag, viewB8 + 2, 2, paintTransparent);
              }

              TextLayout labelLine1 = createLabel(textPaint, legendText + " ", viewB2 + 10, iconSize);
              labelLine1.draw(canvas, viewB4 + 2, 2);
              // Scale 5 shows as 500.0%, and detail mode appends the map's total count.
              String selectedItemText = AppUtils.formatFloat(this.scale * 100.0F, "%.1f") + "%";
              if (detailA == 1) {
                  selectedItemText = selectedItemText + " (" + AppUtils.formatNumber(mapData.getTotalCount()) + ")";
              }
              TextLayout labelLine2 = createLabel(textPaint, selectedItemText, viewB4, iconSize);
              labelLine2.draw(canvas, viewB4 + 2, 2 + iconSize3);
          }

        // Buttons are built only while the list is empty; later frames only refresh the two slot
        // labels. The four numbers given to each ProvinceData are read as left, top, right and
        // bottom edges.
        if (overlays.size() == 0) {

          String statusLabel = "";
          if (statusMap == 1) {
            if (polygonStatus == 0) statusLabel = getResources().getString(R.string.map_choose);
            else if (polygonStatus == 1) statusLabel = getResources().getString(R.string.map_change);
          }

            // Icon bitmaps are decoded and scaled to iconSize squares each time the list is
            // rebuilt.
            Bitmap countryIcon = Bitmap.createScaledBitmap(
                  BitmapFactory.decodeResource(getResources(), R.drawable.map_country),
                  iconSize,
                  iconSize,
                  true);
            Bitmap chosenCountryIcon = Bitmap.createScaledBitmap(
                  BitmapFactory.decodeResource(getResources(), R.drawable.map_country_chosen),
                  iconSize,
                  iconSize,
                  true);

            // Top row: the choose icon at the left eighth, and the status button over the right
            // quarter, from 810 to 1080 on a 1080 px screen.
            ProvinceData sliderOverlay = new ProvinceData(
                    ProvinceData.ROW_ICON_A,
                    ProvinceData.GROUP_MAIN,
                    statusLabel,
                    ProvinceData.LEVEL_PANEL,
                    0,
                    0,
                    viewB8,
                    iconSize,
                    countryIcon,
                    chosenCountryIcon,
                    null,
                    true);
            overlays.add(sliderOverlay);

            ProvinceData sliderOverlay2 = new ProvinceData(
                    ProvinceData.ROW_ICON_B,
                    ProvinceData.GROUP_MAIN,
                    "",
                    ProvinceData.LEVEL_PANEL,
                    viewB8 * 2,
                    0,
                    viewB8,
                    iconSize,
                    null,
                    null,
                    null,
                    true);
            overlays.add(sliderOverlay2);

            // Status label: start or stop conquering outside detail mode, or next in detail mode.
            String enemyLabel = getResources().getString(R.string.map_conquer_start);
            if (detailA == 0) {
                if (statusMap == 1)
                    enemyLabel = getResources().getString(R.string.map_conquer_stop);
            } else {
                enemyLabel = getResources().getString(R.string.map_next);
            }

            Bitmap conquestIcon = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.map_conquest),
                    iconSize,
                    iconSize,
                    true);
            Bitmap conquestOnIcon = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.map_conquest_on),
                    iconSize,
                    iconSize,
                    true);
            Bitmap turnIcon = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.map_turn),
                    iconSize,
                    iconSize,
                    true);

            ProvinceData sliderOverlay3 = new ProvinceData(
                    ProvinceData.ROW_STATUS,
                    ProvinceData.GROUP_MAIN,
                    enemyLabel,
                    ProvinceData.LEVEL_PANEL,
                    viewB2 + viewB4,
                    0,
                    viewB,
                    iconSize,
                    conquestIcon,
                    conquestOnIcon,
                    turnIcon,
                    true);
            overlays.add(sliderOverlay3);

              // Summary text starts with the type number. Type 1 gives "1." followed by the
              // conquer and country strings, a type outside 0..2 leaves only the number, and
              // statusMap 0 leaves the text empty.
              String statusText;
              if (statusMap == 1) {
                  statusText = AppUtils.formatNumber(configureMapSetType) + ".";
                  if (configureMapSetType == 0) {
                      statusText = statusText + getResources().getString(R.string.map_conquer) + " " + getResources().getString(R.string.map_province);
                  } else if (configureMapSetType == 1) {
                      statusText = statusText + getResources().getString(R.string.map_conquer) + " " + getResources().getString(R.string.map_country);
                  } else if (configureMapSetType == 2) {
                      statusText = statusText + getResources().getString(R.string.map_choose) + " " + getResources().getString(R.string.map_country);
                  }
              } else {
                  statusText = "";
              }

              // Second row, from iconSize to 2 * iconSize: the summary over the left quarter, back
              // and next eighths, then four view buttons across the right half. On a 1080 px
              // screen they span 540 to 675, 675 to 810, 810 to 945 and 945 to 1080.
              ProvinceData sliderOverlay4 = new ProvinceData(
                      ProvinceData.ROW_SUMMARY,
                      ProvinceData.GROUP_MAIN,
                      statusText,
                      ProvinceData.LEVEL_PANEL,
                      0,
                      iconSize,
                      viewB4,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      true);
              overlays.add(sliderOverlay4);

              String cntPlanLabel = getResources().getString(R.string.map_back);
              boolean allowButton1;
              // Back is enabled only outside detail mode with level >= keptLevels. Otherwise its
              // label is empty and hit tests skip it.
              if ((detailA == 0) && (level >= keptLevels)) {
                  allowButton1 = true;
              } else {
                  cntPlanLabel = "";
                  allowButton1 = false;
              }

              ProvinceData sliderOverlay5 = new ProvinceData(
                      ProvinceData.ROW_YES,
                      ProvinceData.GROUP_MAIN,
                      cntPlanLabel,
                      ProvinceData.LEVEL_PANEL,
                      viewB4,
                      iconSize,
                      viewB4 + viewB8,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      allowButton1);
              overlays.add(sliderOverlay5);

              String cntNoPlanLabel = getResources().getString(R.string.map_next);
              boolean allowButton2;
              // Next likewise needs level < provinceCount: level 3 of 5 enables it, and level 5 of
              // 5 does not.
              if ((detailA == 0) && (level < provinceCount)) {
                  allowButton2 = true;
              } else {
                  cntNoPlanLabel = "";
                  allowButton2 = false;
              }

              ProvinceData sliderOverlay7 = new ProvinceData(
                      ProvinceData.ROW_NO,
                      ProvinceData.GROUP_MAIN,
                      cntNoPlanLabel,
                      ProvinceData.LEVEL_PANEL,
                      viewB4 + viewB8,
                      iconSize,
                      viewB2,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      allowButton2);
              overlays.add(sliderOverlay7);

              ProvinceData menuOverlayA = new ProvinceData(
                      ProvinceData.BUTTON_ONE,
                      ProvinceData.GROUP_MAIN,
                      getResources().getString(R.string.map_owners),
                      ProvinceData.LEVEL_PANEL,
                      viewB2,
                      iconSize,
                      viewB2 + viewB8,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      true);
              overlays.add(menuOverlayA);
              ProvinceData menuOverlayB = new ProvinceData(
                      ProvinceData.BUTTON_TWO,
                      ProvinceData.GROUP_MAIN,
                      getResources().getString(R.string.map_diplomacy),
                      ProvinceData.LEVEL_PANEL,
                      viewB2 + viewB8,
                      iconSize,
                      viewB2 + viewB4,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      true);
              overlays.add(menuOverlayB);
              ProvinceData menuOverlayC = new ProvinceData(
                      ProvinceData.BUTTON_THREE,
                      ProvinceData.GROUP_MAIN,
                      getResources().getString(R.string.map_trade),
                      ProvinceData.LEVEL_PANEL,
                      viewB2 + viewB4,
                      iconSize,
                      viewB2 + viewB4 + viewB8,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      true);
              overlays.add(menuOverlayC);
              ProvinceData menuOverlayD = new ProvinceData(
                      ProvinceData.BUTTON_FOUR,
                      ProvinceData.GROUP_MAIN,
                      getResources().getString(R.string.map_refresh),
                      ProvinceData.LEVEL_PANEL,
                      viewB2 + viewB4 + viewB8,
                      iconSize,
                      viewB,
                      iconSize * 2,
                      null,
                      null,
                      null,
                      true);
              overlays.add(menuOverlayD);

              // Two mode slots stacked at the bottom right, each iconSize tall and ending at
              // viewHSB. Their labels show the current mode numbers.
              ProvinceData eventOverlayA = new ProvinceData(
                      ProvinceData.SLOT_A,
                      ProvinceData.GROUP_MAIN,
                      getResources().getString(R.string.map_mode) + " A" + AppUtils.formatNumber(modeMapShow),
                      ProvinceData.LEVEL_PANEL_A,
                      viewB2 + viewB4,
                      viewHSB - iconSize * 2,
                      viewB,
                      viewHSB - iconSize,
                      null,
                      null,
                      null,
                      true);
              overlays.add(eventOverlayA);

              ProvinceData eventOverlayB = new ProvinceData(
                      ProvinceData.SLOT_B,
                      ProvinceData.GROUP_MAIN,
                      getResources().getString(R.string.map_mode) + " B" + AppUtils.formatNumber(modeFlagShow),
                      ProvinceData.LEVEL_PANEL_A,
                      viewB2 + viewB4,
                      viewHSB - iconSize,
                      viewB,
                      viewHSB,
                      null,
                      null,
                      null,
                      true);
              overlays.add(eventOverlayB);

              // SLOT_PREV and SLOT_NEXT share one rectangle above the slots. SLOT_PREV belongs to
              // panel C and side A and shows while a tutorial runs; SLOT_NEXT belongs to panel B
              // and side B and shows in sub-mode B.
              ProvinceData sliderOverlayLeft = new ProvinceData(
                      ProvinceData.SLOT_PREV,
                      ProvinceData.GROUP_SIDE_A,
                      getResources().getString(R.string.map_ok),
                      ProvinceData.LEVEL_PANEL_C,
                      viewB - viewB4 - 10,
                      viewHSB - iconSize * 3 - 10,
                      viewB - 10,
                      viewHSB - iconSize * 2 - 10,
                      null,
                      null,
                      null,
                      true);
              overlays.add(sliderOverlayLeft);

              ProvinceData sliderOverlayRight = new ProvinceData(
                      ProvinceData.SLOT_NEXT,
                      ProvinceData.GROUP_SIDE_B,
                      getResources().getString(R.string.map_ok),
                      ProvinceData.LEVEL_PANEL_B,
                      viewB - viewB4 - 10,
                      viewHSB - iconSize * 3 - 10,
                      viewB - 10,
                      viewHSB - iconSize * 2 - 10,
                      null,
                      null,
                      null,
                      true);
              overlays.add(sliderOverlayRight);

          } else {
              // Existing buttons keep their layout and only the slot labels follow mode changes,
              // so a size change needs refreshMap(true) to rebuild them.
              for (int i = 0; i < overlays.size(); i++) {
                  ProvinceData overlay = (ProvinceData)overlays.get(i);
                  if (overlay.id == ProvinceData.SLOT_A) overlay.label = getResources().getString(R.string.map_mode) + " A" + AppUtils.formatNumber(modeMapShow);
                  if (overlay.id == ProvinceData.SLOT_B) overlay.label = getResources().getString(R.string.map_mode) + " B" + AppUtils.formatNumber(modeFlagShow);
              }
          }

          // The normal outline is 2 px and the tutorial step outline is 8 px.
          Paint buttonPaint = new Paint();
          Paint outlinePaint = new Paint();
          Paint stepOutlinePaint = new Paint();

          buttonPaint.setStyle(Paint.Style.FILL);

          outlinePaint.setStyle(Paint.Style.STROKE);
          outlinePaint.setStrokeWidth(2.0F);
          outlinePaint.setColor(AppUtils.getColor(context, R.color.map_button_outline));

          stepOutlinePaint.setStyle(Paint.Style.STROKE);
          stepOutlinePaint.setStrokeWidth(8.0F);
          stepOutlinePaint.setColor(AppUtils.getColor(context, R.color.map_step_outline));

          // Bottom bar, two icon rows tall and ending at viewHSB, holding the selected shape's
          // details.
          if (modeMapShow < ProvinceData.LEVEL_TOWN) {
              // bottom bar with the selected region
              int barTop = viewHSB - iconSize * 2;
              Path p = new Path();
              p.moveTo(0, barTop);
              p.lineTo(viewB, barTop);
              p.lineTo(viewB, viewHSB);
              p.lineTo(0, viewHSB);
              p.lineTo(0, barTop);
              canvas.drawPath(p, panelPaint);

              long selectedId = selectedPolygon;
              if (selectedId > 0L) {
                  TerritoryShape currentShape = mapData.findShape(selectedId);

                  TerritoryState selectedRegion = null;
                  Province selectedProvince = null;
                  Territory selectedCountry = null;
                  // Details load only for land or sea selections. A country that isn't found falls
                  // back to the one with code L_LX, and the province comes from the owner's
                  // createdAt.
                  if ((currentShape != null) && (currentShape.getKind() == MapShape.LAND) || (currentShape != null) && (currentShape.getKind() == MapShape.SEA)) {
                      selectedRegion = mapData.findShapeRef(currentShape.getInfo().getId());
                      selectedCountry = mapData.findCountryById(selectedRegion.getCountryId());
                      if (selectedCountry == null) selectedCountry = mapData.findCountry("L_LX");
                      selectedProvince = mapData.findProvince(selectedCountry.getOwner().getCreatedAt());
                  }
                  if (selectedRegion != null) {

                      // Upper row: the region name from the quarter mark, narrowed by the player
                      // flag width, and the shape's value at five eighths.
                      if ((currentShape.getKind() == MapShape.LAND) || (currentShape.getKind() == MapShape.DEPENDENCY)) {
                          TextLayout label0 = createLabel(textPaint, selectedRegion.getName(), viewB2 - playerFlagWidth, iconSize);
                          label0.draw(canvas, viewB4, iconSize / 4 + barTop);

                          String labelRight = AppUtils.formatNumber(currentShape.getValue());
                          TextLayout label1 = createLabel(textPaint, labelRight, viewB4, iconSize);
                          label1.draw(canvas, viewB2 + viewB8, barTop + iconSize / 4);
                      }
                      // Lower row: the province amount at five eighths, and the owner code from
                      // the quarter mark, with the region count appended for land.
                      if (selectedProvince != null) {
                          TextLayout labelLeftBottom = createLabel(textPaint, AppUtils.formatNumber(mapData.getStats(selectedProvince).getAmount()), viewB4, iconSize);
                          labelLeftBottom.draw(canvas, viewB8 + viewB2, viewHSB - iconSize + iconSize / 4);
                      }

                      // The flag sits at the left edge, centred on the lower row. Countries
                      // without a usable flag show the L_LX country's flag instead.
                      Bitmap countryFlag;
                      if ((selectedCountry.getFlagResource() > 0) && (selectedCountry.getOwner().getFlagSource() == 0)
                              || (selectedCountry.getFlagResource() == 0) && (selectedCountry.getOwner().getFlagSource() == 1)) {
                          countryFlag = loadCountryBitmap(selectedCountry, (int) flagAreaWidth, (int) flagAreaHeight);
                      } else {
                          countryFlag = loadCountryBitmap(mapData.findCountry("L_LX"), (int) flagAreaWidth, (int) flagAreaHeight);
                      }

                      if (countryFlag != null) {
                          canvas.drawBitmap(countryFlag, 2, viewHSB - iconSize - flagAreaHeight / 2.0F, new Paint());
                      }

                      String longDescriptionRight = selectedCountry.getOwner().getCode();

                      if ((currentShape.getKind() == MapShape.LAND) || (currentShape.getKind() == MapShape.DEPENDENCY)) {
                          longDescriptionRight = longDescriptionRight + " (" + AppUtils.formatNumber(mapData.countRegions(selectedCountry.getOwner().getCreatedAt())) + ")";
                      }

                      TextLayout label = createLabel(textPaint, longDescriptionRight, viewB2, iconSize);
                      label.draw(canvas, viewB4, viewHSB - iconSize + iconSize / 4);
                  }
              }
          }
          Paint iconPaint = new Paint();
          iconPaint.setAlpha(125);

          // viewMode2 is the blink phase passed from drawMap. Phase 3 keeps the 8 px step outline
          // and phase 2 swaps in the 2 px one, so the current step's button pulses.
          if (!tutorial.isFinished()) {
              //while a tutorial runs only the current step is enabled
              if ((viewMode2 != 2) && (viewMode2 != 3)) {
                  stepOutlinePaint = null;
              } else if (viewMode2 == 2) {
                  stepOutlinePaint = outlinePaint;
              }

              int currentStepId = tutorial.shownIndex();
              // Only SLOT_PREV and the current step's overlay stay enabled. The flags stay as set
              // here until the list is rebuilt, even after the tutorial ends.
              for (int i = 0; i < overlays.size(); i++) {
                  ProvinceData overlay = (ProvinceData)overlays.get(i);
                  if (overlay.id == ProvinceData.SLOT_PREV) {
                      overlay.enabled = true;
                  } else if (overlay.id == currentStepId) {
                      overlay.enabled = true;
                  } else overlay.enabled = false;
              }
          } else {
              // Without a running tutorial, the step outline matches the normal one.
              stepOutlinePaint = outlinePaint;
          }
          for (int i = 0; i < overlays.size(); i++) {
              ProvinceData overlay = (ProvinceData)overlays.get(i);

              // Panel A is always visible and panel B only in sub-mode B. Panel C shows while a
              // tutorial runs, and any other level shows when it is above modeMapShow.
              boolean visible = (overlay.level == ProvinceData.LEVEL_PANEL_A) ||
                      (overlay.level == ProvinceData.LEVEL_PANEL_B) && (modeSub == ProvinceData.SUB_B);

              if (overlay.level == ProvinceData.LEVEL_PANEL_C ? !tutorial.isFinished() : overlay.level > modeMapShow) {
                  visible = true;
              }

              if (!visible) continue;

              Path p = new Path();
              p.moveTo(overlay.x, overlay.y);
              p.lineTo(overlay.width, overlay.y);
              p.lineTo(overlay.width, overlay.height);
              p.lineTo(overlay.x, overlay.height);
              p.lineTo(overlay.x, overlay.y);

              // Main buttons always draw. Side B needs sub-mode B with modeFlagShow below
              // LEVEL_REGION, side A needs a running tutorial, and the flag groups need their view
              // mode. The pressed button uses the pressed colour, and the current view's button
              // uses the active colour.
              boolean drawing;
              if (overlay.groupId == ProvinceData.GROUP_MAIN) {
                  if (overlay.id == hitOverlay) {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button_pressed));
                  } else {
                      boolean activeButton = (viewMode == VIEW_MODE_OWNERS) && (overlay.id == ProvinceData.BUTTON_ONE) ||
                              (viewMode == VIEW_MODE_DIPLOMACY) && (overlay.id == ProvinceData.BUTTON_TWO) ||
                              (viewMode == VIEW_MODE_TRADE) && (overlay.id == ProvinceData.BUTTON_VIEW_C);
                      if (activeButton) buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button_active));
                      else buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button));
                  }
                  drawing = true;
              } else {
                  drawing = false;
              }

              if (overlay.groupId == ProvinceData.GROUP_SIDE_B) {
                  if (overlay.id == hitOverlay) {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button_pressed));
                  } else {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button));
                  }
                  if ((modeSub == ProvinceData.SUB_B) && (modeFlagShow < ProvinceData.LEVEL_REGION)) drawing = true;
              }
              if (overlay.groupId == ProvinceData.GROUP_SIDE_A) {
                  if (overlay.id == hitOverlay) {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button_pressed));
                  } else {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button));
                  }
                  if (!tutorial.isFinished()) drawing = true;
              }
              if (overlay.groupId != ProvinceData.GROUP_MAIN) {
                  if (overlay.id == hitOverlay) {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button_pressed));
                  } else {
                      buttonPaint.setColor(AppUtils.getColor(context, R.color.map_button));
                  }
                  if (((viewMode == VIEW_MODE_OWNERS) && (overlay.groupId == ProvinceData.GROUP_FLAG_A)) ||
                          ((viewMode == VIEW_MODE_DIPLOMACY) && (overlay.groupId == ProvinceData.GROUP_FLAG_B)) ||
                          ((viewMode == VIEW_MODE_TRADE) && (overlay.groupId == ProvinceData.GROUP_FLAG_C)) ||
                          (overlay.groupId == ProvinceData.GROUP_ALWAYS)) drawing = true;
              }

              if (drawing) {
                  // Alpha is set after the colour, because setColor resets it.
                  buttonPaint.setAlpha(125);
                  canvas.drawPath(p, buttonPaint);

                  // Only the button matching the tutorial's current step gets the step outline.
                  int currentStepId = tutorial.shownIndex();
                  if (overlay.id != currentStepId) {
                      canvas.drawPath(p, outlinePaint);
                  } else {
                      canvas.drawPath(p, stepOutlinePaint);
                  }

                  // The label fits the rectangle less 4 px each way and starts 2 px in from the
                  // left.
                  TextLayout labelX = createLabel(textPaint, overlay.label, (int)(overlay.width - overlay.x - 4.0F), (int)(overlay.height - overlay.y - 4.0F));
                  labelX.draw(canvas, (int)overlay.x + 2, (int)overlay.y);

                  // Choose icon only during the choose step: the normal image for status 0 and the
                  // hover image for status 1, aligned to the right edge by the normal image's
                  // width.
                  if (overlay.id == ProvinceData.ROW_ICON_A) {
                      Bitmap smallBmp = null;
                      if (statusMap == 1) {
                          if (polygonStatus == 0)
                              smallBmp = overlay.normalImage;
                          else if (polygonStatus == 1)
                              smallBmp = overlay.hoverImage;
                      }

                      if (smallBmp != null) {
                          canvas.drawBitmap(smallBmp, overlay.width - overlay.normalImage.getWidth(), overlay.y, iconPaint);
                      }
                  }

                  // Status icon: outside detail mode, hover while conquering and normal otherwise;
                  // in detail mode, the third image.
                  if (overlay.id == ProvinceData.ROW_STATUS) {
                      Bitmap statusIcon;
                      if (detailA == 0) {
                          if (statusMap == 1) {
                              statusIcon = overlay.hoverImage;
                          } else {
                              statusIcon = overlay.normalImage;
                          }
                      }
                      else statusIcon = overlay.pressedImage;
                      canvas.drawBitmap(statusIcon, overlay.width - overlay.normalImage.getWidth(), overlay.y, iconPaint);
                  }
              }
          }

          // Ranking list over the left quarter, from two icon rows below the top to two icon rows
          // above viewHSB.
          if (modeFlagShow < ProvinceData.LEVEL_ROUTE) {
              // ranking list on the left
              int listTop = iconSize * 2;
              float listBottom = viewHSB - listTop;
              Path p = new Path();
              p.moveTo(0, listTop);
              p.lineTo(viewB4, listTop);
              p.lineTo(viewB4, listBottom);
              p.lineTo(0, listBottom);
              p.lineTo(0, listTop);
              canvas.drawPath(p, panelPaint);

              // Each row steps down by flagAreaHeight plus 2 px, and the loop stops once the next
              // row would pass the bottom. With flag height 40, listTop 256 and listBottom 1408,
              // rows 0 to 25 fit.
              if (mapData.getScoreEntries().size() > 0) {
                  int top = 0;
                  for (int i = 0; i < mapData.getScoreEntries().size(); i++) {
                      ScoreEntry entry = (ScoreEntry) mapData.getScoreEntries().get(i);
                      top += 2;
                      float rowTop = listTop + top;
                      if ((i + 2) * flagAreaHeight + rowTop >= listBottom) {
                          break;
                      }
                      Territory country = mapData.findCountry(entry.getTitle());

                      if (country != null) {
                          Bitmap countryFlag;
                          // Entries whose country has no usable flag show the L_LX country's flag.
                          // Entries with no country are skipped but still use up their row.
                          if (((country.getFlagResource() <= 0) || (country.getOwner().getFlagSource() != 0)) &&
                                  ((country.getFlagResource() != 0) || (country.getOwner().getFlagSource() != 1))) {
                              countryFlag = loadCountryBitmap(mapData.findCountry("L_LX"), (int) flagAreaWidth, (int) flagAreaHeight);
                          } else {
                              countryFlag = loadCountryBitmap(country, (int) flagAreaWidth, (int) flagAreaHeight);
                          }
                          if (countryFlag != null) {
                              canvas.drawBitmap(countryFlag, 2, (i + 1) * flagAreaHeight + rowTop - flagAreaHeight / 2.0F, new Paint());
                          }

                          String longDescriptionLeft = entry.getNote();
                          String longDescriptionPopular = detailA == 1 ? " (" + AppUtils.formatNumber(entry.getMaxScore()) + ")" : "";
                          String line = longDescriptionLeft + " " + AppUtils.formatNumber(entry.getScore()) + longDescriptionPopular;

                          int flagPixels = (int) flagAreaWidth;
                          TextLayout label = createLabel(textPaint, line, viewB4 - 2 - flagPixels - 2, (int)(flagAreaHeight * 1.0F));
                          label.draw(canvas, flagPixels + 4, (int)(rowTop + (i + 1) * flagAreaHeight - textPaint.getTextSize() / 2.0F));
                      }
                  }
              }
          }

          // Tutorial panel to the right of the list, above the bottom bar. It shows step n of m
          // with the tutorial message, and below that the current step's text.
          if (!tutorial.isFinished()) {
              float panelLeft = viewB4 + 10;
              int panelTop = viewHSB - iconSize * 4 + 10;
              float panelRight = viewB - 10;
              float panelBottom = viewHSB - iconSize * 2 - 10;
              Path p2 = new Path();
              p2.moveTo(panelLeft, panelTop);
              p2.lineTo(panelRight, panelTop);
              p2.lineTo(panelRight, panelBottom);
              p2.lineTo(panelLeft, panelBottom);
              p2.lineTo(panelLeft, panelTop);
              canvas.drawPath(p2, panelPaint);

              String tutorialText = getResources().getString(R.string.map_tutorial) + " " + AppUtils.formatNumber(tutorial.indexOfShown() + 1) + "/" + AppUtils.formatNumber(tutorial.stepCount()) + " " + tutorial.getMessage();
              int labelWidth = viewB - viewB4 - 2;
              int labelHeight = (int)(flagAreaHeight * 1.0F);
              int labelX = viewB4 + viewB16 - 2;
              TextLayout label2A = createLabel(textPaint, tutorialText, labelWidth, labelHeight);
              label2A.draw(canvas, labelX, panelTop);

              TextLayout label2B = createLabel(textPaint, tutorial.lastShownText(), labelWidth, labelHeight);
              label2B.draw(canvas, labelX, panelTop + iconSize9);
          }

          // Progress panel over the right three quarters, in detail mode with sub-mode A or B.
          if ((modeFlagShow < ProvinceData.LEVEL_REGION) && (detailA == 1)) {
              if ((modeSub == ProvinceData.SUB_A) || (modeSub == ProvinceData.SUB_B)) {
                  int listTop = iconSize * 2;
                  int listBottom = viewHSB - listTop;
                  Path p = new Path();
                  p.moveTo(viewB4 + 10, listTop + 10);
                  p.lineTo(viewB - 10, listTop + 10);
                  p.lineTo(viewB - 10, listBottom - 10);
                  p.lineTo(viewB4 + 10, listBottom - 10);
                  p.lineTo(viewB4 + 10, listTop + 10);
                  canvas.drawPath(p, panelPaint);

                  // progress1 40 with progress2 10 reads as the in-progress prefix, "40 %" and "
                  // [#10 %]". At 100 the prefix is dropped, and a progress2 of 0 adds nothing.
                  String status = progress2 > 0 ? " [#" + AppUtils.formatNumber(progress2) + " %]" : "";
                  String prefix = getResources().getString(R.string.map_in_progress) + " ";
                  status = (this.progress1 == 100 ? "" : prefix) + AppUtils.formatNumber(this.progress1) + " %" + status;

                  float rowHeight = 1.0F * flagAreaHeight;
                  int rowPixels = (int) rowHeight;
                  TextLayout label1 = createLabel(textPaint, status, viewB2 - 12, rowPixels);
                  label1.draw(canvas, viewB2 + viewB16 - 2, (int)(listTop + rowHeight - textPaint.getTextSize() / 2.0F) + 10);

                  if (mapData.getScores().size() > 0) {
                      //count how many rows fit, then show the last ones
                      int top = 0;
                      int noScores = 0;
                      for (int i = 0; i < mapData.getScores().size(); i++) {
                          ScoreEntry entry = (ScoreEntry) mapData.getScores().get(i);
                          top += 2;
                          if (listTop + top + (i + 2) * flagAreaHeight >= listBottom) {
                              break;
                          }
                          noScores++;
                      }

                      int resCount = 0;
                      top = 0;
                      // With 30 scores and 20 fitting rows, entries 10 to 29 are drawn.
                      for (int i = mapData.getScores().size() - noScores; i < mapData.getScores().size(); i++) {
                          ScoreEntry entry = (ScoreEntry) mapData.getScores().get(i);
                          top += 2;
                          float rowTop = listTop + top;
                          if ((resCount + 2) * flagAreaHeight + rowTop >= listBottom) {
                              return;
                          }
                          Territory country = mapData.findCountry(entry.getTitle());
                          Province province = mapData.findProvinceByTitle(entry.getTitle());

                          if (country != null) {
                              Bitmap countryFlag;
                              if (((country.getFlagResource() <= 0) || (country.getOwner().getFlagSource() != 0)) &&
                                      ((country.getFlagResource() != 0) || (country.getOwner().getFlagSource() != 1))) {
                                  countryFlag = loadCountryBitmap(mapData.findCountry("L_LX"), (int) flagAreaWidth, (int) flagAreaHeight);
                              } else {
                                  countryFlag = loadCountryBitmap(country, (int) flagAreaWidth, (int) flagAreaHeight);
                              }
                              if (countryFlag != null) {
                                  canvas.drawBitmap(countryFlag, viewB4 + 12, (resCount + 1) * flagAreaHeight + rowTop - flagAreaHeight / 2.0F + 10.0F, new Paint());
                              }

                              String yearLegend;
                              // Positive scores get a "+", zero and negative scores get no prefix,
                              // and -9999 shows no number at all.
                              if (entry.getScore() > 0) {
                                  yearLegend = "+";
                              } else {
                                  if (entry.getScore() != 0) {
                                      entry.getScore();
                                  }
                                  yearLegend = "";
                              }
                              yearLegend = yearLegend + (entry.getScore() == -9999 ? "" : AppUtils.formatNumber(entry.getScore()));

                              // Each line adds the gains and losses of the province whose title
                              // matches the entry.
                              String longDescriptionLeft = entry.getNote() + " " + yearLegend + " (+" + province.getGains() + "/-" + province.getLosses() + ")";
                              AppUtils.log("VON56", longDescriptionLeft, false);

                              int flagPixels = (int) flagAreaWidth;
                              TextLayout label = createLabel(textPaint, longDescriptionLeft, viewB2 - 2 - flagPixels - 2, rowPixels);
                              // resCount advances before drawing, so the text for row r sits r + 1
                              // flag heights down, level with its flag.
                              resCount++;
                              label.draw(canvas, viewB4 + 2 + flagPixels + 12, (int)(rowTop + resCount * flagAreaHeight - textPaint.getTextSize() / 2.0F) + 10);
                          }
                      }
                      return;
                  }
              }
          }

      } catch (Exception ex) {

      }
  }

  /**
   * Enlarges the tile and flag sizes once per view to fit the screen. Tiles are compared with 1/40
   * of the height and flags with 1/20. Each grows by 1.5 and then by 2 while the size times that
   * factor stays below the limit. At 1920 px, a 24 tile becomes 36 (limit 48), and a 30 flag
   * becomes 45 and then 90 (limit 96).
   */
  private void updateDisplaySize() {
      if (!sizesScaled) {
          int flagLimit = getViewHeight(false, false) / 20;
          int tileLimit = getViewHeight(false, false) / 40;

          if (tileHeight * 1.5 < tileLimit) {
              tileWidth = tileWidth * 150 / 100;
              tileHeight = tileHeight * 150 / 100;
          }
          if (tileHeight * 2.0 < tileLimit) {
              tileWidth = tileWidth * 200 / 100;
              tileHeight = tileHeight * 200 / 100;
          }

          if (flagHeight * 1.5 < flagLimit) {
              flagWidth = flagWidth * 150 / 100;
              flagHeight = flagHeight * 150 / 100;
          }
          if (flagHeight * 2.0 < flagLimit) {
              flagWidth = flagWidth * 200 / 100;
              flagHeight = flagHeight * 200 / 100;
          }

          sizesScaled = true;
      }
  }

  /**
   * Returns the icon from the cache, or loads the resource scaled to the given size and caches it.
   * The key is the type letter plus the id, without the size, so later calls get the size used by
   * the first load.
   */
  private Bitmap loadIcon(int iconType, int iconId,
                          float width,
                          float height
  ) {
      Bitmap returnValue;
      String bmpName = (iconType == 1 ? "b" : "s") + AppUtils.formatNumber(iconId);

      BitmapDrawable d = bitmapCache.getBitmap(bmpName);
      if (d == null) {
          returnValue = AppUtils.loadScaledBitmap(context.getResources(), iconId, 1,
                  (int)(width),
                  (int)(height),
                  "aaa", true).icon;
          CachedBitmapDrawable holder = new CachedBitmapDrawable(getResources(), returnValue);

          bitmapCache.putBitmap(bmpName, holder);
      } else returnValue = d.getBitmap();

      return returnValue;
  }

  /**
   * Returns a country flag of the given size from the cache, or builds it. Flag source 0 scales
   * the flag resource; any other source renders from the database and falls back to a preview from
   * the owner's description. A null result is not cached, so it is tried again on the next call.
   */
  private Bitmap loadCountryBitmap(Territory country, float width, float height) {
      Bitmap returnValue;

          // The key joins width, height and the owner's createdAt, so each size of the same flag
          // is cached separately.
          String cacheKey = AppUtils.floatToString(width) + AppUtils.floatToString(height) + AppUtils.longToString(country.getOwner().getCreatedAt());

          CachedBitmapDrawable holder = bitmapCache.getBitmap(cacheKey);

          if (holder == null) {
              if (country.getOwner().getFlagSource() == 0) {
                  returnValue = AppUtils.loadScaledBitmap(context.getResources(), country.getFlagResource(), 1,
                          (int)(width),
                          (int)(height),
                          "aaa", true).icon;
              } else {
                  IconLoader imageLoader = new IconLoader(context);

                  returnValue = DatabaseQueries.renderBitmap(mapApp, country.getOwner().getCreatedAt(),
                          (int)(width),
                          (int)(height),
                          true);
                  if (returnValue == null) {
                      returnValue = imageLoader.renderPreview(country.getOwner().getDescription(), null, null,
                              (int)(width),
                              (int)(height)
                      );
                  }
              }
              if (returnValue != null) holder = new CachedBitmapDrawable(getResources(), returnValue);
              if (holder != null) bitmapCache.putBitmap(cacheKey, holder);
          } else returnValue = holder.getBitmap();

      return returnValue;
  }

  /**
   * Returns the laid-out TextLayout; callers choose where to draw it.
   */
  private TextLayout createLabel(Paint textMeter, String text, int width, int height) {
      TextLayout textLayout = new TextLayout(textMeter);
      //retry at half size when the text does not fit
      int paragraphHeight = textLayout.layout(text, width, height);
      if (paragraphHeight == 0) {
          textLayout.layout(text, width / 2, height / 2);
      }
      return textLayout;
  }

  /**
   * Clears the chosen country, status, type, selection and every positive shape state.
   * pendingSelect is left true and the phase is set to 2.
   */
  private void resetSelection() {
      this.statusMap = 0;
      this.polygonStatus = 0;
      this.configureMapSetType = 0;
      this.polygonCountryCode = "";
      this.polygonCountry = null;
      this.pendingPolygon = 0L;
      this.selectedPolygon = 0L;
      this.pendingSelect = true;
      this.renderMode = 2;
      this.resetSelectionState(0, 0);
  }

    /**
     * Draws one frame: background, viewport transform, shape passes from back to front, region
     * badges and the panel. forceRender skips applyViewport and the badges and draws every border
     * regardless of the screen. Returns the canvas, or null when none was given; any exception
     * ends the frame early.
     */
    private Canvas drawMap(Canvas canvas, boolean forceRender, int renderModeCurrent)
    {
      try {
          // Runs first, so badge and flag sizes are settled before drawing; after the first call
          // it returns at once.
          updateDisplaySize();
          String tag = "1" + "a";
          if (canvas == null) return null;
          // Black for the coloured map, white for the plain one.
          if (this.backgroundType == 1) {
              canvas.drawRGB(0, 0, 0);
          } else {
              canvas.drawRGB(255, 255, 255);
          }
          tag += "b";

          // Scale 12 uses the detailed borders, and scale 5 the overview ones.
          if (this.scale >= scaleThreshold) {
              zoomLevel = 1;
          } else {
              zoomLevel = 2;
          }

          // Without forceRender the shapes are moved to the current pan and scale; with it they
          // stay where the last frame left them.
          if (!forceRender) {
              applyViewport();
          }
          tag += "2";

          // The reference shapes must be in the map data, since their ids are read on every frame.
          TerritoryShape shapeA = mapData.findShape(refShapeA.getInfo().getId());
          TerritoryShape shapeB = mapData.findShape(refShapeB.getInfo().getId());
          mapWidth = viewport.measure(shapeA, shapeB);
          TerritoryShape shapeC = mapData.findShape(refShapeC.getInfo().getId());
          mapHeight = viewport.measure(shapeC, shapeC);
          logState("VON3");

          // store the drawn state so the render thread can detect changes
          this.prevTranslateX = translateX;
          this.prevTranslateY = translateY;
          this.prevScale = scale;
          this.prevOffsetX = offsetX;
          this.prevOffsetY = offsetY;

          // Snapshot of the touched shape, the selection and the pressed button this frame shows,
          // which the render thread compares with the live values.
          this.lastPolygon = pendingPolygon;
          long lastPolygon2 = this.selectedRegion = this.selectedPolygon;
          this.lastHitOverlay = hitOverlay;

          TerritoryShape selectedShape = mapData.findShape(lastPolygon2);

          if (this.centerShape == null) this.centerShape = mapData.findShape("T_OC01");

          // Borders show when the T_OC01 shape is taller than the screen, or, with a preference
          // set, once scale * 100 reaches it. A preference of 300 at scale 2.5 gives 250, so
          // borders are hidden.
          int mapViewHeight = getViewHeight(true, false);
          int screenHeight = getViewHeight(false, true);
          if (borderZoomPercent == 0 ? mapViewHeight > screenHeight : borderZoomPercent <= scale * 100.0F) {
              this.labelLevel = 1;
          } else {
              this.labelLevel = 0;
          }

        tag += "3";

        // Seas and oceans are drawn first so that land covers their edges.
        for (int i = 0; i < viewport.shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) viewport.shapes.get(i);

            if (shape != null && shape.getKind() == MapShape.SEA || shape.getKind() == MapShape.OCEAN) {
                shape.getCode().equals("T_OC");
                drawShapes(canvas, shape, shape.getInfo().getId() == selectedPolygon, shape.getInfo().getId() == pendingPolygon, forceRender, renderModeCurrent);
            }
        }
        tag += "3";

        // Layer 0 land and dependency shapes, leaving out any shape with the selected shape's
        // code.
        for (int i = 0; i < viewport.shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) viewport.shapes.get(i);

            if ((shape.getLayer() == 0) && ((shape.getKind() == MapShape.LAND) || (shape.getKind() == MapShape.DEPENDENCY))
                    && (selectedShape != null && !selectedShape.getInfo().getCode().equals(shape.getInfo().getCode()) || selectedShape == null)) {
                drawShapes(canvas, shape, shape.getInfo().getId() == selectedPolygon, shape.getInfo().getId() == pendingPolygon, forceRender, renderModeCurrent);
            }
        }
        tag += "4";
        //the selected shape is drawn over its neighbours
        if (selectedShape != null && (selectedShape.getKind() == MapShape.LAND || selectedShape.getKind() == MapShape.DEPENDENCY)) {
            drawShapes(canvas, selectedShape, selectedShape.getInfo().getId() == selectedPolygon, selectedShape.getInfo().getId() == pendingPolygon, forceRender, renderModeCurrent);
        }

        tag += "3";
        // Layer 1 shapes are drawn after the selected one and still cover it.
        for (int i = 0; i < viewport.shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) viewport.shapes.get(i);

            if ((shape.getLayer() == 1) && ((shape.getKind() == MapShape.LAND) || (shape.getKind() == MapShape.DEPENDENCY))
                    && (selectedShape != null && !selectedShape.getInfo().getCode().equals(shape.getInfo().getCode()) || selectedShape == null)) {
                drawShapes(canvas, shape, shape.getInfo().getId() == selectedPolygon, shape.getInfo().getId() == pendingPolygon, forceRender, renderModeCurrent);
            }
        }

        tag += "5";
        // Markers are drawn above all land.
        for (int i = 0; i < viewport.shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) viewport.shapes.get(i);
            if (shape.getKind() == MapShape.MARKER) {
                drawShapes(canvas, shape, shape.getInfo().getId() == selectedPolygon, shape.getInfo().getId() == pendingPolygon, forceRender, renderModeCurrent);
            }
        }

        tag += "6";
        // Badges are skipped in forced renders, and a town that fails loses only its own badges.
        if (!forceRender) {
            for (int i = 0; i < mapData.getTowns().size(); i++) {
                TerritoryState region = (TerritoryState) mapData.getTowns().get(i);
                try {
                    drawRegionBadges(canvas, region);
                } catch (Exception e) {
                }
            }
        }

        tag += "7";
        // The panel is drawn last so that it covers the map.
        drawInfoPanel(canvas, mapData.getGroup(viewGroup), selectedPolygon, renderModeCurrent);
      } catch (Exception e) {

      }
      return canvas;
    }

  private void logState(String position) {
      AppUtils.floatToString(this.offsetX);
      AppUtils.floatToString(this.offsetY);
      AppUtils.floatToString(this.deltaX);
      AppUtils.floatToString(this.deltaY);
      AppUtils.floatToString(this.translateX);
      AppUtils.floatToString(this.translateY);
      AppUtils.formatFloat(this.scale, "%.2f");
      AppUtils.formatFloat(this.prevScale, "%.2f");
      AppUtils.floatToString(this.movePoint.x);
      AppUtils.floatToString(this.movePoint.y);
      AppUtils.floatToString(this.prevOffsetX);
      AppUtils.floatToString(this.prevOffsetY);
      AppUtils.floatToString(this.prevTranslateX);
      AppUtils.floatToString(this.prevTranslateY);
  }

  /**
   * Keeps the map point under the zoom centre fixed. The centre is taken back to map units with
   * the previous translate, scale and offset, then forward with the current ones, and the pan is
   * shifted by how far that point moved. It only acts when the scale changed or a pinch is in
   * progress.
   */
  private void applyDragOffset() {
      float x = viewport.screenToMap(offsetX, prevTranslateX, prevScale, prevOffsetX);
      float y = viewport.screenToMap(offsetY, prevTranslateY, prevScale, prevOffsetY);

      float x2 = viewport.mapToScreen(x, translateX, this.scale, offsetX);
      float y2 = viewport.mapToScreen(y, translateY, this.scale, offsetY);

      //keep the zoom centre in place when the scale changed
      if ((this.prevScale != this.scale) || (this.startX != 0.0F)) {
          this.translateX -= (x2 - this.offsetX);
          this.translateY -= (y2 - this.offsetY);
      }
  }

  /**
   * Draws an optional bitmap at (x + 2, y) with the label centred below it. A label that doesn't
   * lay out in the box is laid out again at two thirds of the height.
   */
  private void drawLabel(Canvas canvas, int x, int y,
                         int width, int height,
                         float textSize, String label, String description,
                         Bitmap bitmap
  ) {
      Paint paint = new Paint();
      paint.setColor(Color.WHITE);
      paint.setAntiAlias(true);
      paint.setTextSize(textSize);

      TextLayout line = new TextLayout(paint);
      TextLayout line2 = new TextLayout(paint);

      int iconWidth;
      int iconHeight;
      if (bitmap != null) {
          iconWidth = bitmap.getWidth();
          iconHeight = bitmap.getHeight();
      } else {
          iconWidth = 0;
          iconHeight = 0;
      }
      int textSize0 = line.layout(label, width, height);
      if (textSize0 == 0) {
          textSize0 = line.layout(label, width, (int) (height / 1.5F));
      }
      int textWidth = (int)paint.measureText(label, 0, label.length());

      Paint paint2 = new Paint();
      paint2.setColor(Color.BLUE);
      paint2.setStyle(Paint.Style.FILL);
      paint2.setAlpha(165);
      paint2.setAntiAlias(true);

      textSize0 += 2;
      int iconX = x + 2;
      // The icon is centred on the text height plus 2 px.
      int iconY = y + textSize0 / 2 - iconHeight / 2;
      if (bitmap != null) {
          canvas.drawBitmap(bitmap, iconX, iconY, new Paint());
      }

      // The text is centred on the icon: a 24 px icon with 60 px of text starts the text 18 px
      // left of the icon.
      int textX = iconX + iconWidth / 2 - textWidth / 2;

      if (!label.equals("")) {
          line.draw(canvas, textX, iconY + iconHeight + 1);
      }

      // The description strip is drawn only when a description is given.
      if (!description.equals("")) {
          int descriptionY = y + textSize0;
          canvas.drawRoundRect(new RectF(x, descriptionY + 1, textWidth + x + 2, textSize0 + descriptionY + 1), 4.0F, 4.0F, paint2);
          line2.draw(canvas, x + 4 + iconWidth, descriptionY + 2);
      }
  }

  /**
   * With selection true, returns the height of the T_OC01 shape, taken as the vertical distance
   * between points 0 and 2 of its first border, or the viewport's max Y when that shape is
   * missing. Otherwise fixed true gives a fresh measure, and false gives the first non-zero
   * measure, cached.
   */
  public int getViewHeight(boolean selection, boolean fixed) {
      int returnValue;
      if (!selection) {
          if (fixed) {
              returnValue = getMeasuredHeight();
          } else {
              if (cachedHeight == 0) {
                  cachedHeight = getMeasuredHeight();
              }
              returnValue = cachedHeight;
          }
      } else {
          TerritoryShape shapeInfo = mapData.findShape("T_OC01");

          float y;
          if (shapeInfo != null) {
              MapBorder border = (MapBorder) shapeInfo.getBorders().get(0);
              BorderPoint p = (BorderPoint) border.coordinates.get(0);
              BorderPoint p2 = (BorderPoint) border.coordinates.get(2);
              y = Math.abs(p.y - p2.y);
          } else {
              y = viewport.getMaxY();
          }

          returnValue = (int) y;
      }
      return returnValue;
  }

  /**
   * Returns a placement with the shape's centre, size and code, or null for -1 or for an id not in
   * the viewport.
   */
  public MapPlacement findPlacement(long shapeId) {
      if (shapeId != -1L) {
          for (int i = 0; i < this.viewport.shapes.size(); i++) {
              TerritoryShape shapeInfo = (TerritoryShape)this.viewport.shapes.get(i);
              if (shapeId == shapeInfo.getInfo().getId()) {
                  return new MapPlacement(shapeInfo.getCenter().x, shapeInfo.getCenter().y,
                          shapeInfo.getCenter().width, shapeInfo.getCenter().height,
                          shapeInfo.getInfo().getCode()
                  );
              }
          }
      }
      return null;
  }

    /**
     * Works like getViewHeight for widths, except that the measured width is always the cached one
     * when selection is false.
     */
    public int getViewWidth(boolean selection) {
      int returnValue;
      if (!selection) {
          if (cachedWidth == 0) {
              cachedWidth = getMeasuredWidth();
          }
          returnValue = cachedWidth;
      } else {
          TerritoryShape shapeInfo = mapData.findShape("T_OC01");

          float x;
          if (shapeInfo != null) {
              MapBorder border = (MapBorder) shapeInfo.getBorders().get(0);
              BorderPoint p = (BorderPoint) border.coordinates.get(0);
              BorderPoint p2 = (BorderPoint) border.coordinates.get(2);
              x = Math.abs(p.x - p2.x);
          } else {
              x = viewport.getMaxX();
          }
          returnValue = (int) x;
      }
      return returnValue;
    }

  /**
   * With force true all overlays are thrown away so drawInfoPanel builds them again with current
   * labels; they are cleared between the render thread's frames. Setting the frame time and
   * clearing renderCount makes the render thread draw a full frame.
   */
  public void refreshMap(boolean force) {
      // The holder lock is the one the render thread holds while drawing, so the list is never
      // emptied during a frame.
      if (force) {
          synchronized (holder) {
              overlays.clear();
          }
      }
      renderThread.setLastFrameTime(DateUtils.currentTimeMillis());
      renderCount = 0L;
  }

  /**
   * Passes the level to the viewport only. zoomLevel, which picks the border set, is still set by
   * drawMap from the scale.
   */
  public void setZoomLevel(int value) {
      viewport.setLevel(value);
  }

  /**
   * Relabels countries from the records, using the ISO label when isISO3166 is true and the plain
   * label otherwise. It then stores the level counts and rebuilds the overlays, whose back and
   * next buttons depend on those counts.
   */
  public void loadRecords(List records, int countryCount, int level, int keptLevels, int provinceCount,
                          boolean isISO3166) {
      for (int i = 0; i < records.size(); i++) {
          CountryRecord data = (CountryRecord) records.get(i);

          String targetCode = data.getIsoLabel();
          if (!isISO3166) targetCode = data.getLabel();

          mapData.setCountryLabel(data.getCountryCode(), targetCode);
      }

      this.countryCount = countryCount;
      this.keptLevels = keptLevels;
      this.provinceCount = provinceCount;
      this.level = level;
      refreshMap(true);
  }

  /**
   * The type feeds the summary button's text, which is baked into the overlays, so showing a
   * change needs refreshMap(true).
   */
  public void setConfigureType(int configureMapType, boolean forceRedraw) {
      configureMapSetType = configureMapType;
      if (forceRedraw) {
          //clear all icons with old data
          refreshMap(true);
      }
  }

  /**
   * Relabels one country, one region or a list, depending on cmdType; other types change no
   * labels. It then stores the counts. includeTutorial is passed as refreshMap's force flag, so
   * the overlays are rebuilt only when it is true.
   */
  public void applyCommand(String countryId, String countryCode, int cmdType, int countryCount,
                           int level, int keptLevels, int provinceCount,
                           boolean includeTutorial,
                           List records
                           )
  {
      if (cmdType == ProvinceData.CMD_SET_ONE) {
          mapData.setCountryLabel(countryId, countryCode);
      } else if (cmdType == ProvinceData.CMD_SET_TWO) {
          mapData.setRegionLabel(countryId, countryCode);
      } else if (cmdType == ProvinceData.CMD_SET_LIST) {
          mapData.setLabelList(countryCode, records);
      }

      this.countryCount = countryCount;
      this.keptLevels = keptLevels;
      this.provinceCount = provinceCount;
      this.level = level;
      refreshMap(includeTutorial);
  }

  /**
   * Chooses the country by code, or none for an empty code, and clears the shape selection without
   * touching shape states. focus restarts the blink at phase 2, applyFilter redraws, and
   * centerOnSelection asks for centring, which only moves the map when a shape is selected.
   */
  public void selectCountry(String countryCode, int status,
                            boolean applyFilter,
                            boolean focus,
                            boolean centerOnSelection
                            )
  {
      polygonCountryCode = countryCode;
      if (!countryCode.equals("")) {
          polygonCountry = mapData.findCountry(polygonCountryCode);
      } else {
          polygonCountry = null;
      }
      polygonStatus = status;
      selectedPolygon = 0L;
      pendingPolygon = 0L;

      if (focus) {
          renderMode = 2;
      }
      if (applyFilter) {
          refreshMap(false);
      }
      if (centerOnSelection) {
          centerPending = true;
      }
  }

  /**
   * Sets the status and restarts the choose step at polygonStatus 0. Status 0 also forgets the
   * chosen country.
   */
  public void setStatus(int modeMapStatus, boolean forceRedraw) {
      this.statusMap = modeMapStatus;
      polygonStatus = 0;
      if (modeMapStatus == 0) {
          polygonCountryCode = "";
          polygonCountry = null;
      }
      if (forceRedraw) {
          //clear all icons with old data
          refreshMap(true);
      }
  }

  /**
   * Button labels and visibility depend on the mode, so forceRedraw rebuilds the buttons.
   */
  public void setModeFlag(int modeFlagShow, boolean forceRedraw) {
      this.modeFlagShow = modeFlagShow;
      if (forceRedraw) {
          //clear all icons with old data
          refreshMap(true);
      }
  }

  public void setModeMap(int modeMapShow, boolean forceRedraw) {
      this.modeMapShow = modeMapShow;
      if (forceRedraw) {
          //clear all icons with old data
          refreshMap(true);
      }
  }

  /**
   * Sets a target scale for the render thread. A centred zoom acts only when the previous call
   * came within 100 ms; otherwise it just stamps the time and returns. Zooming in multiplies the
   * scale by zoomStep * 1.2 and zooming out by zoomStep * 0.9, clamped to the limits, so scale 5
   * with step 1 gives 6 or 4.5.
   */
  public void zoom(boolean zoomIn, boolean zoomCenter, float zoomStep) {
      if (zoomCenter && ((DateUtils.currentTimeMillis() - lastTime) > 100L)) {
          lastTime = DateUtils.currentTimeMillis();
          return;
      }
      lastTime = DateUtils.currentTimeMillis();
      float newScaleFactor;
      if (zoomIn) {
          newScaleFactor = zoomStep * 1.2F;
          if ((getScale() * newScaleFactor) < getMaxScale())
              newScaleFactor = getScale() * newScaleFactor;
          else
              newScaleFactor = getMaxScale();
      } else {
          newScaleFactor = zoomStep * 0.9F;
          if ((getScale() * newScaleFactor) > getMinScale())
              newScaleFactor = getScale() * newScaleFactor;
          else
              newScaleFactor = getMinScale();
      }
      //the render thread applies the target on its next cycle
      if (!animating) {
          // The centre is the current offset when both coordinates are non-zero, or the view
          // centre otherwise.
          if ((offsetX != 0.0F) && (offsetY != 0.0F)) {
              targetX = offsetX;
              targetY = offsetY;
          } else {
              targetX = getViewWidth(false) / 2;
              targetY = getViewHeight(false, true) / 2;
          }
          targetScale = newScaleFactor;
          animating = true;
      }
  }

  /**
   * Marks shape states for the selection. In the owners view, actions A and B occupy the shape, and actions
   * B and C mark every neighbour with KIND_D. In the diplomacy view the selected shape gets dsSelfA, the other
   * regions of its province's country get dsSelfB, and every region of a related country gets that
   * relation's code.
   */
  public void applyPlayerAction(int viewMode, int action) {
      // Any failure, such as a shape without a province, stops the marking at that point.
      try {
          if (selectedPolygon > 0L) {
              TerritoryShape selectedShape = mapData.findShape(selectedPolygon);

              // The map data is told which shape is selected before any state is marked.
              mapData.selectShape(selectedShape.getInfo().getId());

              if (viewMode == VIEW_MODE_OWNERS) {
                  if ((action == ACTION_A) || (action == ACTION_B)) {
                      selectedShape.setState(KIND_A);
                  }
                  if (((action == ACTION_B) || (action == ACTION_C)) &&
                          (selectedShape.getNeighbors().size() > 0)) {
                      for (int i = 0; i < selectedShape.getNeighbors().size(); i++) {
                          NeighborLink info = (NeighborLink) selectedShape.getNeighbors().get(i);
                          mapData.findShape(info.getTarget().getId()).setState(KIND_D);
                      }
                  }

              } else if (viewMode == VIEW_MODE_DIPLOMACY) {

                  Province province = mapData.findProvinceByShape(selectedShape.getInfo().getId());

                  //mark the regions of the player's country
                  ArrayList countryRegions = mapData.findRegionsByCountry(province.getOwner().getName());

                  mapData.findShape(selectedShape.getInfo().getId()).setState(DiplomacyState.dsSelfA.getCode());

                  for (int i = 0; i < countryRegions.size(); i++) {
                      TerritoryState n = (TerritoryState) countryRegions.get(i);
                      if (n.getInfo().getId() != selectedShape.getInfo().getId()) {
                          mapData.findShape(n.getInfo().getId()).setState(DiplomacyState.dsSelfB.getCode());
                      }
                  }

                  //mark the regions of countries in a relation
                  ArrayList relations = mapData.findRelations(province);
                  for (int i = 0; i < relations.size(); i++) {
                      TurnSpan relation = (TurnSpan) relations.get(i);
                      ArrayList relationRegions = mapData.findRegionsByCountry(relation.getEndTurn());
                      // Every region of the related country takes the relation's state code.
                      int stateCode = relation.getState().getCode();
                      for (int j = 0; j < relationRegions.size(); j++) {
                          TerritoryState region = (TerritoryState) relationRegions.get(j);
                          mapData.findShape(region.getInfo().getId()).setState(stateCode);
                      }
                  }
              }
          }

      } catch (Exception e) {
      }
  }

  /**
   * Stores the view, action, group, status, detail flag and type. It then clears every shape mark
   * and reapplies the action, so the marks match the new view.
   */
  public void setViewAction(int viewMode2, int action, int group, int statusMap, boolean forceRedraw,
                            int detailA, int configureType) {
      this.viewMode = viewMode2;
      this.viewAction = action;
      this.viewGroup = group;
      this.statusMap = statusMap;
      this.detailA = detailA;
      this.configureMapSetType = configureType;

      if (statusMap == 0) polygonStatus = 0;
      this.resetSelectionState(0, 0);
      applyPlayerAction(viewMode, viewAction);

      if (forceRedraw) {
          refreshMap(false);
      }
  }

  public void setSubModeValue(int modeSub, boolean forceRedraw) {
      if (modeSub != 0) this.modeSub = modeSub;

      if (forceRedraw) {
          refreshMap(false);
      }
  }

  public void setViewState(
      float translateX, float translateY, float _scale,
      float offsetX, float offsetY, long polygonId,
      boolean forceRedraw) {

      // Setting centerPending makes the render thread centre on the selected shape on its next
      // cycle. The offset is copied into the previous offset so applyDragOffset only corrects for
      // the scale.
      this.centerPending = true;
      this.translateX = translateX;
      this.translateY = translateY;
      scale = _scale;
      prevScale = _scale;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.prevOffsetX = offsetX;
      this.prevOffsetY = offsetY;

      // prevScale already equals the new scale and the offsets match, so this moves the pan only
      // while a pinch is in progress.
      this.applyDragOffset();

      // A non-zero polygon id selects that shape, switches to the owners view and marks the shape
      // for the current action.
      if (polygonId != 0L) {
          this.selectedPolygon = polygonId;
          this.pendingSelect = true;
          this.renderMode = 2;

          viewMode = VIEW_MODE_OWNERS;
          applyPlayerAction(viewMode, viewAction);
      }

      if (forceRedraw) {
          renderThread.setLastFrameTime(DateUtils.currentTimeMillis());
          // With forceRedraw the render thread draws a full frame on its next cycle.
          renderCount = 0L;
      }
  }

  /**
   * Sets the score of the first entry whose title matches the code; if none matches, nothing
   * changes.
   */
  public void updateScore(String code, int value) {
      for (int i = 0; i < mapData.getScores().size(); i++) {
          ScoreEntry score = (ScoreEntry) mapData.getScores().get(i);
          if (score.getTitle().equals(code)) {
              score.setScore(value);
              break;
          }
      }
  }

  public TutorialManager getActualTutorial() {
      return tutorial;
  }

  public int getConfigureMapSetType() {
      return configureMapSetType;
  }

  public float getMaxScale() {
      return maxScale;
  }

  public float getMinScale() {
      return minScale;
  }

  public int getModeFlagShow() {
      return modeFlagShow;
  }

  public int getModeMapShow() {
      return modeMapShow;
  }

  public String getPolygonCountryCodeSetMap() {
      return polygonCountryCode;
  }

  public int getPolygonSelectedStatusMap() {
      return polygonStatus;
  }

  public float getScale() {
      return scale;
  }

  public long getSelectedPolygon() {
      return selectedPolygon;
  }

  public int getStatusMap() {
      return statusMap;
  }

    /**
     * The render thread calls this directly with its locked canvas, drawing with the current blink
     * phase and never with forceRender.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        try {
            drawMap(canvas, false, this.renderMode);
        } catch (Exception ex) {

        }
    }

  /**
   * Always reports the click as handled.
   */
  @Override
  public boolean performClick() {
      super.performClick();
      return true;
  }

  /**
   * Appends a new entry that copies the label, title and note of the entry found by the owner's
   * name, with the given value. Each call adds one more entry, and a null country adds nothing.
   */
  public void addScore(Territory country, int value) {
      if (country != null) {
          ScoreEntry score = mapData.findScore(country.getOwner().getName());
          ScoreEntry entry = new ScoreEntry(score.getLabel(), score.getTitle(), score.getNote(), value);
          mapData.getScores().add(entry);
      }
  }

  public void setOnItemClickListener(OnItemClickListener _listener) {
      this.listener = _listener;
  }

  /**
   * Clamps to 0..100, so -5 stores 0 and 150 stores 100.
   */
  public void setProgress1(int prog1) {
      if (prog1 < 0) {
          prog1 = 0;
      } else if (prog1 > 100) {
          this.progress1 = 100;
          return;
      }
      this.progress1 = prog1;
  }

  public void setProgress2(int prog2) {
      if (prog2 < 0) {
          prog2 = 0;
      } else if (prog2 > 100) {
          this.progress2 = 100;
          return;
      }
      this.progress2 = prog2;
  }

  /**
   * Called by drawMap on each non-forced frame. The offset is removed before applyScale and added
   * back after it, then the pan is added, and alignTo with the T_OC01 shape runs last.
   */
  public void applyViewport() {
      this.viewport.shiftOrigin(zoomLevel, -offsetX, -offsetY);
      this.viewport.applyScale(zoomLevel, scale);
      this.viewport.shift(zoomLevel, offsetX, offsetY);
      this.viewport.shift(zoomLevel, translateX, translateY);

      TerritoryShape worldShape = mapData.findShape("T_OC01");
      viewport.alignTo(worldShape);
  }

  public void clearScores() {
      mapData.getScores().clear();
  }

  /**
   * Type 0 clears every positive shape state, or, with a non-zero value, only the states equal to
   * it; value KIND_D clears the neighbour marks and keeps the rest. Type 1 clears the selected
   * shape and its neighbours. Any error ends the reset at that point.
   */
  public void resetSelectionState(int resetType, int resetValue) {
      try {
          if (resetType == 0) {
              for (int i = 0; i < this.viewport.shapes.size(); i++) {
                  TerritoryShape shapeInfo = (TerritoryShape) this.viewport.shapes.get(i);
                  if ((shapeInfo.getState() > 0) && ((resetValue == 0) || (shapeInfo.getState() == resetValue))) {
                      shapeInfo.setState(0);
                  }
              }
          }
          if (resetType == 1) {
              if (selectedPolygon > 0L) {
                  TerritoryShape selectedShape = mapData.findShape(selectedPolygon);
                  if (selectedShape.getNeighbors().size() > 0) {
                      for (int i = 0; i < selectedShape.getNeighbors().size(); i++) {
                          NeighborLink info = (NeighborLink) selectedShape.getNeighbors().get(i);
                          mapData.findShape(info.getTarget().getId()).setState(0);
                      }
                  }
                  selectedShape.setState(0);
              }
          }
      } catch (Exception e) {
      }
  }

  /**
   * Resets the tutorial and the whole selection. forceRedraw rebuilds the buttons, which also
   * re-enables any that a tutorial step switched off.
   */
  public void resetTutorial(boolean forceRedraw) {
      TutorialManager currentTutorial = this.tutorial;
      if (currentTutorial != null) {
          currentTutorial.reset();
          resetSelection();
      }
      if (forceRedraw) {
          refreshMap(true);
      }
  }

  /**
   * Fills the tutorial with the steps of the chosen type, each tying an overlay id to its text,
   * then shows the first step and clears the selection. Any other type gets no steps.
   */
  public void startTutorial(int type) {
      TutorialManager currentTutorial = this.tutorial;
      if (currentTutorial != null) {
          currentTutorial.reset();
          TutorialManager.TutorialStep tutorialType = TutorialManager.TutorialStep.fromId(type);
          this.tutorial.setStep(tutorialType);
          switch (tutorialType) {
              case TUTORIAL_CONQUERING_SINGLE_PROVINCE:
                  this.tutorial.setMessage(getResources().getString(R.string.map_tutorial_province));
                  // Steps are highlighted in the order they are added: status, choose icon, hint
                  // slot, and then SLOT_PREV.
                  this.tutorial.addStep(ProvinceData.ROW_STATUS, getResources().getString(R.string.map_step_start));
                  this.tutorial.addStep(ProvinceData.ROW_ICON_A, getResources().getString(R.string.map_step_choose));
                  this.tutorial.addStep(ProvinceData.SLOT_HINT, getResources().getString(R.string.map_step_province));
                  this.tutorial.addStep(ProvinceData.SLOT_PREV, getResources().getString(R.string.map_step_end));
                  break;
              case TUTORIAL_CONQUERING_COUNTRY_PROVINCES:
                  this.tutorial.setMessage(getResources().getString(R.string.map_tutorial_country));
                  this.tutorial.addStep(ProvinceData.ROW_STATUS, getResources().getString(R.string.map_step_start));
                  this.tutorial.addStep(ProvinceData.ROW_SUMMARY, getResources().getString(R.string.map_step_scope));
                  this.tutorial.addStep(ProvinceData.ROW_ICON_A, getResources().getString(R.string.map_step_choose));
                  this.tutorial.addStep(ProvinceData.SLOT_HINT, getResources().getString(R.string.map_step_country));
                  this.tutorial.addStep(ProvinceData.SLOT_PREV, getResources().getString(R.string.map_step_end));
                  break;
              default:
                  break;
          }
          this.tutorial.showFirst();
          resetSelection();
      }
  }

    /**
     * Draws frames while running. Each cycle applies a pending zoom, draws only blink frames when
     * nothing changed, and otherwise centres if asked and draws a full frame paced by the scale.
     * It reads and writes the enclosing MapView's fields directly.
     */
    protected class RenderThread extends Thread {
      private long lastDrawTime;
      private Canvas canvas;
      private SurfaceHolder holder;
      private MapView view;
      private boolean running;
      /**
       * lastFrameTime opens a one-second window for full frames, lastRenderTime spaces out the
       * blink frames, and lastDrawTime paces the full frames.
       */
      private long lastFrameTime;
      private long lastRenderTime;

      public RenderThread(SurfaceHolder holder, MapView aView) {
          this.holder = holder;
          this.view = aView;
          this.running = false;
          lastFrameTime = DateUtils.currentTimeMillis();
          lastRenderTime = 0L;
      }

      public void setLastFrameTime(long l) {
          lastFrameTime = l;
      }

      public void setRunning(boolean status) {
          running = status;
      }

      @Override
      public void run() {
          while (running) {
              canvas = null;
              // Applies a zoom from zoom(). The new offset also becomes the previous one, so
              // applyDragOffset corrects the pan for the scale change about that point.
              if (animating) {
                  scale = targetScale;
                  offsetX = targetX;
                  offsetY = targetY;
                  prevOffsetX = offsetX;
                  prevOffsetY = offsetY;
                  applyDragOffset();
                  // Opens the full-frame window so that the zoom gets drawn.
                  renderThread.setLastFrameTime(DateUtils.currentTimeMillis());
                  animating = false;
                  logState("VON2");
              }

              if (moved) {
                  moved = false;
              }

              //nothing changed since the last frame: only the selection blink is redrawn
              if (
                      ((DateUtils.currentTimeMillis() - lastFrameTime > 1000L) &&
                              (renderCount != 0L)) ||
                              ((offsetX == prevOffsetX) &&
                                      (offsetY == prevOffsetY) &&
                                      (translateX == prevTranslateX) &&
                                      (translateY == prevTranslateY) &&
                                      (scale == prevScale) &&
                                      lastPolygon == pendingPolygon &&
                                      selectedPolygon == selectedRegion &&
                                      lastHitOverlay == hitOverlay &&
                                      (renderCount != 0L))
                      )
              {
                  // The idle branch runs once a frame exists and either the last refresh is over a
                  // second old or nothing drawn has changed. It waits 50 ms and draws a blink
                  // frame only when a selection should blink or a tutorial runs, and only 500 ms
                  // or more after the last one, so the phase flips about twice a second.
                  try {
                      Thread.sleep(50L);

                      if ((!pendingSelect && tutorial.isFinished()) ||
                              (DateUtils.currentTimeMillis() - lastRenderTime <= 500L) ||
                              (selectedPolygon <= 0L && tutorial.isFinished()) ||
                              (mapData.findShape(selectedPolygon) == null && tutorial.isFinished())) {
                          continue;
                      }

                      try {
                          // An invalid surface skips the blink frame.
                          if (holder.getSurface().isValid()) {
                              canvas = holder.lockCanvas(null);

                              if (renderMode == 2) renderMode = 3; else renderMode = 2;

                              // This is the same lock refreshMap takes, so the overlays are not
                              // cleared mid-frame.
                              synchronized (holder) {
                                  drawMap(canvas, false, renderMode);
                                  lastRenderTime = DateUtils.currentTimeMillis();
                              }
                          } else {
                              Thread.sleep(50L);
                          }
                      } catch (Exception ex) {

                      } finally {
                          // The canvas is posted even when drawing failed, which releases the
                          // surface.
                          if (canvas != null) {
                              holder.unlockCanvasAndPost(canvas);
                          }
                      }
                      continue;
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
              }

              try {
                  //centre the map on the selected shape once
                  if (centerPending) {
                      // If no offset is set yet, the view centre becomes the offset, then
                      // translate = (offset - centre) * scale. An offset of 540, a centre of 300
                      // and scale 2 give 480.
                      MapPlacement placement;
                      if (selectedPolygon > 0L) {
                          placement = findPlacement(selectedPolygon);
                      } else {
                          placement = null;
                      }

                      if (placement != null) {
                          if ((offsetX == 0.0F) || (offsetY == 0.0F)) {
                              offsetX = getViewWidth(false) / 2;
                              offsetY = getViewHeight(false, true) / 2;
                              prevOffsetX = offsetX;
                              prevOffsetY = offsetY;
                          }

                          translateX = (offsetX - placement.x) * scale;
                          translateY = (offsetY - placement.y) * scale;

                          if (!tapHandled) {
                              listener.onItemClick(null, 1000000, false, false, 0.0F, 0, 0L, 0, "", "", 0, 0);
                              tapHandled = true;
                          }
                      }
                      centerPending = false;
                  }

                  // An invalid surface, or an offset that differs from the drawn one outside a
                  // pinch, holds the frame for 50 ms.
                  if (!holder.getSurface().isValid()) {
                      Thread.sleep(50L);
                  } else if (!scaling && ((offsetX != prevOffsetX) || (offsetY != prevOffsetY))) {
                      Thread.sleep(50L);
                  } else {
                      // The minimum time between full frames shrinks as the scale grows: 10 ms
                      // above 5, 20 ms above 2, and 50 ms otherwise, so scale 3 gives 20 ms.
                      int sleepTime = scale > 5.0F ? 10 : scale > 2.0F ? 20 : 50;

                      if ((DateUtils.currentTimeMillis() - lastDrawTime) < sleepTime) {
                          Thread.sleep(10L);
                      } else {
                          canvas = holder.lockCanvas(null);
                          synchronized (holder) {
                              // renderCount becomes non-zero here, which lets the idle branch run
                              // on the next cycle.
                              renderCount++;
                              this.view.onDraw(canvas);
                              lastDrawTime = DateUtils.currentTimeMillis();
                          }
                      }
                  }
              } catch (Exception ex) {

              } finally {
                  if (canvas != null) {
                      holder.unlockCanvasAndPost(canvas);
                  }
              }
          }
      }
  }

  /**
   * Passes pinch state to the other code: onScale stores the factor that the touch handler
   * reports, and begin and end toggle scaling, which the render thread checks before drawing.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
          try {
              scaleFactor = detector.getScaleFactor();
          } catch (Exception ex) {

          }
          return true;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
          scaling = true;
          return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
          try {
              scaling = false;
          } catch (Exception ex) {

          }
      }
  }

  /**
   * Copy of a shape's centre values and code, taken at lookup time and used by the render thread
   * to centre on the selected shape.
   */
  public class MapPlacement {
      public float x;
      public float y;
      public float width;
      public float height;
      public String code;

      public MapPlacement(float x, float y, float width, float height, String code) {
          this.x = x;
          this.y = y;
          this.width = width;
          this.height = height;
          this.code = code;
      }
  }
}
