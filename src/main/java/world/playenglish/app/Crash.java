package world.playenglish.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the last crash: an uncaught exception's stack trace is saved in the "pe" preferences,
 * and the page fetches it once through PEApp.crash().
 */
final class Crash {

  /** The application context that the handler saves into; null until the first install. */
  private static Context app;

  private Crash() {}

  /** Sets the handler once per process; the handler that was there before still gets the throwable. */
  static synchronized void install(Context c) {
    if (app == null) {
      final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
        // commit() rather than apply(): the process is about to die.
        try {
          app.getSharedPreferences("pe", Context.MODE_PRIVATE).edit()
              .putString("crash", Log.getStackTraceString(e)).commit();
        } catch (Throwable ignored) {}
        if (prev != null) prev.uncaughtException(t, e);
      });
    }
    app = c.getApplicationContext();
  }

  /** The saved report, removed as it is read; "" when there is none. */
  static String take(Context c) {
    SharedPreferences p = c.getSharedPreferences("pe", Context.MODE_PRIVATE);
    String s = p.getString("crash", "");
    if (!s.isEmpty()) p.edit().remove("crash").apply();
    return s;
  }
}
