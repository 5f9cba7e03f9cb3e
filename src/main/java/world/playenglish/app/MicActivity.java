package world.playenglish.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Pass-through screen that asks for RECORD_AUDIO on behalf of the card's page and hands the
 * answer to BubbleService.micDone.
 */
public class MicActivity extends Activity {

  private static final int REQ = 1;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    Crash.install(this);
    // Only the first start asks; a recreated activity waits for the answer already asked for.
    if (s != null) return;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      done(true);
    } else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ);
  }

  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    done(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
  }

  private void done(boolean granted) {
    BubbleService b = BubbleService.inst;
    if (b != null) b.micDone(granted);
    finish();
    overridePendingTransition(0, 0);
  }
}
