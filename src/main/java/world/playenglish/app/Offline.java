package world.playenglish.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;

/**
 * The offline pack bundled in assets/offline/: the lookup page's files under their URL paths
 * (offline/pe/quick.html) and the pack's revision in offline/qv.
 */
final class Offline {

  /** Earliest time (ms) of the next retry of a failed page load; BubbleService reads and sets it. */
  static long forceUntil = 0;

  private static boolean workers = false;

  private Offline() {}

  /** The bundled file for an https request on the page's host, or null to load it from the network. */
  static WebResourceResponse serve(Context c, Uri uri) {
    if (uri == null || !"https".equals(uri.getScheme()) || !"lookup.example".equals(uri.getHost())) return null;
    // A path the pack doesn't hold (or a folder) fails to open and goes to the network.
    String asset = "offline" + uri.getPath();
    InputStream in;
    try { in = c.getAssets().open(asset); } catch (Exception e) { return null; }
    String type = URLConnection.guessContentTypeFromName(asset);
    return new WebResourceResponse(type != null ? type : "application/octet-stream", "utf-8", in);
  }

  /** The bundled pack's revision, 0 when it can't be read. */
  static int qv(Context c) {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open("offline/qv")))) {
      return Integer.parseInt(r.readLine().trim());
    } catch (Exception e) { return 0; }
  }

  /** Routes the page's service-worker requests through serve as well, once per process. */
  static synchronized void serviceWorkers(Context c) {
    if (workers) return;
    workers = true;
    final Context app = c.getApplicationContext();
    try {
      ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
        @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
          return serve(app, req.getUrl());
        }
      });
    } catch (Throwable t) { Log.e("pe", "service workers", t); }
  }
}
