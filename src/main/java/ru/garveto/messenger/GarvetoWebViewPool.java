/*
 * Keeps one spare, preloaded WebView (`prepared`) and remembers the one placed in an activity
 * (`attached`), moving a view between them by swapping the base context of its
 * `MutableContextWrapper`. When a call is accepted, its payload is stored and pushed into the page
 * through `evaluateJavascript`, retrying until the page returns the expected delivery id.
 * `dispatchGeneration` is bumped whenever the call state is reset, so callbacks from older pushes
 * are ignored. After delivery, a `MutationObserver` in the page reports the call-status text back
 * through `CallHostBridge`, and the bridge relays it as an in-package broadcast.
 */
package ru.garveto.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

import org.json.JSONObject;

final class GarvetoWebViewPool {

    /**
     * Besides being the page loaded, this is the only origin granted web permissions and kept
     * inside the WebView on main-frame navigation.
     */
    private static final String START_URL = "https://app.example/";
    private static final String USER_AGENT_TOKEN = "GarvetoAndroid/1.0";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The spare view, kept on the application context while idle; `release` destroys any older
     * spare, so only one is held.
     */
    private static WebView prepared;
    /**
     * The view currently hosted in an activity. It is preferred over `prepared` whenever a script
     * must be run.
     */
    private static WebView attached;
    private static boolean callActive;
    /**
     * Retry count for the current payload; `onPageFinished` resets it, so each page load gets a
     * fresh budget.
     */
    private static int dispatchAttempt;
    private static int dispatchGeneration;
    /**
     * True while one `evaluateJavascript` push is awaiting its callback, so pushes never overlap.
     */
    private static boolean dispatchInFlight;
    /**
     * An empty payload or empty delivery id means nothing is waiting to be pushed.
     */
    private static String pendingAcceptedCallJson = "";
    private static String pendingAcceptedCallId = "";
    private static String pendingAcceptedCallDeliveryId = "";

    private GarvetoWebViewPool() {
    }

    /**
     * Runs on the main thread and does nothing if a view already exists. The wrapper starts on the
     * application context so `take` can later point it at an activity without recreating the view.
     */
    static void preload(Context context) {
        Context appContext = context.getApplicationContext();
        MAIN.post(() -> {
            if (prepared != null || attached != null) {
                return;
            }
            try {
                MutableContextWrapper wrapper = new MutableContextWrapper(appContext);
                WebView webView = new WebView(wrapper);
                configure(webView);
                prepared = webView;
                webView.loadUrl(START_URL);
            } catch (Throwable ignored) {
                prepared = null;
            }
        });
    }

    static void preloadAfterIncomingCallPresentation(Context context) {
        Context appContext = context.getApplicationContext();
        // Creation of the WebView is put off by 1200 ms.
        MAIN.postDelayed(() -> preload(appContext), 1200);
    }

    /**
     * Builds the payload from the push data and adds the answer fields. For call_id "42", the
     * delivery id is "call:42:answer". All dispatch state is reset and the generation is bumped.
     * Both `preload` and the dispatch are posted to the same main looper in order, so the preload
     * runs first and the dispatch has a view to target.
     */
    static void queueAcceptedCall(Context context, Map<String, String> data) {
        JSONObject json = new JSONObject(data);
        String callId = value(data, "call_id");
        String deliveryId = callDeliveryId(callId, "answer");
        try {
            json.put("type", "call");
            json.put("push_type", "call");
            json.put("call_action", "answer");
            json.put("delivery_id", deliveryId);
        } catch (Throwable ignored) {
        }
        pendingAcceptedCallJson = json.toString();
        pendingAcceptedCallId = callId;
        pendingAcceptedCallDeliveryId = deliveryId;
        callActive = true;
        dispatchInFlight = false;
        dispatchAttempt = 0;
        dispatchGeneration++;
        preload(context);
        MAIN.post(GarvetoWebViewPool::dispatchPendingAcceptedCall);
    }

