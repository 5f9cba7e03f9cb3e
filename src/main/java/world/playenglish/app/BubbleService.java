/*
 * Runs a foreground service that keeps a draggable overlay bubble on screen and, on tap, a card
 * window holding a WebView lookup page. Touches on the head drive dragging, flinging to an edge
 * and tucking, all through the shared moveAnim animator and the hp layout params. The card is
 * built early by prewarm and then only revealed or hidden by openCard and closeCard, staying
 * attached while hidden. A scan hides the head, gets a screenshot from ScanA11yService or from a
 * media projection grant that arrives as ACTION_CAPTURE, shows ScanView over it, then finishScan
 * hands text or a JPEG to the page through sendToPage and runPending. The foreground type is
 * switched between special-use, media projection and microphone by calling startForeground again
 * with the stored notification and id 7.
 */
package world.playenglish.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A floating bubble that lives over other apps.
 *  - a colour ring slowly rotating around Capy, with a springy pop-in;
 *  - drag it anywhere, fling it to the nearest edge with a bounce, tuck it half away when idle;
 *  - drag it onto the bottom bin to turn it off;
 *  - tap opens a lookup card anchored to the bubble that grows out of it and folds back into it;
 *  - while the card is open the page behind blurs (cross-window blur on Android 12+);
 *  - scan: read the screen's text through the accessibility service where it is on, otherwise
 *    take a screenshot the user can crop to an area.
 */
public class BubbleService extends Service {

  /* Intent actions */
  public static final String ACTION_LOOKUP = "world.playenglish.app.LOOKUP";
  /**
   * Carries a screen-capture result in the "code" and "data" extras; onStartCommand skips the
   * switch back to the special-use type for this action so capture() can add the media projection
   * type itself.
   */
  public static final String ACTION_CAPTURE = "world.playenglish.app.CAPTURE";
  /**
   * Carries text in the "t" extra; null, empty or whitespace-only text is ignored instead of being
   * sent to the page.
   */
  public static final String ACTION_TRANSLATE = "world.playenglish.app.TRANSLATE";
  /**
   * Used here by the notification's stop action; handling it clears the wanted flag before
   * stopping, so the choice persists.
   */
  private static final String ACTION_STOP = "world.playenglish.app.STOP";

  /** The quick lookup page shown in the card. */
  private static final String BASE = "https://lookup.example/pe/quick.html";

  /** Whether the bubble is wanted (set by the user, survives process death). */
  static boolean wanted(Context c) {
    // Reads the same "pe" preferences key that want() writes, defaulting to false when it was
    // never set.
    return c.getSharedPreferences("pe", MODE_PRIVATE).getBoolean("bubble-want", false);
  }

  /** Whether the service is alive at all. */
  static boolean running = false;

  /** The running instance, if any. */
  static volatile BubbleService inst;

  /** Context for the overlay windows: a window context on the default display on API 30+. */
  private Context ui;

  /**
   * Taken from the ui context, so the head, bin, card and scan windows are all added through the
   * same display's window manager.
   */
  private WindowManager wm;
  private FrameLayout head;
  private FrameLayout card;
  private WebView web;
  /**
   * Layout params of the head and card windows, mutated in place and pushed with updateViewLayout;
   * with TOP|START gravity their x and y are the current window position in pixels from the
   * top-left.
   */
  private WindowManager.LayoutParams hp, cp;

  /**
   * Set in onCreate to 60dp and 6dp, and every edge target is derived from them: on a 1080px-wide
   * screen at density 3 the right-edge x is 1080 - 180 - 18 = 882.
   */
  private int size, margin;   // px
  /**
   * cardAdded tracks whether the card window is attached (it stays attached while hidden),
   * cardOpen whether it is showing, tucked whether the head sits half past the screen edge.
   */
  private boolean cardAdded = false, cardOpen = false, tucked = false;
  /**
   * pageReady is true between onPageFinished and the next onPageStarted; dead is set first thing
   * in onDestroy so late callbacks return early.
   */
  private boolean pageReady = false, dead = false;

  /**
   * typeMic, typeSpecial and capture all post this same notification with id 7, so switching types
   * never adds a second notification.
   */
  private Notification note;           // kept so the service can switch foreground types

  /**
   * Held as one instance so removeCallbacks can cancel the pending tuck that each drag, close or
   * start posts.
   */
  private final Runnable tuck = this::tuck;

  private int lastW, lastH; // display size the bubble was last laid out for
  /**
   * The full-screen scan window; non-null only while it is attached, and removeScan sets it back
   * to null.
   */
  private FrameLayout scanOv;
  /**
   * True from launching ScanActivity until a capture result arrives, a scan overlay opens or the
   * 60-second watchdog fires.
   */
  private boolean scanWaiting = false;
  /**
   * Restores the head only if the scan is still waiting and no overlay appeared; capture and
   * showScan clear scanWaiting first, so by then this does nothing.
   */
  private final Runnable scanWatch = () -> {
    if (scanWaiting && scanOv == null && !dead) {
      scanWaiting = false;
      head.setVisibility(View.VISIBLE);
    }
  };
  private PermissionRequest micReq;      // a page microphone request waiting for an answer
  private boolean micType = false;       // whether the microphone foreground type is in use

  /**
   * apply() writes to disk in the background but updates the in-memory preferences at once, so
   * wanted() in this process sees the new value immediately.
   */
  static void want(Context c, boolean on) {
    c.getSharedPreferences("pe", MODE_PRIVATE).edit().putBoolean("bubble-want", on).apply();
  }

  /**
   * Binding is not supported; the service is driven only by start intents.
   */
  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * Rounds to whole pixels: dp(6) at density 2.75 is 16.5, rounded to 17.
   */
  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  /**
   * Read on each call rather than cached, so callers get the size that applies after a rotation or
   * fold.
   */
  private DisplayMetrics screen() { return getResources().getDisplayMetrics(); }

  @Override public void onCreate() {
    super.onCreate();
    Crash.install(this);
    // running and inst are set before the overlay check, so even a service that stops at once
    // counts as running until onDestroy clears them.
    running = true;
    inst = this;
    // On API 30+ overlays are added through a window context of the overlay type on the default
    // display; older versions add them through the service itself.
    if (Build.VERSION.SDK_INT >= 30) {
      Display main = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
      ui = createDisplayContext(main)
          .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    } else ui = this;
    wm = (WindowManager) ui.getSystemService(WINDOW_SERVICE);
    size = dp(60); margin = dp(6);

    // foreground() is still called before stopping, here and on the failure path below, so every
    // start is matched by a startForeground call.
    if (!Settings.canDrawOverlays(this)) { foreground(); stopSelf(); return; }
    // The bin is built first; if makeHead throws, head can stay null, and onStartCommand then
    // stops the service on any later start.
    try { makeBin(); makeHead(); } catch (Exception e) {
      Log.e("pe", "bubble window", e); foreground(); stopSelf(); return;
    }
    // Records the size the head was placed for, so refit can tell a real size change from other
    // configuration changes.
    lastW = screen().widthPixels; lastH = screen().heightPixels;

    foreground();
  }

  @Override public int onStartCommand(Intent i, int f, int st) {
    // The wanted flag is cleared before stopping so the bubble does not come back on its own.
    if (i != null && ACTION_STOP.equals(i.getAction())) { want(this, false); stopSelf(); return START_NOT_STICKY; }
    /* Back to the special-use type unless a screen capture is arriving. */
    if (i == null || !ACTION_CAPTURE.equals(i.getAction())) typeSpecial();
    // A head that failed to build in onCreate ends the service on every later start, including
    // redelivered sticky starts.
    if (head == null) { stopSelf(); return START_NOT_STICKY; }
    // The query may be null; openCard then just reveals the card without starting a lookup.
    if (i != null && ACTION_LOOKUP.equals(i.getAction())) openCard(i.getStringExtra("q"));
    if (i != null && ACTION_CAPTURE.equals(i.getAction())) {
      capture(i);
    }
    /* Text handed in to translate. */
    if (i != null && ACTION_TRANSLATE.equals(i.getAction())) {
      String txt = i.getStringExtra("t");
      // Goes through sendToPage, which opens the card and queues the call until the page has
      // loaded.
      if (txt != null && !txt.trim().isEmpty()) sendToPage("scanText", txt);
    }
    return START_STICKY;   // come back after the OS reaps us under memory pressure
  }

