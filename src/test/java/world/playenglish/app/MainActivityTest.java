package world.playenglish.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  final Application app = RuntimeEnvironment.getApplication();

  static Button button(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  @Test public void buttonStartsAndStopsTheBubble() {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Button b = button(a);
    assertEquals("Bật bong bóng tra từ", b.getText().toString());
    b.performClick();
    assertTrue(BubbleService.wanted(app));
    assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals("Tắt bong bóng tra từ", b.getText().toString());
    b.performClick();
    assertFalse(BubbleService.wanted(app));
    assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals("Bật bong bóng tra từ", b.getText().toString());
  }

  @Test public void withoutOverlayGrantOpensItsSettingsThenStartsOnReturn() {
    ShadowSettings.setCanDrawOverlays(false);
    var c = Robolectric.buildActivity(MainActivity.class).setup();
    button(c.get()).performClick();
    Intent ask = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
    assertEquals("package:world.playenglish.app", ask.getDataString());
    assertNull(shadowOf(app).getNextStartedService());
    ShadowSettings.setCanDrawOverlays(true);
    c.pause().resume();
    assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
