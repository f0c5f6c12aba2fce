/*
 * A Robolectric shadow of WebView that stores each script passed to evaluateJavascript, and its
 * callback, at the same index, then passes both on to ShadowWebView. Tests install it through
 * @Config and query the scripts by substring.
 */
package ru.garveto.messenger;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's WebView: keeps every script that native code evaluates in it. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The callback is kept at the same index as its script, so a test can complete the
        // callback of any chosen script.
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    static RecordingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    /** Whether a script containing the text was evaluated. */
    boolean ran(String text) {
        return count(text) > 0;
    }

    long count(String text) {
        // Counts matching scripts, not occurrences: a script that contains the text twice counts
        // once.
        return scripts.stream().filter(script -> script.contains(text)).count();
    }
}
