package world.playenglish.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Служба специальных возможностей для считывания экрана под рамкой.
 * Читает ТЕКСТОВЫЙ слой окон (AccessibilityNodeInfo), а не картинку:
 *  - берём куски текста с экранными координатами всех окон кроме НАШЕГО;
 *  - отбрасываем дубли и куски, внутри которых лежит меньший с тем же текстом;
 *  - сортируем сверху-вниз, слева-направо → строки через «\n».
 * Дополнительно умеет сделать снимок экрана (takeScreenshot, Android 11+);
 * на более старых версиях снимок — null.
 */
public class ScanA11yService extends AccessibilityService {

    /** single live instance (null = service off). */
    static volatile ScanA11yService inst;

    /**
     * inst is set on connect and cleared on both unbind and destroy, so callers must treat null as
     * "service off".
     */
    @Override protected void onServiceConnected() { inst = this; }
    @Override public boolean onUnbind(Intent i) { inst = null; return super.onUnbind(i); }
    @Override public void onDestroy() { inst = null; super.onDestroy(); }

    /**
     * Events are ignored; the window tree is read only when textIn is called.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {} // on demand only
    @Override public void onInterrupt() {}

    /** Снимок экрана через accessibility (Android 11+). Колбэк вызывается на
     *  main-потоке; при любой ошибке или на старом Android — null. */
    void shot(Consumer<Bitmap> done) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { done.accept(null); return; }
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(),
                new TakeScreenshotCallback() {
                    @Override public void onSuccess(ScreenshotResult r) {
                        Bitmap bmp = null;
                        try {
                            Bitmap hw = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                            // HARDWARE-битмап → обычная ARGB-копия, читаемая программно.
                            if (hw != null) bmp = hw.copy(Bitmap.Config.ARGB_8888, false);
                            // The ARGB copy has its own pixels, so the hardware buffer can be
                            // closed right after copying.
                            r.getHardwareBuffer().close();
                        } catch (Throwable ignored) {}
                        // bmp stays null if wrapping or copying threw, so the callback still
                        // fires.
                        done.accept(bmp);
                    }
                    @Override public void onFailure(int code) { done.accept(null); }
                });
        } catch (Throwable t) { done.accept(null); }
    }

    /** Текст под [r] (в координатах экрана), сверху-вниз слева-направо, строки
     *  через «\n». Пусто = текста не нашлось. Синхронно обходит дерево. */
    String textIn(Rect r) {
        List<Piece> pieces = new ArrayList<>();
        try {
            List<AccessibilityWindowInfo> wins = getWindows();
            for (AccessibilityWindowInfo w : wins) {
                AccessibilityNodeInfo root = w.getRoot();
                if (root == null) continue;
                CharSequence pkg = root.getPackageName();
                // Skipping this app's own windows keeps its overlay text out of the result.
                if (pkg != null && getPackageName().contentEquals(pkg)) continue; // свои окна пропускаем
                walk(root, r, pieces, 0);
            }
            // The active window is used only when getWindows returned no windows at all.
            if (wins.isEmpty()) { // нет списка окон — берём активное
                AccessibilityNodeInfo root = getRootInActiveWindow();
                if (root != null) walk(root, r, pieces, 0);
            }
        } catch (Throwable ignored) {}
        // отбрасываем куски, внутри которых лежит меньший с тем же текстом, и дубли.
        List<Piece> dedup = new ArrayList<>();
        outer:
        for (Piece p : pieces) {
            for (Piece q : pieces) {
                if (q == p) continue;
                // This checks strict containment only; identical rects are handled as duplicates
                // in the next branch.
                if (p.r.contains(q.r) && !p.r.equals(q.r)) {
                    // q ⊂ p и текст q входит в текст p → держим более точный q
                    if (p.t.contains(q.t)) continue outer;
                } else if (p.r.equals(q.r) && p.t.equals(q.t)) {
                    // дубль (две ноды на одном месте) — держим первый
                    if (pieces.indexOf(q) < pieces.indexOf(p)) continue outer;
                }
            }
            dedup.add(p);
        }
        // Tops within 12 px of a row's first top count as one row and are ordered by left; tops
        // 100 and 108 share a row, but 100 and 120 do not.
        dedup.sort((a, b) -> a.r.top - b.r.top);
        for (int i = 0, j; i < dedup.size(); i = j) {
            for (j = i + 1; j < dedup.size() && dedup.get(j).r.top - dedup.get(i).r.top <= 12; j++);
            dedup.subList(i, j).sort((a, b) -> a.r.left - b.r.left);
        }
        StringBuilder sb = new StringBuilder();
        for (Piece p : dedup) {
            // The limit is checked before appending, so the text can pass 4000 chars by one piece.
            if (sb.length() > 4000) break; // потолок длины
            if (sb.length() > 0) sb.append('\n');
            sb.append(p.t);
        }
        return sb.toString().trim();
    }

    private void walk(AccessibilityNodeInfo n, Rect roi, List<Piece> all, int depth) {
        // Depth over 60 or more than 400 collected pieces stops the walk and bounds the work per
        // call.
        if (n == null || depth > 60 || all.size() > 400) return;
        if (!n.isVisibleToUser()) return;
        Rect b = new Rect();
        n.getBoundsInScreen(b);
        // When a node's bounds miss the frame, its whole subtree is skipped.
        if (!Rect.intersects(b, roi)) return; // снаружи — поддерево не обходим
        CharSequence txt = n.getText();
        if (txt == null || txt.length() == 0) {
            // без текста → contentDescription, но только у листьев.
            if (n.getChildCount() == 0) txt = n.getContentDescription();
        }
        if (txt != null) {
            String s = txt.toString().trim();
            // берём только ноды, чей ЦЕНТР внутри рамки.
            if (s.length() > 0 && roi.contains(b.centerX(), b.centerY()))
                all.add(new Piece(b, s));
        }
        for (int i = 0; i < n.getChildCount(); i++)
            walk(n.getChild(i), roi, all, depth + 1);
    }

    /**
     * Holds screen bounds and trimmed, non-empty text.
     */
    private static final class Piece {
        final Rect r; final String t;
        Piece(Rect r, String t) { this.r = r; this.t = t; }
    }
}