    static void queueOutgoingCall(Map<String, String> data) {
        String callId = value(data, "call_id");
        if (callId.isEmpty()) {
            return;
        }
        // Tracks the call without a payload to replay into the WebView.
        pendingAcceptedCallJson = "";
        pendingAcceptedCallId = callId;
        pendingAcceptedCallDeliveryId = "";
        callActive = true;
        dispatchInFlight = false;
        dispatchAttempt = 0;
        dispatchGeneration++;
    }

    /**
     * Returns null both off the main thread and when a view is already attached; in the second
     * case the existing view is resumed and the push and observer are retried. Otherwise the spare
     * is reused or a new view is created with the activity as its base.
     */
    static WebView hostAcceptedCall(Activity activity, FrameLayout host) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        if (attached != null) {
            attached.onResume();
            attached.resumeTimers();
            dispatchPendingAcceptedCall();
            installCallStatusObserver(attached);
            return null;
        }
        WebView webView = take(activity);
        if (webView == null) {
            MutableContextWrapper wrapper = new MutableContextWrapper(activity);
            webView = new WebView(wrapper);
            configure(webView);
            webView.loadUrl(START_URL);
        } else {
            configure(webView);
        }
        ViewGroup oldParent = (ViewGroup) webView.getParent();
        if (oldParent != null) {
            // `addView` throws if the view still has a parent, such as a host from an earlier
            // activity.
            oldParent.removeView(webView);
        }
        // The view is kept in the hierarchy at one pixel and almost transparent; `release` and
        // `take` restore full alpha.
        host.addView(webView, new FrameLayout.LayoutParams(1, 1));
        webView.setAlpha(0.01f);
        webView.onResume();
        webView.resumeTimers();
        attached = webView;
        dispatchPendingAcceptedCall();
        installCallStatusObserver(webView);
        return webView;
    }

    static void attach(WebView webView) {
        if (webView == null || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        attached = webView;
        // The view is resumed and the push retried only while a call is active.
        if (callActive) {
            webView.onResume();
            webView.resumeTimers();
            dispatchPendingAcceptedCall();
            installCallStatusObserver(webView);
        }
    }

    /**
     * The command is quoted as a JavaScript string literal. The script returns false when the page
     * has no control hook, and that result is discarded.
     */
    static void controlCall(String command) {
        if (command == null || command.isEmpty()) {
            return;
        }
        MAIN.post(() -> {
            WebView target = attached != null ? attached : prepared;
            if (target == null) {
                return;
            }
            target.evaluateJavascript(
                    "(function(){return window.__garvetoNativeCallControl?window.__garvetoNativeCallControl("
                    + JSONObject.quote(command)
                    + "):false;})();",
                    null);
        });
    }

    static boolean isActiveCallHost(WebView webView) {
        return callActive && webView != null && (webView == attached || webView == prepared);
    }

    /**
     * Ignores ids other than the tracked call. The target is captured now, but its observer is
     * disconnected in a later main-thread task. The state is cleared immediately, and the
     * generation bump discards any push callback still pending.
     */
    static void finishCall(String callId) {
        if (callId == null || callId.isEmpty() || !callId.equals(pendingAcceptedCallId)) {
            return;
        }
        WebView target = attached != null ? attached : prepared;
        if (target != null) {
            MAIN.post(() -> target.evaluateJavascript(
                    "(function(){var o=window.__garvetoNativeCallStatusObserver;"
                    + "if(o&&o.disconnect)o.disconnect();"
                    + "window.__garvetoNativeCallStatusObserver=null;})();",
                    null));
        }
        callActive = false;
        pendingAcceptedCallJson = "";
        pendingAcceptedCallId = "";
        pendingAcceptedCallDeliveryId = "";
        dispatchInFlight = false;
        dispatchAttempt = 0;
        dispatchGeneration++;
    }

    /**
     * Returns a hosted view to the pool. Rebasing it onto the application context means the
     * activity is no longer its context. The previous spare is destroyed unless it is the same
     * view.
     */
    static void release(Context context, WebView webView) {
        if (webView == null || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (attached == webView) {
            attached = null;
        }
        webView.setAlpha(1f);
        webView.setVisibility(View.VISIBLE);
        Context webContext = webView.getContext();
        if (webContext instanceof MutableContextWrapper) {
            ((MutableContextWrapper) webContext).setBaseContext(context.getApplicationContext());
        }
        WebView oldPrepared = prepared;
        if (oldPrepared != null && oldPrepared != webView) {
            oldPrepared.destroy();
        }
        prepared = webView;
    }

    /**
     * Clears the slot before returning, so the same spare is never handed out twice. The view is
     * rebased onto the caller's context.
     */
    static WebView take(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        WebView webView = prepared;
        prepared = null;
        if (webView == null) {
            return null;
        }
        Context webContext = webView.getContext();
        if (webContext instanceof MutableContextWrapper) {
            ((MutableContextWrapper) webContext).setBaseContext(context);
        }
        webView.setAlpha(1f);
        webView.setVisibility(View.VISIBLE);
        return webView;
    }

    /**
     * Runs on every view handed to an activity, including reused spares, so each step must be safe
     * to repeat.
     */
    private static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        String ua = settings.getUserAgentString();
        if (ua == null || ua.isEmpty()) {
            ua = "Android WebView";
        }
        // The contains check keeps repeat calls from appending the token twice; for example,
        // "Android WebView" becomes "Android WebView GarvetoAndroid/1.0" once.
        if (!ua.contains(USER_AGENT_TOKEN)) {
            settings.setUserAgentString(ua + " " + USER_AGENT_TOKEN);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        webView.addJavascriptInterface(new CallHostBridge(webView.getContext().getApplicationContext()),
                "GarvetoAndroid");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (request != null) {
                    // The origin is checked on the main thread. A matching origin gets every
                    // resource it asked for; any other origin is denied.
                    MAIN.post(() -> {
                        if (isStartOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    });
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A new page load drops the old in-flight push, so the flag and retry budget are
                // reset before pushing again.
                dispatchInFlight = false;
                dispatchAttempt = 0;
                dispatchPendingAcceptedCall();
                installCallStatusObserver(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the start origin gets the bridge; a foreign page opens in the browser.
                if (!request.isForMainFrame() || isStartOrigin(request.getUrl())) {
                    return false;
                }
                try {
                    // `NEW_TASK` is needed because the view's context may be the application
                    // context after `release`.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {
                }
                // The navigation is consumed even when no app handles it, so the foreign page
                // never loads here.
                return true;
            }
        });
    }

    private static void dispatchPendingAcceptedCall() {
        // Nothing is pushed without an active call, a payload and a delivery id, or while an
        // earlier push is awaiting its callback.
        if (!callActive || pendingAcceptedCallJson.isEmpty()
                || pendingAcceptedCallDeliveryId.isEmpty() || dispatchInFlight) {
            return;
        }
        WebView webView = attached != null ? attached : prepared;
        if (webView == null) {
            return;
        }
        String json = pendingAcceptedCallJson;
        String deliveryId = pendingAcceptedCallDeliveryId;
        String quotedDeliveryId = JSONObject.quote(deliveryId);
        // Captured so the callback can tell whether the state was reset or replaced meanwhile.
        int generation = dispatchGeneration;
        dispatchInFlight = true;
        // The page counts as having taken the push if its receive hook returns the delivery id,
        // or, without the hook, if its ready flag is set and the event was dispatched. Any other
        // outcome returns an empty string and triggers a retry.
        webView.evaluateJavascript(
                "(function(){try{var expected=" + quotedDeliveryId
                + ";if(typeof window.__garvetoReceiveAndroidPushOpen==='function'){"
                + "var receipt=window.__garvetoReceiveAndroidPushOpen(" + json + ");"
                + "return receipt===expected?receipt:'';}"
                + "if(!window.__garvetoAndroidPushReady){return '';}"
                + "window.dispatchEvent(new CustomEvent('garveto:android-push-open',{detail:"
                + json + "}));return expected;}"
                + "catch(_){return '';}})();",
                receipt -> {
                    // Cleared before the staleness check so a later push is not blocked.
                    dispatchInFlight = false;
                    if (!callActive || generation != dispatchGeneration
                            || !json.equals(pendingAcceptedCallJson)
                            || !deliveryId.equals(pendingAcceptedCallDeliveryId)) {
                        return;
                    }
                    // evaluateJavascript hands back the result JSON-encoded, hence the quoted id.
                    if (quotedDeliveryId.equals(receipt)) {
                        // The payload is dropped so it is not replayed, but the call id stays for
                        // status reporting.
                        pendingAcceptedCallJson = "";
                        pendingAcceptedCallDeliveryId = "";
                        dispatchAttempt = 0;
                        installCallStatusObserver(webView);
                        return;
                    }
                    // Starting from zero, this allows 80 retries 250 ms apart, about 20 seconds.
                    // After that, pushing resumes only on a new page load, `attach` or
                    // `hostAcceptedCall`.
                    if (dispatchAttempt++ < 80) {
                        MAIN.postDelayed(GarvetoWebViewPool::dispatchPendingAcceptedCall, 250);
                    }
                });
    }

    /**
     * Scheme and host are compared case-insensitively, and the ports as `Uri` parses them, which
     * is -1 when none is written.
     */
    private static boolean isStartOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri start = Uri.parse(START_URL);
        String scheme = origin.getScheme();
        String host = origin.getHost();
        return scheme != null && host != null
                && scheme.equalsIgnoreCase(start.getScheme())
                && host.equalsIgnoreCase(start.getHost())
                && origin.getPort() == start.getPort();
    }

    private static String callDeliveryId(String callId, String action) {
        // A null id gives "call::answer"; surrounding spaces are trimmed.
        return "call:" + (callId == null ? "" : callId.trim()) + ":" + action;
    }

    /**
     * The script needs the bridge and a "call-status" element. It disconnects any earlier observer
     * so repeated installs don't stack, then emits the current text once. A false result is
     * ignored, and the next page load tries again.
     */
    private static void installCallStatusObserver(WebView webView) {
        if (!callActive || webView == null || pendingAcceptedCallId.isEmpty()) {
            return;
        }
        webView.evaluateJavascript(
                "(function(callId){try{var bridge=window.GarvetoAndroid,"
                + "node=document.getElementById('call-status');"
                + "if(!bridge||typeof bridge.reportNativeCallStatus!=='function'||!node)return false;"
                + "var previous=window.__garvetoNativeCallStatusObserver;"
                + "if(previous&&previous.disconnect)previous.disconnect();"
                + "var emit=function(){bridge.reportNativeCallStatus(callId,"
                + "String(node.textContent||'').trim());};"
                + "var observer=new MutationObserver(emit);"
                + "observer.observe(node,{childList:true,subtree:true,characterData:true});"
                + "window.__garvetoNativeCallStatusObserver=observer;emit();return true;}"
                + "catch(_){return false;}})("
                + JSONObject.quote(pendingAcceptedCallId) + ");", null);
    }

    /**
     * Statuses for any call other than the tracked one are dropped. `setPackage` keeps the
     * broadcast within this app.
     */
    static void reportNativeCallStatus(Context context, String callId, String status) {
        String safeCallId = callId == null ? "" : callId.trim();
        String safeStatus = status == null ? "" : status.trim();
        if (!callActive || safeCallId.isEmpty() || safeStatus.isEmpty()
                || !safeCallId.equals(pendingAcceptedCallId)) {
            return;
        }
        Intent intent = new Intent("ru.garveto.messenger.CALL_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("call_id", safeCallId);
        intent.putExtra("status", safeStatus);
        context.sendBroadcast(intent);
    }

    /**
     * Unlike status reports, the id is not checked against the tracked call before the call is
     * ended and the broadcast is sent.
     */
    static void closeNativeCall(Context context, String callId) {
        String safeCallId = callId == null ? "" : callId.trim();
        if (safeCallId.isEmpty()) {
            return;
        }
        GarvetoCallManager.end(context, safeCallId);
        Intent intent = new Intent("ru.garveto.messenger.CALL_ENDED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("call_id", safeCallId);
        context.sendBroadcast(intent);
    }

    private static String value(Map<String, String> data, String key) {
        String value = data == null ? null : data.get(key);
        return value == null ? "" : value;
    }

    private static final class CallHostBridge {
        private final Context context;

        CallHostBridge(Context context) {
            this.context = context.getApplicationContext();
        }

        @JavascriptInterface
        public String prepareAudioCapture(String reason) {
            return GarvetoAudioRuntime.prepareCapture(context, reason);
        }

        @JavascriptInterface
        public String getAudioDiagnostics(String callId) {
            return GarvetoAudioRuntime.diagnostics(context, callId);
        }

        @JavascriptInterface
        public String getCallSpeaker(String callId) {
            // Passes null where `setCallSpeaker` passes the requested value.
            return GarvetoCallManager.speakerJson(context, callId, null);
        }

        @JavascriptInterface
        public String setCallSpeaker(String callId, boolean enabled) {
            return GarvetoCallManager.speakerJson(context, callId, enabled);
        }

        @JavascriptInterface
        public boolean setCallProximity(boolean enabled) {
            return GarvetoCallManager.setProximity(context, enabled);
        }

        @JavascriptInterface
        public boolean setCallOngoing(boolean ongoing) {
            return GarvetoCallService.setOngoing(context, ongoing);
        }

        @JavascriptInterface
        public boolean recorderHapticRamp(int seconds) {
            return GarvetoHaptics.ramp(context, seconds);
        }

        @JavascriptInterface
        public boolean recorderHapticClick() {
            return GarvetoHaptics.click(context);
        }

        @JavascriptInterface
        public boolean recorderHapticCancel() {
            return GarvetoHaptics.cancel(context);
        }

        @JavascriptInterface
        public String getCallAudioRoutes() {
            return GarvetoCallManager.audioRoutesJson(context);
        }

        @JavascriptInterface
        public String setCallAudioRoute(String routeId) {
            return GarvetoCallManager.setAudioRoute(context, routeId);
        }

        @JavascriptInterface
        public String recoverAudioPlayback(String callType, String callId,
                                           String reason, boolean callScreenVisible) {
            return GarvetoAudioRuntime.recoverPlayback(
                    context, callType, callId, reason, callScreenVisible);
        }

        @JavascriptInterface
        public void startOutgoingCall(String payloadJson) {
            // The JSON is parsed on the bridge thread, and the call is launched on the main
            // thread.
            Map<String, String> data = GarvetoCallManager.jsonToMap(payloadJson);
            MAIN.post(() -> GarvetoCallManager.launchOutgoingCall(context, data));
        }

        @JavascriptInterface
        public void setAuthToken(String token) {
            // Stored in the same preferences that the ringtone player reads for its Authorization
            // header.
            context.getSharedPreferences("garveto_push", Context.MODE_PRIVATE)
                    .edit().putString("auth_token", token).apply();
        }

        @JavascriptInterface
        public void reportNativeCallStatus(String callId, String status) {
            MAIN.post(() -> GarvetoWebViewPool.reportNativeCallStatus(context, callId, status));
        }

        @JavascriptInterface
        public void closeNativeCall(String callId) {
            // Blank ids are dropped before a main-thread task is posted.
            String safeCallId = callId == null ? "" : callId.trim();
            if (safeCallId.isEmpty()) {
                return;
            }
            MAIN.post(() -> GarvetoWebViewPool.closeNativeCall(context, safeCallId));
        }
    }
}
