package world.playenglish.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends BubbleTestBase {

  static AccessibilityNodeInfo node(String pkg, String text, int l, int t, int r, int b) {
    AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
    n.setPackageName(pkg);
    n.setText(text);
    n.setVisibleToUser(true);
    n.setBoundsInScreen(new Rect(l, t, r, b));
    return n;
  }

  /** A connected accessibility service whose one window holds the given pieces under a full-screen root. */
  static ScanA11yService a11y(AccessibilityNodeInfo... pieces) {
    ScanA11yService s = Robolectric.buildService(ScanA11yService.class).create().get();
    s.onServiceConnected();
    AccessibilityNodeInfo root = node("com.reader", null, 0, 0, 320, 470);
    for (AccessibilityNodeInfo p : pieces) shadowOf(root).addChild(p);
    AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
    shadowOf(w).setRoot(root);
    List<AccessibilityWindowInfo> ws = new ArrayList<>();
    ws.add(w);
    shadowOf(s).setWindows(ws);
    return s;
  }

  ViewGroup overlay() {
    for (View v : windows())
      if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 3) return (ViewGroup) v;
    return null;
  }

  static TextView button(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView t = button(((ViewGroup) v).getChildAt(i), text);
        if (t != null) return t;
      }
    return null;
  }

  void select(int l, int t, int r, int b) {
    View sv = overlay().getChildAt(0);
    touch(sv, MotionEvent.ACTION_DOWN, l, t);
    touch(sv, MotionEvent.ACTION_MOVE, r, b);
    touch(sv, MotionEvent.ACTION_UP, r, b);
  }

  /** The consent data the system hands back: a projection token that grants and records nothing. */
  static Intent consent() {
    IInterface[] fake = new IInterface[1];
    Binder token = new Binder() { @Override public IInterface queryLocalInterface(String d) { return fake[0]; } };
    fake[0] = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
            : m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null);
    Bundle b = new Bundle();
    b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    return new Intent().putExtras(b);
  }

  /**
   * Opens the scan overlay over a picture of the screen, as grab does with a captured frame: the
   * host gives no screen pixels (the screenshot wraps to no bitmap, the virtual display gets no frame).
   */
  void scanOver(Bitmap shot) throws Exception {
    Method show = BubbleService.class.getDeclaredMethod("showScan", Bitmap.class);
    show.setAccessible(true);
    show.invoke(svc, shot);
  }

  @Test public void scanReadsTheSelectedTextInReadingOrder() {
    a11y(node("com.reader", "world", 120, 104, 200, 124), node("com.reader", "Hello", 10, 100, 100, 120),
        node("com.reader", "Far below", 10, 400, 100, 420));
    bridge().scan();
    idle(1000);
    assertEquals(View.INVISIBLE, head().getVisibility());
    select(0, 80, 300, 200);
    button(overlay(), "Dịch vùng này  →").performClick();
    idle(0);
    assertNull(overlay());
    assertEquals(View.VISIBLE, head().getVisibility());
    pageLoaded();
    assertTrue(js().endsWith("(\"Hello\\nworld\")"));
  }

  @Test public void textInOrdersRowsAndDropsDuplicatesContainersAndOwnWindows() {
    ScanA11yService s = a11y(node("com.reader", "b", 50, 108, 60, 118), node("com.reader", "a", 10, 100, 20, 110),
        node("com.reader", "c", 5, 130, 15, 140), node("com.reader", "a", 10, 100, 20, 110),
        node("com.reader", "x y", 0, 150, 100, 190), node("com.reader", "y", 40, 160, 60, 180));
    AccessibilityWindowInfo own = AccessibilityWindowInfo.obtain();
    shadowOf(own).setRoot(node(app.getPackageName(), "own", 10, 10, 50, 30));
    List<AccessibilityWindowInfo> ws = new ArrayList<>(s.getWindows());
    ws.add(own);
    shadowOf(s).setWindows(ws);
    assertEquals("a\nb\nc\ny", s.textIn(new Rect(0, 0, 320, 470)));
    assertEquals("", s.textIn(new Rect(200, 300, 300, 400)));
    // Staggered tops: a row takes the tops within 12 px of its first, whatever order the pieces come in.
    assertEquals("B\nA\nC", a11y(node("com.reader", "C", 0, 220, 40, 230), node("com.reader", "B", 50, 210, 90, 220),
        node("com.reader", "A", 100, 200, 140, 210)).textIn(new Rect(0, 0, 320, 470)));
  }

  /** PEApp.scanShot() through ScanActivity; returns what ScanActivity hands back to the service. */
  Intent captured(int code, Intent data) {
    bridge().scanShot();
    idle(0);
    assertEquals(View.INVISIBLE, head().getVisibility());
    Intent ask = shadowOf(app).getNextStartedActivity();
    Activity a = Robolectric.buildActivity(ScanActivity.class, ask).setup().get();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, code, data);
    assertTrue(a.isFinishing());
    Intent back = shadowOf(app).getNextStartedService();
    assertEquals(BubbleService.ACTION_CAPTURE, back.getAction());
    return back;
  }

  @Test public void captureRefusedBringsTheHeadBack() {
    Intent back = captured(Activity.RESULT_CANCELED, consent());
    assertFalse(back.hasExtra("data"));
    start(back);
    assertEquals(View.VISIBLE, head().getVisibility());
  }

  @Test public void captureGrantedGrabsAndGivesUpWithoutAFrame() {
    start(captured(Activity.RESULT_OK, consent()));
    assertEquals(View.INVISIBLE, head().getVisibility());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        svc.getForegroundServiceType());
    idle(4500);
    assertEquals("Chưa chụp được màn hình, thử lại nhé", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, head().getVisibility());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, svc.getForegroundServiceType());
  }

  @Test public void captureWithoutProjectionFails() {
    start(new Intent(app, BubbleService.class).setAction(BubbleService.ACTION_CAPTURE)
        .putExtra("code", Activity.RESULT_OK).putExtra("data", new Intent()));
    idle(500);
    assertEquals("Chưa chụp được màn hình", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, head().getVisibility());
  }

  @Test public void wholeScreenSendsAScaledJpeg() throws Exception {
    scanOver(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
    button(overlay(), "Cả màn hình").performClick();
    pageLoaded();
    assertTrue(js().contains("PE.scanImage(a)"));
    String url = js().substring(js().lastIndexOf("(\"") + 2, js().length() - 2).replace("\\/", "/");
    assertTrue(url.startsWith("data:image/jpeg;base64,"));
    byte[] jpg = Base64.decode(url.substring(23), Base64.DEFAULT);
    Bitmap sent = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
    assertEquals(1600, sent.getWidth());
    assertEquals(800, sent.getHeight());
  }

  @Test public void areaNeedsAWordSizedSelectionAndIsSentBoxed() throws Exception {
    scanOver(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
    TextView area = button(overlay(), "Dịch vùng này  →");
    select(10, 10, 30, 30); // 20 x 20: narrower than 24dp
    assertFalse(area.isEnabled());
    select(10, 10, 110, 50);
    assertTrue(area.isEnabled());
    area.performClick();
    pageLoaded();
    assertTrue(js().contains("PE.scanBoxed(a)"));
    assertTrue(js().contains("data:image\\/jpeg;base64,"));
  }

  @Test public void tooFewLettersFallBackToThePicture() throws Exception {
    a11y(node("com.reader", "a 1 b", 10, 10, 100, 40));
    scanOver(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
    select(0, 0, 120, 60);
    button(overlay(), "Dịch vùng này  →").performClick();
    pageLoaded();
    assertTrue(js().contains("PE.scanBoxed(a)"));
  }

  @Test public void cancelAndBackCloseTheOverlay() throws Exception {
    scanOver(null);
    button(overlay(), "Huỷ").performClick();
    assertNull(overlay());
    assertEquals(View.VISIBLE, head().getVisibility());
    scanOver(null);
    overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertNull(overlay());
  }
}
