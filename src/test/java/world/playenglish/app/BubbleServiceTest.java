package world.playenglish.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

public class BubbleServiceTest extends BubbleTestBase {

  @Test public void startsHeadBinAndOngoingNotification() {
    assertNotNull(head());
    assertEquals(3, windows().size()); // bin, head and the prewarmed hidden card
    assertFalse(cardShown());
    assertEquals(7, shadowOf(svc).getLastForegroundNotificationId());
    Notification n = shadowOf(svc).getLastForegroundNotification();
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Tắt", n.actions[0].title.toString());
    assertTrue(BubbleService.running);
  }

  @Test public void withoutOverlayGrantStopsAtOnce() {
    sc.destroy();
    ShadowSettings.setCanDrawOverlays(false);
    ServiceController<BubbleService> c = Robolectric.buildService(BubbleService.class).create();
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    assertTrue(windows().isEmpty());
    c.destroy();
  }

  @Test public void notificationStopClearsWantAndRemovesWindows() throws Exception {
    BubbleService.want(svc, true);
    Notification n = shadowOf(svc).getLastForegroundNotification();
    Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
    start(stop);
    assertFalse(BubbleService.wanted(svc));
    assertTrue(shadowOf(svc).isStoppedBySelf());
    sc.destroy();
    assertTrue(windows().isEmpty());
    assertFalse(BubbleService.running);
  }

  @Test public void headDroppedOnBinStopsTheBubble() {
    BubbleService.want(svc, true);
    touch(head(), MotionEvent.ACTION_DOWN, hp().x + 30, hp().y + 30);
    touch(head(), MotionEvent.ACTION_MOVE, 160, 398); // the bin's centre on a 320x470 screen
    touch(head(), MotionEvent.ACTION_UP, 160, 398);
    idle(0);
    assertFalse(BubbleService.wanted(svc));
    assertTrue(shadowOf(svc).isStoppedBySelf());
  }

  @Test public void dragFlingTuckAndWake() {
    View h = head();
    int x0 = hp().x, y0 = hp().y;
    touch(h, MotionEvent.ACTION_DOWN, x0 + 30, y0 + 30);
    touch(h, MotionEvent.ACTION_MOVE, x0 - 170, y0 + 80);
    assertEquals(x0 - 200, hp().x); // the window follows the finger
    assertEquals(y0 + 50, hp().y);
    touch(h, MotionEvent.ACTION_UP, x0 - 170, y0 + 80);
    idle(0);
    assertEquals(6, hp().x); // flung to the nearer (left) edge, a margin in
    idle(3500);
    assertEquals(-26, hp().x); // tucked half past the edge
    assertEquals(0.62f, h.getAlpha(), 0.01f);
    touch(h, MotionEvent.ACTION_DOWN, 0, hp().y + 30);
    idle(0);
    assertEquals(6, hp().x);
    assertEquals(1f, h.getAlpha(), 0.01f);
  }

  @Test public void jitterUnderTheSlopIsATapNotADrag() {
    int x0 = hp().x, y0 = hp().y;
    touch(head(), MotionEvent.ACTION_DOWN, x0 + 30, y0 + 30);
    touch(head(), MotionEvent.ACTION_MOVE, x0 + 25, y0 + 35); // 7px, under 8dp
    touch(head(), MotionEvent.ACTION_UP, x0 + 25, y0 + 35);
    idle(0);
    assertTrue(cardShown());
    assertEquals(y0, hp().y);
  }
}
