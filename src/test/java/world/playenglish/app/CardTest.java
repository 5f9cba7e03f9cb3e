package world.playenglish.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CardTest extends BubbleTestBase {

  static WebResourceRequest req(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  WebViewClient client() { return shadowOf(web()).getWebViewClient(); }

  @Test public void tapOpensTheLookupPageAndFoldsItAway() {
    tap();
    assertTrue(cardShown());
    assertEquals(BASE, shadowOf(web()).getLastLoadedUrl());
    tap();
    assertFalse(cardShown());
    tap();
    card().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(0);
    assertFalse(cardShown());
    tap();
    touch(card(), MotionEvent.ACTION_OUTSIDE, 0, 0);
    idle(0);
    assertFalse(cardShown());
  }

  @Test public void lookupIntentLooksUpTheCleanedWord() {
    start(new Intent(app, BubbleService.class).setAction(BubbleService.ACTION_LOOKUP).putExtra("q", "C3PO!"));
    assertTrue(cardShown());
    assertEquals(BASE + "?q=C%20PO", shadowOf(web()).getLastLoadedUrl());
    pageLoaded();
    start(new Intent(app, BubbleService.class).setAction(BubbleService.ACTION_LOOKUP).putExtra("q", "C3PO!"));
    assertEquals("window.PE&&PE.lookup(\"C PO\")", js());
  }

  @Test public void translateIntentReachesThePageOnceLoaded() {
    start(new Intent(app, BubbleService.class).setAction(BubbleService.ACTION_TRANSLATE).putExtra("t", "   "));
    assertFalse(cardShown());
    start(new Intent(app, BubbleService.class).setAction(BubbleService.ACTION_TRANSLATE).putExtra("t", "Good day"));
    assertTrue(cardShown());
    assertNull(js());
    pageLoaded();
    assertTrue(js().contains("PE.scanText(a)"));
    assertTrue(js().endsWith("(\"Good day\")"));
  }

  @Test public void bridgeCalls() {
    BubbleService.Bridge b = bridge();
    assertEquals("", b.clip());
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "  word \n"));
    assertEquals("word", b.clip());
    assertFalse(b.a11y());
    ScanA11yService.inst = Robolectric.buildService(ScanA11yService.class).get();
    assertTrue(b.a11y());
    assertTrue(b.isApp());
    assertFalse(b.fromPlay());
    shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
    assertTrue(b.fromPlay());

    tap();
    b.openA11y();
    idle(0);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    assertFalse(cardShown());
    tap();
    b.openAppInfo();
    idle(0);
    Intent info = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
    assertEquals("package:world.playenglish.app", info.getDataString());
    assertFalse(cardShown());
    tap();
    b.close();
    idle(0);
    assertFalse(cardShown());
  }

  @Test public void offlinePackAnswersThePageHost() throws Exception {
    WebResourceResponse r = client().shouldInterceptRequest(web(), req(BASE + "?q=cat", true));
    assertEquals("text/html", r.getMimeType());
    assertTrue(new Scanner(r.getData()).useDelimiter("\\A").next().contains("window.PE"));
    assertNull(client().shouldInterceptRequest(web(), req("https://lookup.example/pe/none.js", false)));
    assertNull(client().shouldInterceptRequest(web(), req("https://other.example/pe/quick.html", true)));
    assertNull(client().shouldInterceptRequest(web(), req("http://lookup.example/pe/quick.html", true)));
    assertEquals(1, bridge().offlineQv());
  }

  @Test public void failedPageLoadRetriesAtMostOnceAMinute() {
    Offline.forceUntil = 0;
    client().onReceivedError(web(), req("https://lookup.example/pe/x.png", false), null);
    assertEquals(0, shadowOf(web()).getReloadInvocations());
    client().onReceivedError(web(), req(BASE, true), null);
    client().onReceivedError(web(), req(BASE, true), null);
    assertEquals(1, shadowOf(web()).getReloadInvocations());
    Offline.forceUntil -= 60001; // a minute on (the app reads the wall clock)
    client().onReceivedError(web(), req(BASE, true), null);
    assertEquals(2, shadowOf(web()).getReloadInvocations());
  }

  @Test public void crashReportIsHandedOverOnce() {
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    assertTrue(bridge().crash().contains("IllegalStateException: boom"));
    assertEquals("", bridge().crash());
  }

  @Test public void displayChangeKeepsSideAndHeightFraction() {
    tap(); // wakes the head at the right edge (x 254 of 320, y 156 of 470) and opens the card
    RuntimeEnvironment.setQualifiers("w640dp-h400dp");
    svc.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
    idle(0);
    assertEquals(640 - 60 - 6, hp().x);
    assertEquals(Math.round(156f / 470 * 400), hp().y);
    WindowManager.LayoutParams cp = (WindowManager.LayoutParams) card().getLayoutParams();
    assertEquals(640 - 400 - 10, cp.x);
  }

  @Test public void rendererLossDropsTheCardAndTheNextTapBuildsOne() {
    tap();
    ViewGroup old = card();
    assertTrue(client().onRenderProcessGone(web(), null));
    assertNull(card());
    tap();
    assertNotSame(old, card());
    assertTrue(cardShown());
  }

  @Test public void linksOffTheQuickPageOpenInTheBrowser() {
    tap();
    assertFalse(client().shouldOverrideUrlLoading(web(), req(BASE + "?q=x", true)));
    assertTrue(client().shouldOverrideUrlLoading(web(), req("https://example.org/read", true)));
    idle(0);
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/read", view.getDataString());
    assertFalse(cardShown());
  }
}
