package world.playenglish.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Активити, которая поднимает системный диалог захвата экрана (MediaProjection)
 * и передаёт результат в BubbleService.
 */
public class ScanActivity extends Activity {

    /**
     * onActivityResult does not check this code, since this is the only request started.
     */
    private static final int REQ = 1;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Crash.install(this);
        // Только первый запуск: при пересоздании запрос не повторяем.
        if (s != null) return;
        try {
            MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
            // Android 14+ (API 34): запрос с конфигом для дисплея по умолчанию.
            Intent ask = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    ? mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    : mpm.createScreenCaptureIntent();
            // If building or starting the request fails, the service still gets a canceled result.
            startActivityForResult(ask, REQ);
        } catch (Exception e) { done(RESULT_CANCELED, null); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        done(res, data);
    }

    private void done(int res, Intent data) {
        // The result code is always sent, and the consent data is attached only on RESULT_OK.
        Intent cap = new Intent(this, BubbleService.class)
                .setAction(BubbleService.ACTION_CAPTURE).putExtra("code", res);
        // токен передаём только при согласии пользователя
        if (res == RESULT_OK && data != null) cap.putExtra("data", data);
        try {
            // Start errors are ignored so the activity still finishes.
            startForegroundService(cap);
        } catch (Exception ignored) {}
        finish();
        // Turning off the transition keeps this pass-through screen from flashing.
        overridePendingTransition(0, 0);
    }
}