  /**
   * dead is set first so posted runnables, animator callbacks and scan callbacks that check it
   * stop short during and after teardown.
   */
  @Override public void onDestroy() {
    dead = true;
    running = false;
    if (inst == this) inst = null;
    // A waiting page microphone request is denied so the page is not left waiting on an answer.
    if (micReq != null) { try { micReq.deny(); } catch (Exception e) {} micReq = null; }
    try { if (tts != null) tts.shutdown(); } catch (Exception e) {}
    // Removing tuck, warm and scanWatch keeps these delayed runnables from acting on windows that
    // are about to be removed.
    if (head != null) { head.removeCallbacks(tuck); head.removeCallbacks(warm); head.removeCallbacks(scanWatch); }
    if (spinAnim != null) {
      spinAnim.cancel();
    }
    if (moveAnim != null) moveAnim.cancel();
    if (cardAnim != null) cardAnim.cancel();
    if (blurAnim != null) blurAnim.cancel();
    // Any scan overlay is removed before the other windows; removeScan does nothing when none is
    // up.
    removeScan();
    /* Each step is isolated so one failing teardown cannot stop the rest. */
    try { if (card != null && cardAdded) wm.removeViewImmediate(card); } catch (Exception e) {}
    cardAdded = false;
    try { if (head != null) wm.removeView(head); } catch (Exception e) {}
    try { if (bin != null) wm.removeView(bin); } catch (Exception e) {}
    // web is cleared before destroy so no later callback evaluates script on a destroyed view.
    WebView w = web; web = null; pageReady = false;
    if (w != null) {
      try {
        if (card != null) card.removeView(w);
        w.destroy();
      } catch (Exception e) {}
    }
    super.onDestroy();
  }

  /* ---------------- display changes: unfold, rotation, cutout ---------------- */

