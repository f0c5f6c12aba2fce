package ru.garveto.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Launcher screen that shows the messenger page from GarvetoWebViewPool. */
public class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage();
    }

    /**
     * Takes the prepared WebView. When none is ready, asks the pool for one and tries again; a
     * call screen's WebView arrives once that screen releases it.
     */
    private void showPage() {
        if (webView != null || isFinishing()) return;
        WebView page = GarvetoWebViewPool.take(this);
        if (page == null) {
            GarvetoWebViewPool.preload(this);
            handler.postDelayed(this::showPage, 100L);
            return;
        }
        ViewGroup parent = (ViewGroup) page.getParent();
        if (parent != null) parent.removeView(page);
        webView = page;
        setContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GarvetoWebViewPool.attach(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        // A running call keeps its page going behind other screens.
        if (webView != null && !GarvetoWebViewPool.isActiveCallHost(webView)) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            GarvetoWebViewPool.release(this, webView);
            webView = null;
        }
        super.onDestroy();
    }
}
