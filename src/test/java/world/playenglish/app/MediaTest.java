package world.playenglish.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.webkit.PermissionRequest;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

public class MediaTest extends BubbleTestBase {

  /** A page's permission request that records its answer. */
  static class Ask extends PermissionRequest {
    final String[] res; String[] granted; boolean denied;
    Ask(String... res) { this.res = res; }
    @Override public Uri getOrigin() { return Uri.parse(BASE); }
    @Override public String[] getResources() { return res; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  @Test public void speaksCappedClampedTextAndReportsProgress() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertFalse(bridge().speak("hello", "en-US", 1f)); // the engine isn't ready yet
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    assertTrue(bridge().speak("hello", "en-US", 2f));
    idle(0);
    assertEquals("hello", shadowOf(tts).getLastSpokenText());
    assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
    bridge().speak("x".repeat(500), "en-GB", 1f);
    idle(0);
    assertEquals(400, shadowOf(tts).getLastSpokenText().length());
    assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
    shadowOf(tts).getUtteranceProgressListener().onStart("pe1");
    idle(0);
    assertEquals("window.__peSpk&&window.__peSpk('start')", js());
    bridge().stopSpeak();
    idle(0);
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test public void microphoneRequestAsksMicActivityAndGrants() {
    Ask ask = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(web()).getWebChromeClient().onPermissionRequest(ask);
    Intent mic = shadowOf(app).getNextStartedActivity();
    assertEquals(MicActivity.class.getName(), mic.getComponent().getClassName());
    Activity a = Robolectric.buildActivity(MicActivity.class, mic).setup().get();
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
        new int[]{PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, ask.granted);
    assertTrue((svc.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
    assertTrue(a.isFinishing());
  }

  @Test public void microphoneRefusedOrNotAskedIsDenied() {
    Ask camera = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web()).getWebChromeClient().onPermissionRequest(camera);
    assertTrue(camera.denied);
    assertNull(shadowOf(app).getNextStartedActivity());
    Ask ask = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(web()).getWebChromeClient().onPermissionRequest(ask);
    Activity a = Robolectric.buildActivity(MicActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
        new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(ask.denied);
    assertNull(ask.granted);
  }
}