  @Override public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);
    // Also skips the case where onCreate stopped early and no head exists.
    if (dead || head == null) return;
    /* Refit once the new configuration has been applied. */
    head.post(this::refit);
  }

  /** Keep the bubble inside the new usable area, preserving whether it was on the left or right. */
  private void refit() {
    // Only acts on an attached head; a head still being added would be laid out by its own code.
    if (dead || head == null || !head.isAttachedToWindow()) return;
    DisplayMetrics d = screen();
    // Same width and height means nothing to move, as with a locale or night-mode change.
    if (d.widthPixels == lastW && d.heightPixels == lastH) return;

    if (moveAnim != null) moveAnim.cancel(); // do not let an old settle animation overwrite this move
    // The side is judged against the old width: a head at x=900 with size 180 has its centre at
    // 990 on a 1080px screen, past 540, so it stays on the right.
    boolean right = hp.x + size / 2 > (lastW > 0 ? lastW : d.widthPixels) / 2;
    // The vertical position is kept as a fraction: y=600 on a 2400px-tall screen is 0.25, so it
    // lands at 0.25 of the new height; 1/3 is used when no height was recorded.
    float yFrac = lastH > 0 ? (float) hp.y / lastH : 1f / 3;
    lastW = d.widthPixels; lastH = d.heightPixels;

    // A tucked head goes half past the new edge as tuck() places it, otherwise a margin in from
    // it.
    hp.x = tucked ? (right ? d.widthPixels - size / 2 - dp(4) : -size / 2 + dp(4))
        : (right ? d.widthPixels - size - margin : margin);
    // y is clamped to at least 40dp from the top and at most 120dp plus the head size above the
    // bottom, the same bounds fling uses.
    hp.y = Math.max(dp(40), Math.min(d.heightPixels - size - dp(120),
        Math.round(yFrac * d.heightPixels)));
    try { wm.updateViewLayout(head, hp); } catch (Exception e) {}

    // The open card is re-anchored to the moved head; a hidden card is positioned again when it
    // next opens.
    if (card != null && cardOpen && cp != null) {
      placeCard();
      try { if (cardAdded) wm.updateViewLayout(card, cp); } catch (Exception e) {}
    }
  }

  /* ---------------- the foreground notification ---------------- */

  private void foreground() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Creating a channel with an existing id does not duplicate it, so this can run on every call.
    nm.createNotificationChannel(new NotificationChannel(
        "bubble", "Bong bóng tra từ", NotificationManager.IMPORTANCE_MIN));

    // Request codes 1 and 2 keep the stop and open PendingIntents distinct; FLAG_IMMUTABLE is
    // required on newer Android versions.
    Intent stop = new Intent(this, BubbleService.class).setAction(ACTION_STOP);
    PendingIntent stopPi = PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE);
    PendingIntent openPi = PendingIntent.getActivity(this, 2,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

    note = new Notification.Builder(this, "bubble")
        .setSmallIcon(android.R.drawable.ic_menu_search)
        .setContentTitle("Bong bóng tra từ đang bật")
        .setContentText("Chạm Capy để tra từ tiếng Anh")
        .setContentIntent(openPi)
        .addAction(new Notification.Action.Builder(null, "Tắt", stopPi).build())
        .setOngoing(true)
        .build();
    // A failing startForeground is logged and the service stops instead of running without its
    // foreground notification.
    try {
      /* Special-use while idle; capture and microphone types are added only while in use. */
      if (Build.VERSION.SDK_INT >= 34) {
        // Id 7 is the one reused by every later type switch.
        startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else startForeground(7, note);
    } catch (Exception e) {
      Log.e("pe", "foreground", e); stopSelf();
    }
  }

  /* ---------------- the drop bin ---------------- */

  private FrameLayout bin;
  private WindowManager.LayoutParams bp;

  /**
   * Builds the drop target as its own 64dp overlay window at the bottom centre, 40dp up; it is
   * added at once but starts transparent, shrunk to 0.7 and shifted 40dp down.
   */
  private void makeBin() {
    bin = new FrameLayout(ui);
    TextView x = new TextView(ui);
    x.setText("×"); x.setTextColor(0xFFFFFFFF); x.setTextSize(30f); x.setGravity(Gravity.CENTER);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(0xCC120C33);
    gd.setStroke(dp(2), 0xFF22D3EE);
    x.setBackground(gd);
    bin.addView(x, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
    // FLAG_NOT_TOUCHABLE lets touches pass through the bin; a drop on it is detected by overBin
    // from the head's drag instead.
    bp = new WindowManager.LayoutParams(dp(64), dp(64), overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
    bp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    // overBin and the magnetic pull assume this placement: the bin's centre y is height - 40dp -
    // 32dp, half of 64dp above the offset.
    bp.y = dp(40);
    bin.setAlpha(0f); bin.setScaleX(0.7f); bin.setScaleY(0.7f); bin.setTranslationY(dp(40));
    wm.addView(bin, bp); // hidden until the bubble is held
  }

  /**
   * near scales the bin to 1.28 to show a drop will land; hidden, it returns to 0.7 and 40dp down.
   * Each call starts a fresh animation from the current values, so calling it on every move just
   * retargets.
   */
  private void showBin(boolean show, boolean near) {
    bin.animate().alpha(show ? 1f : 0f).scaleX(near ? 1.28f : (show ? 1f : .7f))
        .scaleY(near ? 1.28f : (show ? 1f : .7f)).translationY(show ? 0 : dp(40))
        .setInterpolator(new OvershootInterpolator(2f)).setDuration(220).start();
  }

  /* ---------------- the head ---------------- */

  private View ringV;
  private ObjectAnimator spinAnim;

  private void makeHead() {
    head = new FrameLayout(ui);

    /* The ring: a slowly rotating sweep of colour around the avatar. */
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setGradientType(GradientDrawable.SWEEP_GRADIENT);
    ring.setColors(new int[] { 0xFF22D3EE, 0xFFA78BFA, 0xFFF0ABFC, 0xFF5EEAD4, 0xFF22D3EE });
    ringV = new View(ui);
    ringV.setBackground(ring);
    // The ring view is 2dp smaller than the head so it fits inside the 1dp-inset outline used for
    // the shadow.
    head.addView(ringV, new FrameLayout.LayoutParams(size - dp(2), size - dp(2), Gravity.CENTER));
    // One full turn every 6 seconds, linear and endless, until onDestroy cancels it.
    spinAnim = ObjectAnimator.ofFloat(ringV, View.ROTATION, 0f, 360f);
    spinAnim.setDuration(6000); spinAnim.setRepeatCount(ObjectAnimator.INFINITE);
    spinAnim.setInterpolator(new LinearInterpolator());
    spinAnim.start();

    head.setElevation(dp(10));
    if (Build.VERSION.SDK_INT >= 28) head.setOutlineSpotShadowColor(0xFF22D3EE);
    if (Build.VERSION.SDK_INT >= 28) head.setOutlineAmbientShadowColor(0xFFA78BFA);
    head.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline o) {
        // Inset by 1dp on each side so the elevation shadow follows the ring rather than the
        // window's square edge.
        o.setOval(dp(1), dp(1), v.getWidth() - dp(1), v.getHeight() - dp(1));
      }
    });

    /* Capy in the middle. */
    final ImageView av = new ImageView(ui);
    av.setImageResource(R.drawable.capy);
    /* Clip the avatar to an oval. */
    av.setClipToOutline(true);
    av.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
    });
    // 52dp inside the 60dp head leaves a 4dp band of the ring showing around the avatar.
    head.addView(av, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
    head.setContentDescription("Tra từ nhanh");

    // FLAG_LAYOUT_NO_LIMITS lets the window sit partly off screen, which tucking needs since its x
    // can go negative.
    hp = new WindowManager.LayoutParams(size, size, overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
    hp.gravity = Gravity.TOP | Gravity.START;
    // Starts at the right edge, a third of the way down.
    hp.x = screen().widthPixels - size - margin;
    hp.y = screen().heightPixels / 3;

    wm.addView(head, hp);
    /* Pop in. */
    head.setScaleX(0f); head.setScaleY(0f); head.setAlpha(0f);
    head.animate().scaleX(1).scaleY(1).alpha(1).setStartDelay(80)
        .setInterpolator(new OvershootInterpolator(2.4f)).setDuration(520).start();

    // The first tuck comes 3.5 seconds after appearing, unless a touch cancels it first.
    head.postDelayed(tuck, 3500);
    /* Build the card shortly after the bubble appears, so the first tap does not have to. */
    head.postDelayed(warm, 700);

    head.setOnTouchListener(new View.OnTouchListener() {
      // x0/y0 hold the raw touch start, px/py the head position at that moment, moved turns true
      // once past the 8dp slop, hot records whether the finger was last over the bin.
      float x0, y0; int px, py; boolean moved; boolean hot;
      VelocityTracker vt;

      @Override public boolean onTouch(View v, MotionEvent e) {
        // Created lazily and recycled on up or cancel, so each gesture gets a fresh tracker.
        if (vt == null) vt = VelocityTracker.obtain();
        vt.addMovement(e);
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            head.removeCallbacks(tuck);
            wake(); // a deliberate touch always wakes a tucked bubble
            // Raw screen coordinates are used because the window itself moves under the finger,
            // which would shift view-relative ones.
            x0 = e.getRawX(); y0 = e.getRawY(); px = hp.x; py = hp.y; moved = false; hot = false;
            head.animate().scaleX(.88f).scaleY(.88f).setInterpolator(new DecelerateInterpolator())
                .setDuration(110).start(); // a physical press
            return true;

          case MotionEvent.ACTION_MOVE: {
            float dx = e.getRawX() - x0, dy = e.getRawY() - y0;
            // Travel under 8dp still counts as a tap: at density 3 that is 24px, so a 20px jitter
            // opens the card instead of dragging.
            if (!moved && Math.hypot(dx, dy) < dp(8)) return true;
            // The first real move closes the card so it is not left anchored to a head that is
            // moving away; the idle tuck that closing schedules waits for the release.
            if (!moved) { moved = true; closeCard(); head.removeCallbacks(tuck);
              head.animate().scaleX(1.06f).scaleY(1.06f).setDuration(140).start(); }

            boolean near = overBin(e);
            // The haptic tick fires only when crossing into or out of the bin zone, not on every
            // move.
            if (near != hot) {
              hot = near;
              head.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
            if (near) {
              /* Magnetic: ease toward the bin while it is held over it. */
              DisplayMetrics d = screen();
              int cx = d.widthPixels / 2 - size / 2, cy = d.heightPixels - dp(40) - dp(32) - size / 2;
              // Each move closes 35% of the gap to the spot that centres the head on the bin: a
              // 200px gap becomes 130, then 84, easing in; the finger position is ignored while
              // near.
              hp.x += Math.round((cx - hp.x) * .35f); hp.y += Math.round((cy - hp.y) * .35f);
            } else { hp.x = Math.round(px + dx); hp.y = Math.round(py + dy); }
            wm.updateViewLayout(head, hp);
            showBin(true, near);
            return true;
          }

          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL: {
            // Velocity in pixels per second, read before the tracker is recycled.
            vt.computeCurrentVelocity(1000);
            float vx = vt.getXVelocity(), vy = vt.getYVelocity();
            vt.recycle(); vt = null;
            head.animate().scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator(3f))
                .setDuration(300).start();
            showBin(false, false);

            if (!moved) {
              head.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
              // A tap toggles the card; the press scale and bin hiding above have already run.
              if (cardOpen) closeCard(); else openCard(null);
              return true;
            }
            // Checked at the release point: the head shrinks away, then the wanted flag is cleared
            // and the service stops.
            if (overBin(e)) {
              head.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
              head.animate().scaleX(0).scaleY(0).alpha(0)
                  .setInterpolator(new DecelerateInterpolator()).setDuration(220)
                  .withEndAction(() -> { want(BubbleService.this, false); stopSelf(); }).start();
              return true;
            }
            fling(vx, vy);
            // After a throw the idle tuck is scheduled again.
            head.postDelayed(tuck, 3500);
            return true;
          }
        }
        return false;
      }
    });
  }

  private boolean overBin(MotionEvent e) {
    DisplayMetrics d = screen();
    float bx = d.widthPixels / 2f, by = d.heightPixels - dp(40) - dp(32);
    // Within 80dp of the bin's centre, measured from the finger's raw position rather than from
    // the head.
    return Math.hypot(e.getRawX() - bx, e.getRawY() - by) < dp(80);
  }

  /* ---------------- physics: fling to an edge, with a bounce ---------------- */

  private ValueAnimator moveAnim;

  private void fling(float vx, float vy) {
    DisplayMetrics d = screen();
    // Fast horizontal flings, over 700dp per second, choose the edge by direction; slower releases
    // choose the side the head's centre is on.
    boolean toRight = Math.abs(vx) > dp(700) ? vx > 0 : (hp.x + size / 2 > d.widthPixels / 2);
    int targetX = toRight ? d.widthPixels - size - margin : margin;
    // Carries on vertically by 0.12 seconds of velocity: a release at y=800 with vy=2000px/s aims
    // at 1040, then the top and bottom clamps apply.
    int targetY = Math.max(dp(40), Math.min(d.heightPixels - size - dp(120),
        Math.round(hp.y + vy * 0.12f)));
    int sx = hp.x, sy = hp.y;
    // Cancelling any running move keeps two animators from writing hp.x at once.
    if (moveAnim != null) moveAnim.cancel();
    moveAnim = ValueAnimator.ofFloat(0, 1);
    moveAnim.setDuration(520);
    // The overshoot makes t pass 1 for the bounce on x; y uses min(1, t) so it never overshoots
    // vertically.
    moveAnim.setInterpolator(new OvershootInterpolator(1.1f));
    moveAnim.addUpdateListener(a -> {
      float t = (float) a.getAnimatedValue();
      hp.x = Math.round(sx + (targetX - sx) * t);
      hp.y = Math.round(sy + (targetY - sy) * Math.min(1f, t));
      // Guards against updating a window that was removed while the animation ran.
      if (head.isAttachedToWindow()) wm.updateViewLayout(head, hp);
    });
    moveAnim.start();
  }

  /**
   * Zero velocity sends the head to the nearer edge and keeps its y within the clamp.
   */
  private void snap() { fling(0, 0); }

  /** Tuck half off the side when idle. */
  private void tuck() {
    // Skipped while the card is open, when already tucked, or when the head is missing or
    // detached.
    if (cardOpen || tucked || head == null || !head.isAttachedToWindow()) return;
    tucked = true;
    DisplayMetrics d = screen();
    // Leaves 34dp of the 60dp head visible: on the right x = width - 30dp - 4dp, on the left x =
    // -30dp + 4dp.
    int targetX = hp.x + size / 2 > d.widthPixels / 2
        ? d.widthPixels - size / 2 - dp(4) : -size / 2 + dp(4);
    if (moveAnim != null) moveAnim.cancel();
    // Animates x only and takes over moveAnim, so a later fling, wake or refit cancels it.
    moveAnim = ValueAnimator.ofInt(hp.x, targetX);
    moveAnim.setDuration(420);
    moveAnim.setInterpolator(new DecelerateInterpolator(1.6f));
    moveAnim.addUpdateListener(a -> { hp.x = (int) a.getAnimatedValue(); if (head.isAttachedToWindow()) wm.updateViewLayout(head, hp); });
    moveAnim.start();
    // The tucked head also fades to 62% opacity; wake restores it.
    head.animate().alpha(0.62f).setDuration(420).start();
  }

  private void wake() {
    // Full opacity is always restored, but the head only slides back when it is tucked.
    head.animate().alpha(1f).setDuration(160).start();
    if (!tucked) return;
    tucked = false;
    DisplayMetrics d = screen();
    // The side is taken from the head's centre, so a head tucked on the left returns to the left
    // margin.
    int targetX = hp.x + size / 2 > d.widthPixels / 2
        ? d.widthPixels - size - margin : margin;
    if (moveAnim != null) moveAnim.cancel();
    moveAnim = ValueAnimator.ofInt(hp.x, targetX);
    moveAnim.setDuration(240);
    moveAnim.setInterpolator(new OvershootInterpolator(1.4f));
    moveAnim.addUpdateListener(a -> { hp.x = (int) a.getAnimatedValue(); if (head.isAttachedToWindow()) wm.updateViewLayout(head, hp); });
    moveAnim.start();
  }

  /* ---------------- scan ---------------- */

  /** Scan: through the accessibility service's screenshot when it is on, otherwise through ScanActivity. */
  private void startScan() {
    if (dead) return;
    // Closing first keeps the card out of the screenshot and away from the overlay.
    closeCard(); // not over an open card
    head.setVisibility(View.INVISIBLE);
    // Read once; the same instance is used after the delay even if the field changes.
    ScanA11yService s = ScanA11yService.inst;
    if (s != null) {
      /* Wait a moment before the screenshot. */
      head.postDelayed(() -> {
        if (dead) return;
        // The bitmap is passed through head.post so showScan runs on the main thread; any throw
        // there removes a half-built overlay and brings the head back.
        try { s.shot(b -> head.post(() -> { try { showScan(b); } catch (Throwable t) { removeScan(); scanFailed("Chưa mở được khung quét"); } })); }
        catch (Throwable t) { scanFailed("Chưa mở được khung quét"); }
      }, 480);
      return;
    }
    startShotScan();
  }

  /** Screenshot path through ScanActivity; the result comes back as ACTION_CAPTURE. */
  private void startShotScan() {
    if (dead) return;
    closeCard();
    head.setVisibility(View.INVISIBLE);
    // The watchdog below brings the head back if no capture or overlay arrives within 60 seconds.
    scanWaiting = true;
    /* Bring the bubble back if no capture arrives in time. */
    head.removeCallbacks(scanWatch);
    head.postDelayed(scanWatch, 60000);
    try {
      startActivity(new Intent(this, ScanActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    } catch (Exception e) {
      scanWaiting = false;
      head.setVisibility(View.VISIBLE);
    }
  }

  private void scanFailed(String msg) {
    head.setVisibility(View.VISIBLE);
    // A null message restores the head without a toast.
    if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  /** The screen-capture grant handed back from ScanActivity. */
  private void capture(Intent i) {
    scanWaiting = false;
    head.removeCallbacks(scanWatch);
    // A missing code counts as canceled, a failure.
    int code = i.getIntExtra("code", Activity.RESULT_CANCELED);
    Intent data = Build.VERSION.SDK_INT >= 33 ? i.getParcelableExtra("data", Intent.class)
        : i.getParcelableExtra("data");
    // On failure the special-use type is restored since onStartCommand skipped that for this
    // action.
    if (code != Activity.RESULT_OK || data == null) { typeSpecial(); scanFailed(null); return; }
    head.setVisibility(View.INVISIBLE);
    try {
      // The media projection type is set before getMediaProjection is called in grab; on API 34+
      // special-use is kept alongside it.
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      else if (Build.VERSION.SDK_INT >= 29)
        startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } catch (Exception e) {
      typeSpecial(); scanFailed("Chưa chụp được màn hình"); return;
    }
    // grab runs 450ms later; any throw there restores the special-use type and the head.
    head.postDelayed(() -> {
      try { grab(code, data); }
      catch (Throwable t) { Log.e("pe", "grab", t); typeSpecial(); scanFailed("Chưa chụp được màn hình"); }
    }, 450);
  }

  /** Takes one frame of the screen through media projection and opens the scan overlay on it. */
  private void grab(int code, Intent data) {
    if (dead) return;
    MediaProjection mp;
    try { mp = getSystemService(MediaProjectionManager.class).getMediaProjection(code, data); }
    catch (Exception e) { typeSpecial(); scanFailed("Chưa chụp được màn hình"); return; }
    if (mp == null) { typeSpecial(); scanFailed("Chưa chụp được màn hình"); return; }
    // On API 30+ the size is the full window bounds; older versions use the display metrics.
    Rect bounds = Build.VERSION.SDK_INT >= 30 ? wm.getMaximumWindowMetrics().getBounds()
        : new Rect(0, 0, screen().widthPixels, screen().heightPixels);
    int w = bounds.width(), h = bounds.height();
    Handler main = new Handler(Looper.getMainLooper());
    // The reader holds at most two images; take reads only plane 0, which RGBA_8888 provides.
    ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
    VirtualDisplay[] vd = new VirtualDisplay[1];
    // Single-element arrays let the lambdas share mutable state; the reader listener, take and the
    // timeout all run on the main looper, so they never race.
    boolean[] done = {false};
    long t0 = System.currentTimeMillis();
    // Frees the virtual display, projection and reader, then drops the media projection type; each
    // step is isolated so one failure cannot skip the rest.
    Runnable release = () -> {
      try { VirtualDisplay d = vd[0]; if (d != null) d.release(); } catch (Exception e) {}
      try { mp.stop(); } catch (Exception e) {}
      try { reader.close(); } catch (Exception e) {}
      typeSpecial();
    };
    // An empty callback is registered before createVirtualDisplay, as newer Android versions
    // require one on the projection.
    mp.registerCallback(new MediaProjection.Callback() {}, main);
    Image[] latest = {null};
    boolean[] queued = {false};
    Runnable take = () -> {
      queued[0] = false;
      Image img = latest[0];
      Bitmap out = null;
      latest[0] = null;
      if (img == null) return;
      // A late frame after the scan finished or timed out is only closed.
      if (done[0]) { img.close(); return; }
      // Marking done first stops the timeout and any later frame from handling a second result.
      done[0] = true;
      try {
        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int ps = plane.getPixelStride();
        /* Rows may be padded: decode the full stride, then crop to the screen. */
        Bitmap full = Bitmap.createBitmap(plane.getRowStride() / ps, h, Bitmap.Config.ARGB_8888);
        full.copyPixelsFromBuffer(buf);
        out = Bitmap.createBitmap(full, 0, 0, w, h);
        // The padded copy is recycled only when the crop made a new bitmap.
        if (out != full) full.recycle();
      } catch (Exception e) {}
      img.close();
      release.run();
      if (out == null) scanFailed("Chưa chụp được màn hình");
      else if (!running) out.recycle();
      else {
        try { showScan(out); }
        catch (Throwable t) { removeScan(); scanFailed("Chưa mở được khung quét"); Log.e("pe", "scan", t); }
      }
    };
    reader.setOnImageAvailableListener(r -> {
      Image img = null;
      try { img = r.acquireLatestImage(); } catch (Exception e) {}
      if (img == null) return;
      if (done[0]) { img.close(); return; }
      Image old = latest[0];
      // Only the newest frame is kept; the one it replaces is closed so the reader's two slots
      // never fill up.
      if (old != null) old.close();
      latest[0] = img;
      // Only one take is queued at a time; later frames just replace latest until it runs. A first
      // frame 40ms after t0 schedules take 110ms later.
      if (!queued[0]) {
        queued[0] = true;
        /* Take the newest frame no earlier than 150ms after starting. */
        main.postDelayed(take, Math.max(0L, 150L - (System.currentTimeMillis() - t0)));
      }
    }, main);
    try {
      // AUTO_MIRROR shows the default display on the virtual display, whose output goes straight
      // into the reader's surface.
      vd[0] = mp.createVirtualDisplay("pe-scan", w, h, screen().densityDpi,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, main);
    } catch (Exception e) {
      release.run(); scanFailed("Chưa chụp được màn hình"); return;
    }
    /* Give up if no frame arrives. */
    main.postDelayed(() -> {
      if (done[0]) return;
      done[0] = true;
      Image img = latest[0];
      if (img != null) { img.close(); latest[0] = null; }
      release.run();
      // No message is shown if the service has ended in the meantime.
      if (running) scanFailed("Chưa chụp được màn hình, thử lại nhé");
    }, 4000);
  }

  /**
   * Builds a rounded label used as a button: primary has the cyan-to-violet gradient with dark
   * text, secondary a transparent fill with near-white text.
   */
  private TextView pillButton(String text, boolean primary) {
    TextView b = new TextView(ui);
    b.setText(text);
    b.setTextSize(14f);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(18), 0, dp(18), 0);
    b.setMinHeight(dp(44));
    b.setSingleLine(true);
    GradientDrawable bg = primary
        ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF22D3EE, 0xFFA78BFA })
        : new GradientDrawable();
    if (!primary) bg.setColor(Color.TRANSPARENT);
    bg.setCornerRadius(dp(22));
    b.setBackground(bg);
    b.setTextColor(primary ? 0xFF0B0726 : 0xE6FFFFFF);
    return b;
  }

  /**
   * Builds the dark rounded container that holds the hint and buttons at the top and bottom of the
   * scan overlay.
   */
  private LinearLayout pillBar() {
    LinearLayout bar = new LinearLayout(ui);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xF0141032);
    bg.setCornerRadius(dp(30));
    bg.setStroke(dp(1), 0x40FFFFFF);
    bar.setBackground(bg);
    bar.setPadding(dp(6), dp(6), dp(6), dp(6));
    bar.setElevation(dp(10));
    return bar;
  }

  /** Full-screen overlay over the screenshot: drag to pick an area, or take the whole screen. */
  private void showScan(Bitmap shot) {
    // A dead service frees the bitmap and shows nothing.
    if (dead) { if (shot != null) shot.recycle(); return; }
    scanWaiting = false;
    head.removeCallbacks(scanWatch);
    // Any earlier overlay is removed so only one scan window exists.
    removeScan();
    scanOv = new FrameLayout(ui) {
      /* Back cancels the scan. */
      @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          removeScan();
          head.setVisibility(View.VISIBLE);
          return true;
        }
        return super.dispatchKeyEvent(event);
      }
    };
    // The view keeps a reference to the bitmap; it is drawn on every frame, so it is not recycled
    // here.
    ScanView sv = new ScanView(shot);
    scanOv.addView(sv, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout top = pillBar();
    TextView hint = new TextView(ui);
    hint.setText("Kéo ngón tay khoanh vùng chữ tiếng Anh");
    hint.setTextColor(0xFFFFFFFF);
    hint.setTextSize(13.5f);
    hint.setTypeface(Typeface.DEFAULT_BOLD);
    hint.setPadding(dp(10), 0, dp(8), 0);
    // Weight 1 lets the hint take the space left beside the cancel button.
    top.addView(hint, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    TextView cancel = pillButton("Huỷ", false);
    GradientDrawable cbg = new GradientDrawable();
    cbg.setColor(0x24FFFFFF);
    cbg.setCornerRadius(dp(18));
    cancel.setBackground(cbg);
    cancel.setMinHeight(dp(36));
    cancel.setTextSize(13f);
    top.addView(cancel);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    tlp.setMargins(dp(14), dp(40), dp(14), 0);
    scanOv.addView(top, tlp);

    LinearLayout bottom = pillBar();
    TextView whole = pillButton("Cả màn hình", false);
    TextView area = pillButton("Dịch vùng này  →", true);
    bottom.addView(whole);
    bottom.addView(area);
    FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    blp.setMargins(0, 0, 0, dp(40));
    scanOv.addView(bottom, blp);

    // Starts disabled and dimmed until onChange reports a large enough selection.
    area.setAlpha(.45f);
    area.setEnabled(false);
    /* Translating an area needs a selection big enough to hold a word. */
    sv.onChange = () -> {
      // At density 3 the selection must be wider than 72px and taller than 42px.
      boolean ok = sv.sel != null && sv.sel.width() > dp(24) && sv.sel.height() > dp(14);
      area.setEnabled(ok);
      area.setAlpha(ok ? 1f : .45f);
    };
    cancel.setOnClickListener(v -> { removeScan(); head.setVisibility(View.VISIBLE); });
    // A null area means the whole screen.
    whole.setOnClickListener(v -> finishScan(shot, null));
    area.setOnClickListener(v -> {
      if (sv.sel == null) return;
      // at is refreshed here because sel is in the view's own coordinates and the window may be
      // offset on screen.
      sv.getLocationOnScreen(sv.at);
      RectF r = new RectF(sv.sel);
      r.offset(sv.at[0], sv.at[1]); // to screen coordinates
      finishScan(shot, r);
    });

    // Full screen and without FLAG_NOT_FOCUSABLE, so the Back key reaches the overlay's
    // dispatchKeyEvent.
    WindowManager.LayoutParams op = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
    op.gravity = Gravity.TOP | Gravity.START;
    // Short-edge cutout mode lets the overlay cover the cutout area too, so the screenshot drawn
    // in it lines up with the real screen.
    if (Build.VERSION.SDK_INT >= 28)
      op.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    // If the window cannot be added, the overlay is dropped and the head comes back with a toast.
    try { wm.addView(scanOv, op); }
    catch (Exception e) { scanOv = null; scanFailed("Chưa mở được khung quét"); }
  }

  private void removeScan() {
    // Does nothing when no overlay is up; head visibility is left to the callers.
    FrameLayout ov = scanOv;
    if (ov == null) return;
    try { wm.removeView(ov); } catch (Exception e) {}
    scanOv = null;
  }

  /** Hands the chosen area (or the whole screen when null) to the page, as text if possible, else as a picture. */
  private void finishScan(Bitmap shot, RectF area) {
    ScanA11yService s = ScanA11yService.inst;
    if (s != null) {
      /* Prefer the screen's real text when the accessibility service can read it. */
      DisplayMetrics d = screen();
      // For the whole screen the rectangle spans the larger of the display size and the screenshot
      // size in each direction.
      Rect r = area == null
          ? new Rect(0, 0, Math.max(d.widthPixels, shot == null ? 0 : shot.getWidth()),
              Math.max(d.heightPixels, shot == null ? 0 : shot.getHeight()))
          : new Rect(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
      String txt = "";
      try { txt = s.textIn(r); } catch (Throwable t) {}
      // At least three Latin letters count as text: "a b" has two and falls through to the picture
      // path, "cat" is sent as text.
      if (txt.replaceAll("[^A-Za-z]", "").length() >= 3) {
        removeScan();
        head.setVisibility(View.VISIBLE);
        sendToPage("scanText", txt);
        return;
      }
      // With no screenshot there is nothing to fall back to, so the scan ends with a toast.
      if (shot == null) {
        removeScan();
        scanFailed("Không thấy chữ tiếng Anh trong vùng này");
        return;
      }
    }
    if (shot == null) { removeScan(); head.setVisibility(View.VISIBLE); return; }
    // The area is clamped to the screenshot, so a selection running off screen is cut to the
    // bitmap's bounds.
    Rect r = area == null ? new Rect(0, 0, shot.getWidth(), shot.getHeight())
        : new Rect(Math.max(0, Math.round(area.left)), Math.max(0, Math.round(area.top)),
            Math.min(shot.getWidth(), Math.round(area.right)), Math.min(shot.getHeight(), Math.round(area.bottom)));
    removeScan();
    head.setVisibility(View.VISIBLE);
    // Areas under 8px in either direction are dropped without sending anything.
    if (r.width() < 8 || r.height() < 8) return;
    if (area == null) {
      /* Whole screen: the picture, scaled down to at most 1600px. */
      float k = Math.min(1f, 1600f / Math.max(shot.getWidth(), shot.getHeight()));
      sendToPage("scanImage", jpeg(k < 1f
          ? Bitmap.createScaledBitmap(shot, Math.round(shot.getWidth() * k), Math.round(shot.getHeight() * k), true)
          : shot, 82));
      return;
    }
    /* An area: sent with some surroundings, the rest dimmed and the area outlined. */
    int pad = Math.round(Math.max(r.width(), r.height()) * .35f + dp(16));
    Rect c = new Rect(Math.max(0, r.left - pad), Math.max(0, r.top - pad),
        Math.min(shot.getWidth(), r.right + pad), Math.min(shot.getHeight(), r.bottom + pad));
    // The crop is scaled down so its longer side is at most 1600px, as for the whole screen.
    float k = Math.min(1f, 1600f / Math.max(c.width(), c.height()));
    Bitmap out = Bitmap.createBitmap(Math.round(c.width() * k), Math.round(c.height() * k), Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(out);
    // Draws the crop from the shot, scaled into the whole output bitmap with filtering.
    cv.drawBitmap(shot, c, new RectF(0, 0, out.getWidth(), out.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    // The area in the output's coordinates: shifted by the crop's origin, then scaled by k.
    RectF b = new RectF((r.left - c.left) * k, (r.top - c.top) * k, (r.right - c.left) * k, (r.bottom - c.top) * k);
    Paint shade = new Paint();
    shade.setColor(0x47000000);
    // Four rectangles above, below, left and right of the area shade everything but it.
    cv.drawRect(0, 0, out.getWidth(), b.top, shade);
    cv.drawRect(0, b.bottom, out.getWidth(), out.getHeight(), shade);
    cv.drawRect(0, b.top, b.left, b.bottom, shade);
    cv.drawRect(b.right, b.top, out.getWidth(), b.bottom, shade);
    Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    frame.setStyle(Paint.Style.STROKE);
    frame.setColor(0xFFFF00D4);
    // At least 3px wide, thicker on larger images: a 1600px-wide output gets a 5px line.
    frame.setStrokeWidth(Math.max(3f, out.getWidth() / 320f));
    // The frame sits 2px outside the area so it does not cover the area's edge.
    cv.drawRect(b.left - 2, b.top - 2, b.right + 2, b.bottom + 2, frame);
    sendToPage("scanBoxed", jpeg(out, 84));
  }

  /** Bitmap to a JPEG data URL. */
  private static String jpeg(Bitmap b, int quality) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.JPEG, quality, out);
    // NO_WRAP keeps the base64 on one line so the data URL stays a single string.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  /** Bring the card up and hand the page something to do as soon as it can. */
  private void sendToPage(String fn, String arg) {
    if (dead) return;
    // Only one pending call is kept: a second call before the page is ready replaces the first.
    pendingFn = fn;
    pendingArg = arg;
    // An empty query reveals the card and loads the page if it has no URL, without starting a
    // lookup.
    openCard("");
    // While the page is still loading, onPageFinished runs the pending call instead.
    if (pageReady) runPending();
  }

  private String pendingFn, pendingArg;

  private void runPending() {
    if (pendingFn == null || web == null) return;
    /* The argument goes in as a JSON string literal; retry until the page's PE object exists. */
    String js = "(function(a){var n=0;(function f(){if(window.PE&&PE." + pendingFn
        + ")PE." + pendingFn + "(a);else if(n++<40)setTimeout(f,150);})();})("
        + JSONObject.quote(pendingArg) + ")";
    // Cleared before evaluating so the call runs once, even if runPending is reached again from
    // onPageFinished.
    pendingFn = null; pendingArg = null;
    web.evaluateJavascript(js, null);
  }

  /** Reports speech state into the page. */
  private void spoke(String s) {
    // Captured once so a web cleared later by dropCard or onDestroy does not matter to the posted
    // script.
    WebView w = web;
    if (w != null) w.post(() -> {
      try { w.evaluateJavascript("window.__peSpk&&window.__peSpk('" + s + "')", null); }
      catch (Exception e) {}
    });
  }

  private void startTts() {
    // One engine per service; it is created with the first card and shut down in onDestroy.
    if (tts != null) return;
    tts = new TextToSpeech(this, s -> {
      // ttsReady stays false on failure, and speak refuses to queue anything until it is true.
      ttsReady = s == TextToSpeech.SUCCESS;
      if (!ttsReady) return;
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) { spoke("start"); }
        @Override public void onDone(String id) { spoke("end"); }
        @Override public void onError(String id) { spoke("end"); }
      });
    });
  }

  /** Bundled offline pack revision. */
  private int bundledQv() { return Offline.qv(this); }

  private WebResourceResponse bundled(Uri uri) { return Offline.serve(this, uri); }

  /* ---------------- the card ---------------- */

  private boolean ensureCard() {
    // A card that exists with its WebView is reused, hidden or not.
    if (card != null && web != null) return true;
    /* Never let opening a card take the service down; a failed tap should only ever cost one tap. */
    try { makeCard(); return true; }
    catch (Throwable e) {
      Log.e("pe", "card", e);
      // Everything is reset so the next attempt builds a fresh card.
      card = null; web = null; cardAdded = false; pageReady = false;
      try { Toast.makeText(this,
          "Chưa mở được ô tra từ, thử lại sau ít giây nhé", Toast.LENGTH_SHORT).show();
      } catch (Exception se) {}
      return false;
    }
  }

  private void placeCard() {
    DisplayMetrics d = screen();
    // The card is at most 400dp wide and 560dp tall, narrower or shorter on small screens (width
    // less 20dp, 62% of height).
    int w = Math.min(d.widthPixels - dp(20), dp(400)), h = Math.min(Math.round(d.heightPixels * .62f), dp(560));
    boolean below = hp.y + size / 2 > d.heightPixels / 2;
    cp.width = w; cp.height = h;
    cp.x = hp.x + size / 2 > d.widthPixels / 2 ? d.widthPixels - w - dp(10) : dp(10);
    // A head in the lower half puts the card above it, otherwise below. With height 2400, size 180
    // and head y=1500 the centre 1590 passes 1200, so cp.y = max(72, 1500 - 1488 - 30) = 72.
    cp.y = below ? Math.max(dp(24), hp.y - h - dp(10)) : Math.min(d.heightPixels - h - dp(24), hp.y + size + dp(10));
  }

  /** Open the card, anchored to the bubble, and grow it out of there. */
  private void openCard(String q) {
    if (dead || !ensureCard()) return;
    head.setVisibility(View.VISIBLE);
    placeCard();
    // Keeps only letters, apostrophes, spaces and hyphens: "C3PO!" becomes "C PO " and then "C
    // PO".
    String q2 = q == null ? "" : q.replaceAll("[^A-Za-z' -]", " ").trim();
    /* Load the page if it is not there yet (or not ready for a lookup); otherwise look up in place. */
    if (web.getUrl() == null || (!q2.isEmpty() && !pageReady)) {
      web.loadUrl(BASE + (q2.isEmpty() ? "" : "?q=" + Uri.encode(q2)));
    } else if (!q2.isEmpty()) {
      web.evaluateJavascript("window.PE&&PE.lookup(" + JSONObject.quote(q2) + ")", null);
    }
    cp.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); // focusable and touchable again
    cp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    if (Build.VERSION.SDK_INT >= 31) {
      cp.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
      // Starting at radius 0 lets blurTo grow the blur with the reveal.
      cp.setBlurBehindRadius(0); // start sharp so the blur can grow in with the card
    }
    card.setVisibility(View.VISIBLE);
    try {
      // The first open adds the window; afterwards the attached card's params are updated.
      if (!cardAdded) { wm.addView(card, cp); cardAdded = true; }
      else wm.updateViewLayout(card, cp);
    } catch (IllegalStateException ise) {
      cardAdded = true; // already added
      try { wm.updateViewLayout(card, cp); } catch (Exception e) {}
    } catch (Exception e) { Log.e("pe", "card", e); }

    /* The reveal: scale + fade, with the window pivoting out of the bubble. */
    card.setPivotX((hp.x + size / 2f) - cp.x);
    card.setPivotY((hp.y + size / 2f) - cp.y);
    card.animate().cancel();
    if (cardAnim != null) cardAnim.cancel();
    /* Camera distance for the 3D tilt; View.setCameraDistance is density-scaled. */
    card.setCameraDistance(getResources().getDisplayMetrics().density * 9000f);
    final boolean rightSide = hp.x + size / 2 > screen().widthPixels / 2;
    card.setLayerType(View.LAYER_TYPE_HARDWARE, null); // hardware layer while animating
    cardAnim = ValueAnimator.ofFloat(0f, 1f);
    cardAnim.setDuration(600);
    final OvershootInterpolator spr = new OvershootInterpolator(1.05f);
    final Interpolator drift = new PathInterpolator(.2f, 0.9f, .25f, 1f);
    cardAnim.addUpdateListener(a -> {
      float t = (float) a.getAnimatedValue();
      float s = spr.getInterpolation(t), d = drift.getInterpolation(t);
      // Scale runs from 0.22 to 1, passing slightly beyond 1 before settling.
      float sc = .22f + s * .78f;
      card.setScaleX(sc); card.setScaleY(sc);
      /* The window tilts up out of the bubble and settles flat as it lands. */
      card.setRotationX(16f * (1f - d));            // pitch back as it rises, settle flat
      card.setRotationY((rightSide ? -10f : 10f) * (1f - d)); // yaw to its side, settle flat
      card.setTranslationY(dp(18) * (1f - d));
      /* Alpha leads the shape so the content is there the moment it settles. */
      card.setAlpha(Math.min(1f, t * 2.4f));
    });
    cardAnim.addListener(new android.animation.AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(android.animation.Animator anim) {
        // onAnimationEnd also fires after a cancel, so the hardware layer is always dropped.
        card.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    });
    cardAnim.start();

    /* Blur the page behind while the card is up. */
    blurTo(dp(18), 560);
    cardOpen = true;
    /* Keep the bubble awake while the card is open. */
    head.removeCallbacks(tuck);
    wake();
  }

  private ValueAnimator cardAnim, blurAnim;

  private void blurTo(final int to, long ms) {
    // Does nothing below API 31 or without a card.
    if (Build.VERSION.SDK_INT < 31 || card == null) return;
    if (blurAnim != null) blurAnim.cancel();
    // Starts from the current radius, so closing mid-open fades from wherever the blur has
    // reached.
    blurAnim = ValueAnimator.ofInt(cp.getBlurBehindRadius(), to);
    blurAnim.setDuration(ms);
    blurAnim.addUpdateListener(a -> {
      cp.setBlurBehindRadius((int) a.getAnimatedValue());
      // Each step pushes the new radius to the window; a detached card is skipped.
      try { if (card.isAttachedToWindow()) wm.updateViewLayout(card, cp); } catch (Exception e) {}
    });
    blurAnim.start();
  }

  /**
   * Build the card ahead of the first tap: added hidden, unfocusable and untouchable, with the page
   * already loading, so openCard only has to reveal it.
   */
  private void prewarm() {
    // Returns once a card exists, so the warm runnable never builds a second one.
    if (dead || card != null) return;
    try { makeCard(); } catch (Throwable t) { Log.e("pe", "prewarm", t); card = null; web = null; return; }
    DisplayMetrics d = screen();
    // Sized like placeCard but not positioned; openCard places it when revealed.
    cp.width = Math.min(d.widthPixels - dp(20), dp(400));
    cp.height = Math.min(Math.round(d.heightPixels * .62f), dp(560));
    /* The hidden card must never take focus or swallow taps. */
    cp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    // Without this the invisible card would still blur everything behind it.
    if (Build.VERSION.SDK_INT >= 31) cp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
    card.setVisibility(View.INVISIBLE); card.setAlpha(0f);
    // The page starts loading now, so the first tap usually finds it ready.
    web.loadUrl(BASE);
    try {
      if (!cardAdded) { wm.addView(card, cp); cardAdded = true; }
    } catch (IllegalStateException ise) { cardAdded = true; }
    catch (Exception e) { /* a failed prewarm is harmless - the real open retries */ }
  }

  /** Tear the card down completely on renderer loss, so the next tap rebuilds it fresh. */
  private void dropCard() {
    if (cardAnim != null) cardAnim.cancel();
    if (blurAnim != null) blurAnim.cancel();
    if (micReq != null) { try { micReq.deny(); } catch (Exception e) {} micReq = null; }
    if (micType) typeSpecial();
    // Fields are cleared before removal, so code running during teardown sees no card.
    final FrameLayout oc = card; final WebView ow = web;
    card = null; web = null; cardOpen = false; pageReady = false;
    // The window is detached synchronously before the WebView is destroyed.
    try { if (oc != null && cardAdded) wm.removeViewImmediate(oc); } catch (Exception e) {}
    cardAdded = false;
    if (ow != null) {
      try { if (oc != null) oc.removeView(ow); ow.destroy(); } catch (Exception e) {}
    }
    // The head is shown again and its idle tuck rescheduled, in case a scan or the open card had
    // changed them.
    if (head != null) { head.setVisibility(View.VISIBLE); head.removeCallbacks(tuck); head.postDelayed(tuck, 3500); }
  }

  private void closeCard() {
    // Returns unless a card is showing, so a second close does nothing.
    if (card == null || !cardOpen) return;
    cardOpen = false;
    // Any speech from the page stops with the card.
    try { if (tts != null) tts.stop(); } catch (Exception e) {}
    // The microphone foreground type is dropped once the card closes.
    if (micType) typeSpecial();
    head.postDelayed(tuck, 3500);
    try {
      ((android.view.inputmethod.InputMethodManager)
          getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(card.getWindowToken(), 0);
    } catch (Exception e) {}
    // While closing, the soft keyboard no longer resizes the card.
    cp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    try { wm.updateViewLayout(card, cp); } catch (Exception e) {}
    /* Close is the reverse: the card folds back into the bubble, the page sharpens. */
    blurTo(0, 420);
    if (cardAnim != null) cardAnim.cancel();
    card.setCameraDistance(getResources().getDisplayMetrics().density * 9000f);
    card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    final boolean rightSide = hp.x + size / 2 > screen().widthPixels / 2;
    // Starts from the current scale, so closing mid-open shrinks from wherever the reveal reached.
    final float fromScale = card.getScaleX();
    cardAnim = ValueAnimator.ofFloat(0f, 1f);
    cardAnim.setDuration(440);
    final Interpolator back = new PathInterpolator(.45f, 0f, .2f, 1f);
    cardAnim.addUpdateListener(a -> {
      float t = (float) a.getAnimatedValue();
      float e = back.getInterpolation(t);
      // Shrinks to 0.16, then the end listener hides the card.
      float sc = fromScale + (.16f - fromScale) * e; // shrink to the bubble
      card.setScaleX(sc); card.setScaleY(sc);
      /* Folds back: pitch forward, yaw away. */
      card.setRotationX(-12f * e); card.setRotationY((rightSide ? 14f : -14f) * e);
      card.setTranslationY(-dp(6) * e);
      /* Full opacity for the first part of the fold, then fade out over the rest. */
      card.setAlpha(1f - Math.max(0f, (t - .35f) / .65f));
    });
    cardAnim.addListener(new android.animation.AnimatorListenerAdapter() {
      boolean cancelled;
      @Override public void onAnimationCancel(android.animation.Animator a) { cancelled = true; }
      @Override public void onAnimationEnd(android.animation.Animator a) {
        card.setLayerType(View.LAYER_TYPE_NONE, null);
        if (cancelled) return; // another animation took over; never hide the open card
        if (cardOpen) return;  // ... or the card was reopened meanwhile
        card.setVisibility(View.INVISIBLE);
        card.setRotationX(0f); card.setRotationY(0f); card.setTranslationY(0f);
        cp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; // the hidden card takes no focus or touches
        if (Build.VERSION.SDK_INT >= 31) cp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        try { if (card.isAttachedToWindow()) wm.updateViewLayout(card, cp); } catch (Exception e) {}
      }
    });
    cardAnim.start();
  }

  private TextToSpeech tts;
  /**
   * Volatile because it is set in the TTS init callback and read by speak on the bridge's thread.
   */
  private volatile boolean ttsReady = false;
  /** Deferred warm-up: fired once the bubble has been on screen a beat. */
  private final Runnable warm = this::prewarm;

  /**
   * Answers the waiting microphone request of the page; calls with no request waiting are ignored.
   */
  void micDone(boolean granted) {
    // micReq is cleared before answering, so the 30-second fallback and a late answer cannot both
    // answer the same request.
    PermissionRequest r = micReq; micReq = null;
    if (r == null) return;
    try {
      // The microphone type is added before the grant, so recording starts under it.
      if (granted) { typeMic(); r.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); }
      else r.deny();
    } catch (Exception e) { Log.e("pe", "mic", e); }
  }

  private boolean hasMic() {
    return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Posts the same notification with the microphone type added; micType records it so closeCard
   * and dropCard switch back.
   */
  private void typeMic() {
    try {
      if (note == null) return;
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      else if (Build.VERSION.SDK_INT >= 30)
        startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      // Set only after startForeground returns; a throw leaves it unchanged.
      micType = true;
    } catch (Exception e) {}
  }

  private void typeSpecial() {
    try {
      if (note == null) return;
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(7, note);
      // Cleared only when the switch succeeds, so a failed switch leaves micType true and the next
      // close tries again.
      micType = false;
    } catch (Exception e) {}
  }

  private void makeCard() {
    card = new FrameLayout(ui) {
      /* Back closes the card. */
      @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          closeCard();
          return true;
        }
        return super.dispatchKeyEvent(event);
      }
    };
    // Text-to-speech starts with the card so the page's speak calls can use it.
    startTts();
    web = new WebView(ui);
    web.setBackgroundColor(Color.TRANSPARENT);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setTextZoom(100); // the system font scale must not rescale the card
    // Exposed to the page as the PEApp object.
    web.addJavascriptInterface(new Bridge(), "PEApp");
    web.setWebChromeClient(new WebChromeClient() {
      /* The page's microphone needs the app's RECORD_AUDIO grant, asked for through MicActivity. */
      @Override public void onPermissionRequest(PermissionRequest r) {
        boolean mic = false;
        // Scans every requested resource, so a request for camera and audio together still counts
        // as a microphone request.
        for (String res : r.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) mic = true;
        // Requests without audio capture are denied outright.
        if (!mic) { r.deny(); return; }
        if (micReq != null) { try { micReq.deny(); } catch (Exception e) {} } // only one can wait
        micReq = r;
        try {
          startActivity(new Intent(BubbleService.this, MicActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
          /* It must never hang: if nothing answers, answer with the current permission. */
          head.postDelayed(() -> { if (micReq == r) micDone(hasMic()); }, 30000);
        } catch (Exception e) { micDone(hasMic()); }
      }
    });
    Offline.serviceWorkers(this);
    web.setWebViewClient(new WebViewClient() {
      // pageReady drops for each new load so lookups and pending calls wait for it to finish.
      @Override public void onPageStarted(WebView v, String u, Bitmap f) { pageReady = false; }
      // A finished load runs anything sendToPage queued meanwhile.
      @Override public void onPageFinished(WebView v, String u) { pageReady = true; runPending(); }
      /* Renderer gone: drop the card so the next tap rebuilds it. */
      @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
        Log.e("pe", "renderer gone, crashed=" + (d != null && d.didCrash()));
        dropCard();
        // Returning true means the app handled the loss, so the process is not killed with the
        // renderer.
        return true;
      }
      /** Bundled files are served through Offline. */
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // A null response from Offline.serve lets the WebView load the request normally.
        return bundled(req.getUrl());
      }
      /* Retry a failed page load, at most once a minute. */
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Offline.forceUntil holds the earliest time of the next retry; only main-frame failures
        // count.
        if (req.isForMainFrame() && System.currentTimeMillis() > Offline.forceUntil) {
          Offline.forceUntil = System.currentTimeMillis() + 60000;
          v.reload();
        }
      }
      /**
       * Only the quick page may load in the card; any other link opens in the user's browser.
       */
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Only https URLs on BASE's host with a path starting at the quick page stay in the card.
        if ("https".equals(u.getScheme()) && "lookup.example".equals(u.getHost())
            && u.getPath() != null && u.getPath().startsWith("/pe/quick")) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Log.e("pe", "open link", e); }
        // The card closes so the opened browser is not covered by it.
        closeCard();
        return true;
      }
    });
    card.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    card.setClipToOutline(true);
    card.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline o) {
        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(26));
      }
    });
    card.setElevation(dp(16));

    // Sized 0 until placeCard or prewarm sets it; FLAG_NOT_TOUCH_MODAL passes outside touches to
    // the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
    cp = new WindowManager.LayoutParams(0, 0, overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
    cp.gravity = Gravity.TOP | Gravity.START;
    cp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    // Blur is on by default on API 31+; prewarm and the end of closeCard remove it while hidden.
    if (Build.VERSION.SDK_INT >= 31) {
      cp.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
      cp.setBlurBehindRadius(dp(18));
    }
    /* Outside touch = close. */
    card.setOnTouchListener((v, e) -> {
      // Any touch outside the card's window closes it; touches inside fall through to the WebView.
      if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE) { closeCard(); return true; }
      return false;
    });
  }

  private int overlayType() {
    return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
  }

  /** The screenshot with a drag-to-select area over it. */
  private class ScanView extends View {
    /**
     * Dragging moves the opposite corner from (ax, ay); a corner grab in ACTION_DOWN moves this
     * anchor to the far corner.
     */
    float ax, ay;           // the fixed corner of the selection being dragged
    Runnable onChange;
    RectF sel = null;
    boolean dragging = false;
    /**
     * Reused on every draw to hold the view's screen position.
     */
    final int[] at = new int[2];
    final Paint dim = new Paint();
    final Paint neon = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Bitmap shot;

    ScanView(Bitmap shot) {
      super(ui);
      this.shot = shot;
      dim.setColor(0x9C08061E);
      neon.setStyle(Paint.Style.STROKE);
      neon.setStrokeWidth(dp(2));
      neon.setColor(0xFF22D3EE);
      glow.setStyle(Paint.Style.STROKE);
      glow.setStrokeWidth(dp(8));
      glow.setColor(0x5522D3EE);
      dot.setColor(0xFFFFFFFF);
      ring.setStyle(Paint.Style.STROKE);
      ring.setStrokeWidth(dp(3));
      ring.setColor(0xFF22D3EE);
      label.setColor(0xFFFFFFFF);
      label.setTextSize(dp(12));
      label.setFakeBoldText(true);
      pill.setColor(0xEB141032);
    }

    @Override protected void onDraw(Canvas c) {
      getLocationOnScreen(at);
      /* The screenshot is in screen coordinates. */
      if (shot != null) c.drawBitmap(shot, -at[0], -at[1], null);
      // With no selection, or one under 4px wide, the whole view is dimmed.
      if (sel == null || sel.width() < 4) {
        c.drawRect(0, 0, getWidth(), getHeight(), dim);
        return;
      }
      /* Dim everything but the selection. */
      Path p = new Path();
      // EVEN_ODD turns the inner rounded rectangle into a hole, so one drawPath dims everything
      // but the selection.
      p.setFillType(Path.FillType.EVEN_ODD);
      p.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
      p.addRoundRect(sel, dp(14), dp(14), Path.Direction.CW);
      c.drawPath(p, dim);
      c.drawRoundRect(sel, dp(14), dp(14), glow);
      c.drawRoundRect(sel, dp(14), dp(14), neon);
      float[][] corners = {{sel.left, sel.top}, {sel.right, sel.top}, {sel.left, sel.bottom}, {sel.right, sel.bottom}};
      for (float[] k : corners) {
        c.drawCircle(k[0], k[1], dp(7), dot);
        c.drawCircle(k[0], k[1], dp(7), ring);
      }
      /* Size of the selection in dp, below it. */
      String s = Math.round(sel.width() / screen().density) + " × " + Math.round(sel.height() / screen().density);
      float tw = label.measureText(s);
      // The label is right-aligned with the selection but kept 24dp inside the view's right edge.
      float lx = Math.min(getWidth() - tw - dp(24), sel.right - tw - dp(14));
      // Placed 14dp below the selection, but never lower than 140dp above the view's bottom.
      float ly = Math.min(getHeight() - dp(140), sel.bottom + dp(14));
      c.drawRoundRect(lx - dp(8), ly, tw + lx + dp(8), dp(24) + ly, dp(8), dp(8), pill);
      c.drawText(s, lx, ly + dp(16.5f), label);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
      float x = e.getX(), y = e.getY();
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          dragging = true;
          ax = x; ay = y;
          /* Grabbing near a corner moves that corner; the opposite one stays put. */
          if (sel != null) {
            double reach = dp(30);
            // A touch within 30dp of a corner moves that corner: near the top-left, the anchor
            // becomes the bottom-right.
            if (Math.hypot(x - sel.left, y - sel.top) < reach) { ax = sel.right; ay = sel.bottom; }
            else if (Math.hypot(x - sel.right, y - sel.top) < reach) { ax = sel.left; ay = sel.bottom; }
            else if (Math.hypot(x - sel.left, y - sel.bottom) < reach) { ax = sel.right; ay = sel.top; }
            else if (Math.hypot(x - sel.right, y - sel.bottom) < reach) { ax = sel.left; ay = sel.top; }
          }
          // Min and max normalise the rectangle, so dragging up or left still gives a valid
          // selection.
          sel = new RectF(Math.min(ax, x), Math.min(ay, y), Math.max(ax, x), Math.max(ay, y));
          invalidate();
          return true;
        case MotionEvent.ACTION_MOVE:
          if (!dragging) return true;
          sel = new RectF(Math.min(ax, x), Math.min(ay, y), Math.max(ax, x), Math.max(ay, y));
          invalidate();
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          dragging = false;
          if (sel != null && sel.width() < dp(8) && sel.height() < dp(8)) sel = null; // a tap clears it
          invalidate();
          // Listeners are told only when the finger lifts, not during the drag.
          if (onChange != null) onChange.run();
          return true;
      }
      return true;
    }
  }

  /** The card page's bridge to the app, exposed as "PEApp". */
  public class Bridge {
    @JavascriptInterface public void close() {
      head.post(() -> closeCard());
    }

    /** Whether the app was installed from Google Play. */
    @JavascriptInterface public boolean fromPlay() {
      try {
        String src = Build.VERSION.SDK_INT >= 30
            ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
            : getPackageManager().getInstallerPackageName(getPackageName());
        return "com.android.vending".equals(src);
      } catch (Exception e) {
        return false;
      }
    }

    @JavascriptInterface public String crash() {
      return Crash.take(BubbleService.this);
    }

    @JavascriptInterface public void scan() {
      // Runs on the main thread because startScan closes the card and hides the head.
      head.post(() -> startScan());
    }

    @JavascriptInterface public void scanShot() {
      head.post(() -> startShotScan());
    }

    @JavascriptInterface public boolean a11y() {
      // Reports whether the accessibility service is running, meaning startScan will take the
      // screenshot through it.
      return ScanA11yService.inst != null;
    }

    @JavascriptInterface public void openA11y() {
      head.post(() -> {
        // The card is closed so the settings screen is not covered.
        closeCard();
        try {
          startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {}
      });
    }

    @JavascriptInterface public void openAppInfo() {
      head.post(() -> {
        closeCard();
        try {
          startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {}
      });
    }

    @JavascriptInterface public boolean speak(String text, String lang, float rate) {
      // Returns false right away when speech is unavailable or the text is null; true only means
      // the request was posted.
      if (tts == null || !ttsReady || text == null) return false;
      // Text is capped at 400 characters.
      String t = text.length() > 400 ? text.substring(0, 400) : text;
      head.post(() -> {
        // Only "en-US" picks US English; any other value, including null, picks UK English.
        Locale loc = "en-US".equals(lang) ? Locale.US : Locale.UK;
        int res = tts.setLanguage(loc);
        // Falls back to generic English when the chosen voice is missing or unsupported.
        if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
          tts.setLanguage(Locale.ENGLISH);
        }
        // The rate is clamped to 0.4–1.5: a page asking for 2.0 gets 1.5.
        tts.setSpeechRate(Math.max(.4f, Math.min(1.5f, rate)));
        // QUEUE_FLUSH replaces anything still speaking; the unique id makes the progress listener
        // fire, which spoke reports to the page.
        tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "pe" + System.nanoTime());
      });
      return true;
    }

    @JavascriptInterface public void stopSpeak() {
      head.post(() -> {
        try { if (tts != null) tts.stop(); } catch (Exception e) {}
      });
    }

    @JavascriptInterface public int offlineQv() {
      return bundledQv();
    }

    /** Whether cross-window blur is available. */
    @JavascriptInterface public boolean glass() {
      // Needs API 31 and cross-window blur currently enabled on the device.
      return Build.VERSION.SDK_INT >= 31 && wm.isCrossWindowBlurEnabled();
    }

    @JavascriptInterface public String clip() {
      String s = "";
      try {
        ClipData cd = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
        if (cd != null && cd.getItemCount() != 0) {
          // coerceToText turns non-text clips such as URIs into text; a null result returns an
          // empty string.
          CharSequence cs = cd.getItemAt(0).coerceToText(ui);
          if (cs == null) return "";
          s = cs.toString().trim();
        }
      } catch (Exception e) {}
      // Empty when there is no clip, no items or an error, otherwise the trimmed text of the first
      // item.
      return s;
    }

    @JavascriptInterface public boolean isApp() {
      // Always true, so the page can tell it runs inside the app.
      return true;
    }
  }
}
