package world.playenglish.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts BubbleService as the launcher does, with the overlay grant, and reaches its windows. */
@RunWith(RobolectricTestRunner.class)
public abstract class BubbleTestBase {
  static final String BASE = "https://lookup.example/pe/quick.html";
  ServiceController<BubbleService> sc;
  BubbleService svc;
  final Application app = RuntimeEnvironment.getApplication();

  @Before public void startBubble() {
    ShadowSettings.setCanDrawOverlays(true);
    sc = Robolectric.buildService(BubbleService.class).create().startCommand(0, 1);
    svc = sc.get();
  }

  @After public void stopBubble() {
    if (BubbleService.inst == svc) sc.destroy();
    ScanA11yService.inst = null;
  }

  void start(Intent i) { sc.withIntent(i).startCommand(0, 2); idle(0); }

  static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); ShadowLooper.idleMainLooper(); }

  List<View> windows() {
    return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
  }

  View head() {
    for (View v : windows()) if ("Tra từ nhanh".equals(String.valueOf(v.getContentDescription()))) return v;
    return null;
  }

  WindowManager.LayoutParams hp() { return (WindowManager.LayoutParams) head().getLayoutParams(); }

  ViewGroup card() {
    for (View v : windows())
      if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof WebView)
        return (ViewGroup) v;
    return null;
  }

  boolean cardShown() { ViewGroup c = card(); return c != null && c.getVisibility() == View.VISIBLE; }

  WebView web() { return (WebView) card().getChildAt(0); }

  BubbleService.Bridge bridge() { return (BubbleService.Bridge) shadowOf(web()).getJavascriptInterface("PEApp"); }

  /** The page finished loading, as the WebView reports it. */
  void pageLoaded() { shadowOf(web()).getWebViewClient().onPageFinished(web(), BASE); }

  String js() { return shadowOf(web()).getLastEvaluatedJavascript(); }

  static void touch(View v, int action, float rawX, float rawY) {
    long t = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  void tap() {
    WindowManager.LayoutParams p = hp();
    touch(head(), MotionEvent.ACTION_DOWN, p.x + 30, p.y + 30);
    touch(head(), MotionEvent.ACTION_UP, p.x + 30, p.y + 30);
    idle(1000);
  }
}
