/*
 * Shows a full-screen call screen over the lock screen, either for a ringing call or for one that
 * has already been accepted, with every view built in code from the string extras copied out of
 * the launching intent. The intent's call_action chooses the path in handleCallAction. Reject ends
 * the call through GarvetoCallManager and closes; answer or active builds the in-call controls and
 * hosts a pooled WebView; anything else shows the ringing layout, which closes itself after a
 * timeout. A dynamically registered receiver feeds status text, speaker route snapshots, unlock
 * events and call-ended broadcasts into the shared fields, each checked against the current
 * call_id. After a status reports the call connected, the hosted WebView is revealed, or
 * MainActivity is brought forward once the keyguard is gone.
 */
package ru.garveto.messenger;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class IncomingCallActivity extends Activity {
    /**
     * Broadcast that closes this screen; the receiver finishes when it carries no call_id or the
     * current one.
     */
    static final String ACTION_CALL_ENDED = "ru.garveto.messenger.CALL_ENDED";
    /**
     * Its host is what isApiHost compares before an auth token is attached, and the reject signal
     * path is appended to it.
     */
    private static final String API_BASE = "https://messenger-app.example/api";
    /**
     * Lifetime of the ringing layout: handleCallAction posts finish after 45 000 ms for any action
     * other than reject, answer or active.
     */
    private static final long TIMEOUT_MS = 45_000;
    /**
     * Carries a "status" text extra that applyCallStatus applies when the call_id matches.
     */
    static final String ACTION_CALL_STATUS = "ru.garveto.messenger.CALL_STATUS";
    /**
     * Carries the speaker_route_known, speaker_enabled and speaker_route_pending booleans for the
     * matching call.
     */
    static final String ACTION_CALL_AUDIO_ROUTE = "ru.garveto.messenger.CALL_AUDIO_ROUTE";
    /**
     * Palette shared by all built views; COLOR_ACTIVE marks a toggled control in
     * setActiveControlState.
     */
    private static final int COLOR_BG = Color.rgb(3, 3, 3);
    private static final int COLOR_PANEL = Color.rgb(20, 20, 22);
    private static final int COLOR_BORDER = Color.rgb(42, 42, 47);
    private static final int COLOR_TEXT = Color.rgb(245, 245, 246);
    private static final int COLOR_MUTED = Color.rgb(162, 162, 168);
    private static final int COLOR_ACTIVE = Color.rgb(64, 64, 70);

    /**
     * Holds the ringing timeout, the unlock polling and the delayed reveal; handleCallAction and
     * onDestroy drop every pending callback on it at once.
     */
    private final Handler handler = new Handler();
    private MediaPlayer ringtone;
    /**
     * Filled by readExtras, so each known key maps to a string, empty when the intent lacked it.
     */
    private Map<String, String> extras;
    /**
     * Prevents a second registration and an unregister of a receiver that was never registered.
     */
    private boolean callEndReceiverRegistered;
    /**
     * True while the in-call layout is shown; it decides hangup versus reject on the end button,
     * the back button behavior, and whether unlock and reveal logic runs.
     */
    private boolean activeCallScreen;
    /**
     * Local toggles flipped on each tap; the matching command goes to GarvetoWebViewPool without
     * any state read back.
     */
    private boolean microphoneMuted;
    private boolean videoEnabled;
    private boolean speakerEnabled;
    /**
     * Last speaker route snapshot; the button ignores taps while the route is unknown or a switch
     * is pending.
     */
    private boolean speakerRouteKnown;
    private boolean speakerRoutePending;
    /**
     * Set by the first speaker tap, so applyCallStatus re-applies that choice when the call
     * connects.
     */
    private boolean speakerRouteRequestedByUser;
    /**
     * The top label that applyCallStatus rewrites; cleared in onDestroy.
     */
    private TextView callStatusView;
    /**
     * Stays null until an in-call layout is built, so applySpeakerRouteState just stores the flags
     * before then.
     */
    private LinearLayout speakerControl;
    /**
     * WebView handed out by GarvetoWebViewPool.hostAcceptedCall; returned to the pool in
     * onDestroy.
     */
    private WebView hostedCallWebView;
    private final BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Empty when the intent or its call_id extra is missing; for the ended action an empty
            // id means finish whatever the current call is.
            String id = intent == null ? "" : intent.getStringExtra("call_id") == null ? "" : intent.getStringExtra("call_id");
            if (intent != null && ACTION_CALL_STATUS.equals(intent.getAction())) {
                // A status meant for another call is dropped.
                if (id.equals(value(extras, "call_id"))) applyCallStatus(intent.getStringExtra("status"));
                return;
            }
            if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Waits 700 ms after the device is unlocked, then reveals the call only if the
                // in-call layout is still showing.
                handler.postDelayed(() -> {
                    if (activeCallScreen) revealHostedCallScreen();
                }, 700);
                return;
            }
            if (intent != null && ACTION_CALL_AUDIO_ROUTE.equals(intent.getAction())) {
                if (id.equals(value(extras, "call_id"))) applySpeakerRouteState(
                        intent.getBooleanExtra("speaker_route_known", false),
                        intent.getBooleanExtra("speaker_enabled", false),
                        intent.getBooleanExtra("speaker_route_pending", false)
                );
                return;
            }
            // Given the filter, only ACTION_CALL_ENDED reaches this point.
            if (id.length() == 0 || id.equals(value(extras, "call_id"))) finish();
        }
    };
    /**
     * Kept as one Runnable instance so removeCallbacks can drop the previous unlock poll before a
     * new one is posted.
     */
    private final Runnable waitForUnlock = this::openAppCallScreenWhenUnlocked;

    /**
     * Copies ten fixed keys, missing ones as empty strings, plus call_action; readExtras reads the
     * same keys, so a key added here must be added there. SINGLE_TOP with CLEAR_TOP routes a
     * repeat launch to onNewIntent of a running instance.
     */
    static Intent createIntent(Context source, Map<String, String> data, String action) {
        Intent intent = new Intent(source, IncomingCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String key : new String[]{"type", "conversation_id", "call_id", "event_type", "from_user_id", "from_username", "mode", "transport", "avatar_url", "ringtone_url"}) {
            intent.putExtra(key, value(data, key));
        }
        intent.putExtra("call_action", action);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; below that no lock-screen flags
        // are set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Extras are read before the receiver and the action handler, because both compare against
        // the stored call_id.
        extras = readExtras(getIntent());
        registerCallEndReceiver();
        handleCallAction(value(extras, "call_action"));
    }

    /**
     * A running instance is reused for a new call or action; the extras are replaced wholesale, so
     * values from the previous intent do not carry over.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        extras = readExtras(intent);
        handleCallAction(value(extras, "call_action"));
    }

    /**
     * Clearing every callback first means a screen answered at 10 s is not closed by the 45 s
     * timeout posted when it started ringing, and a pending unlock poll is dropped too.
     */
    private void handleCallAction(String action) {
        handler.removeCallbacksAndMessages(null);
        if ("reject".equals(action)) {
            GarvetoCallManager.reject(this, value(extras, "call_id"));
            finish();
            return;
        }
        if ("answer".equals(action)) {
            GarvetoCallManager.answer(this, value(extras, "call_id"));
            showCallScreen(true);
            return;
        }
        if ("active".equals(action)) {
            showCallScreen(true);
            return;
        }
        // An empty or unknown action falls through to the ringing layout.
        showCallScreen(false);
        handler.postDelayed(this::finish, TIMEOUT_MS);
    }

    private void registerCallEndReceiver() {
        if (callEndReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_CALL_ENDED);
        filter.addAction(ACTION_CALL_STATUS);
        filter.addAction(ACTION_CALL_AUDIO_ROUTE);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Android 13+ requires an explicit export flag; older releases keep other apps out with a
        // signature permission. Either way other apps cannot send it these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(callEndReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(callEndReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        callEndReceiverRegistered = true;
    }

    /**
     * Rebuilds the whole view tree on each call and replaces the content view; callStatusView is
     * repointed to the new top label and speakerControl is set again when the layout is active.
     */
    private void showCallScreen(boolean active) {
        activeCallScreen = active;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(COLOR_BG);
        // Draw edge-to-edge behind the transparent status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(COLOR_BG);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(26), dp(70), dp(26), dp(38));
        screen.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView kind = new TextView(this);
        // The in-call layout uses one fixed label; while ringing, mode "video" picks the video
        // wording and any other mode the audio wording.
        kind.setText(active ? "СОЕДИНЕНИЕ" : "ВХОДЯЩИЙ " + ("video".equals(value(extras, "mode")) ? "ВИДЕОЗВОНОК" : "АУДИОЗВОНОК"));
        kind.setTextColor(COLOR_MUTED);
        kind.setTextSize(13);
        kind.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        kind.setLetterSpacing(0.12f);
        kind.setGravity(Gravity.CENTER);
        callStatusView = kind;
        content.addView(kind, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The 0.38 and 0.72 weighted spacers share the leftover height, which sits the avatar
        // above the vertical centre.
        content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 0.38f));

        FrameLayout avatarLayer = new FrameLayout(this);
        content.addView(avatarLayer, new LinearLayout.LayoutParams(dp(218), dp(218)));
        // Three rings run the same 2500 ms animation, started 0, 780 and 1560 ms apart so pulses
        // stagger; each grows from 0.86 to 1.16 while fading in to 0.5 and back out.
        for (int i = 0; i < 3; i += 1) {
            View ring = new View(this);
            GradientDrawable ringDrawable = new GradientDrawable();
            ringDrawable.setShape(GradientDrawable.OVAL);
            ringDrawable.setColor(Color.TRANSPARENT);
            ringDrawable.setStroke(dp(1), COLOR_BORDER);
            ring.setBackground(ringDrawable);
            avatarLayer.addView(ring, new FrameLayout.LayoutParams(dp(186), dp(186), Gravity.CENTER));
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ring,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.86f, 1.16f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.86f, 1.16f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 0.5f, 0f)
            );
            animator.setDuration(2500);
            animator.setStartDelay(i * 780L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }

        ImageView avatar = new ImageView(this);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setColor(COLOR_PANEL);
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setStroke(dp(2), COLOR_BORDER);
        avatar.setBackground(avatarBg);
        // The initials bitmap is a placeholder until loadCallerAvatar swaps in the downloaded
        // image.
        avatar.setImageBitmap(initialsBitmap(value(extras, "from_username"), dp(164)));
        avatar.setPadding(0, 0, 0, 0);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setElevation(dp(18));
        avatar.setClipToOutline(true);
        avatarLayer.addView(avatar, new FrameLayout.LayoutParams(dp(164), dp(164), Gravity.CENTER));
        loadCallerAvatar(avatar);

        TextView name = new TextView(this);
        String username = value(extras, "from_username");
        // An empty username falls back to a generic label.
        name.setText(username.length() > 0 ? username : "Собеседник");
        name.setTextColor(COLOR_TEXT);
        name.setTextSize(30);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(18);
        content.addView(name, nameParams);

        TextView status = new TextView(this);
        status.setText(active ? "" : "Звонит…");
        status.setTextColor(COLOR_MUTED);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(8);
        content.addView(status, statusParams);

        content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 0.72f));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout declineButton = createCallAction(false, active ? "Завершить" : getString(R.string.call_reject));
        // Hangup or reject is chosen when the button is tapped, from activeCallScreen, while the
        // label was fixed when the layout was built.
        declineButton.setOnClickListener(v -> {
            if (activeCallScreen) GarvetoCallManager.hangup(this, value(extras, "call_id"));
            else GarvetoCallManager.reject(this, value(extras, "call_id"));
            finish();
        });
        // The in-call layout stacks a row of four equal-width controls above a full-width end
        // button.
        if (active) {
            actions.setOrientation(LinearLayout.VERTICAL);
            LinearLayout controls = new LinearLayout(this);
            controls.setOrientation(LinearLayout.HORIZONTAL);
            controls.setGravity(Gravity.CENTER);
            LinearLayout micButton = createActiveControl("Микрофон", R.drawable.ic_call_mic);
            micButton.setOnClickListener(v -> {
                microphoneMuted = !microphoneMuted;
                // The label text doubles as the state indicator; setActiveControlState also
                // recolors the icon circle.
                setActiveControlState(micButton, microphoneMuted, microphoneMuted ? "Включить" : "Микрофон");
                GarvetoWebViewPool.controlCall("mute");
            });
            LinearLayout videoButton = createActiveControl("Видео", R.drawable.ic_call_video);
            videoButton.setOnClickListener(v -> {
                videoEnabled = !videoEnabled;
                setActiveControlState(videoButton, videoEnabled, videoEnabled ? "Видео вкл." : "Видео");
                GarvetoWebViewPool.controlCall("video");
            });
            LinearLayout speakerButton = createActiveControl("Динамик", R.drawable.ic_call_speaker);
            speakerControl = speakerButton;
            // Seeded with the current route snapshot, so the button starts dimmed and disabled
            // when the route is not known yet.
            applySpeakerRouteState(GarvetoCallManager.getSpeakerRouteState(
                    this, value(extras, "call_id")));
            speakerButton.setOnClickListener(v -> {
                // Ignoring taps until the route is known and no switch is pending keeps requests
                // from stacking.
                if (!speakerRouteKnown || speakerRoutePending) return;
                speakerRouteRequestedByUser = true;
                // Asks for the opposite of the last known state and re-reads the snapshot at once;
                // later changes arrive through ACTION_CALL_AUDIO_ROUTE.
                GarvetoCallManager.setSpeaker(this, value(extras, "call_id"), !speakerEnabled);
                applySpeakerRouteState(GarvetoCallManager.getSpeakerRouteState(
                        this, value(extras, "call_id")));
            });
            LinearLayout flipButton = createActiveControl("Камера", R.drawable.ic_call_flip);
            flipButton.setOnClickListener(v -> GarvetoWebViewPool.controlCall("flip-camera"));
            for (LinearLayout control : new LinearLayout[]{micButton, videoButton, speakerButton, flipButton}) {
                controls.addView(control, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            actions.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            declineParams.topMargin = dp(24);
            actions.addView(declineButton, declineParams);
        } else {
            LinearLayout acceptButton = createCallAction(true, getString(R.string.call_answer));
            acceptButton.setOnClickListener(v -> {
                // Disabled before answering to block a double tap; handleCallAction("answer") then
                // rebuilds the screen as an in-call layout.
                acceptButton.setEnabled(false);
                handleCallAction("answer");
            });
            actions.addView(declineButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(acceptButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content.addView(new View(this), new LinearLayout.LayoutParams(1, dp(32)));
        setContentView(screen);
        // Done after setContentView, so the pooled WebView joins this screen's root;
        // revealHostedCallScreen later lays it out and brings it to the front.
        if (active) hostedCallWebView = GarvetoWebViewPool.hostAcceptedCall(this, screen);
    }

    /**
     * Child 0 is the icon and child 1 the label; setActiveControlState depends on that order.
     */
    private LinearLayout createActiveControl(String label, int iconResource) {
        LinearLayout control = new LinearLayout(this);
        control.setOrientation(LinearLayout.VERTICAL);
        control.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconResource);
        icon.setColorFilter(COLOR_TEXT, android.graphics.PorterDuff.Mode.SRC_IN);
        icon.setPadding(dp(17), dp(17), dp(17), dp(17));
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(COLOR_PANEL);
        iconBg.setStroke(dp(1), COLOR_BORDER);
        icon.setBackground(iconBg);
        control.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60)));
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextColor(COLOR_MUTED);
        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(8);
        control.addView(title, titleParams);
        control.setContentDescription(label);
        return control;
    }

    private void setActiveControlState(LinearLayout control, boolean active, String label) {
        // Returns early for a view that lacks the icon-and-label pair.
        if (control.getChildCount() < 2) return;
        View icon = control.getChildAt(0);
        // A fresh drawable on each call keeps controls from sharing background state.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(active ? COLOR_ACTIVE : COLOR_PANEL);
        background.setStroke(dp(1), active ? COLOR_TEXT : COLOR_BORDER);
        icon.setBackground(background);
        ((TextView) control.getChildAt(1)).setText(label);
        control.setContentDescription(label);
    }

    private void applySpeakerRouteState(GarvetoSpeakerRouteState.Snapshot snapshot) {
        applySpeakerRouteState(snapshot.known, snapshot.enabled, snapshot.pending);
    }

    /**
     * The flags are stored even before speakerControl exists. The button is highlighted when known
     * and enabled and tappable when known and not pending; alpha is 0.45 when unknown, 0.72 when
     * pending, else 1, so known with a pending switch shows disabled at 0.72.
     */
    private void applySpeakerRouteState(boolean known, boolean enabled, boolean pending) {
        speakerRouteKnown = known;
        speakerEnabled = enabled;
        speakerRoutePending = pending;
        if (speakerControl == null) return;
        setActiveControlState(speakerControl, known && enabled, "Динамик");
        speakerControl.setEnabled(known && !pending);
        speakerControl.setAlpha(!known ? 0.45f : pending ? 0.72f : 1f);
    }

    /**
     * The answer style is a filled light circle with a dark upright icon; the decline style is an
     * outlined circle whose icon is rotated 135 degrees.
     */
    private LinearLayout createCallAction(boolean answerAction, String label) {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setGravity(Gravity.CENTER);
        group.setContentDescription(label);
        group.setFocusable(true);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_call_phone);
        icon.setColorFilter(answerAction ? COLOR_BG : COLOR_TEXT, android.graphics.PorterDuff.Mode.SRC_IN);
        icon.setPadding(dp(22), dp(22), dp(22), dp(22));
        icon.setRotation(answerAction ? 0f : 135f);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(answerAction ? COLOR_TEXT : Color.TRANSPARENT);
        if (!answerAction) background.setStroke(dp(3), COLOR_TEXT);
        icon.setBackground(background);
        icon.setElevation(dp(12));
        group.addView(icon, new LinearLayout.LayoutParams(dp(82), dp(82)));

        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(COLOR_TEXT);
        text.setTextSize(14);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(13);
        group.addView(text, textParams);
        return group;
    }

    /**
     * Takes the first two characters of the trimmed name, or fewer, uppercased with a Russian
     * locale, or "?" for a null or blank name; "  анна" gives "АН". With size 164 the text is
     * 59.04 px, and the baseline offset of minus (ascent plus descent) over two centres the glyph
     * box on the circle, since ascent is negative.
     */
    private static Bitmap initialsBitmap(String name, int size) {
        String value = name == null ? "" : name.trim();
        String initials = value.isEmpty() ? "?" : value.substring(0, Math.min(2, value.length())).toUpperCase(new Locale("ru", "RU"));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.rgb(84, 84, 90));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(COLOR_TEXT);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(size * 0.36f);
        text.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = text.getFontMetrics();
        canvas.drawText(initials, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, text);
        return bitmap;
    }

    /**
     * A path starting with "/" is prefixed with the app host. The download runs on its own thread
     * with 7 s connect and read timeouts, and a decoded bitmap is posted back to the UI thread;
     * any failure leaves the initials in place.
     */
    private void loadCallerAvatar(ImageView avatar) {
        String url = value(extras, "avatar_url");
        if (url.length() == 0) return;
        if (url.startsWith("/")) url = "https://messenger-app.example" + url;
        final String source = url;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                try (InputStream input = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream returns null for data it cannot decode, which also keeps the
                    // placeholder.
                    if (bitmap != null) runOnUiThread(() -> {
                        avatar.setPadding(0, 0, 0, 0);
                        avatar.setImageBitmap(bitmap);
                    });
                }
            } catch (Throwable ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "garveto-caller-avatar").start();
    }

    /**
     * Ignored on the ringing layout and for a null status. Without a hosted WebView it first tries
     * to hand over to MainActivity, which can finish this screen. The lowercased text is matched
     * by substring: "на связи" counts as connected, "ожид" as waiting, any other non-empty text as
     * connecting, and empty text changes nothing.
     */
    private void applyCallStatus(String status) {
        if (!activeCallScreen || callStatusView == null || status == null) return;
        if (hostedCallWebView == null) openAppCallScreenWhenUnlocked();
        String value = status.trim().toLowerCase(new Locale("ru", "RU"));
        if (value.contains("на связи")) {
            String callId = value(extras, "call_id");
            // Re-sends the route the user chose when GarvetoCallManager reports no active
            // connection for this call, then refreshes the button from the new snapshot.
            if (speakerRouteRequestedByUser && !GarvetoCallManager.hasActiveConnection(callId)) {
                GarvetoCallManager.setSpeaker(this, callId, speakerEnabled);
                applySpeakerRouteState(GarvetoCallManager.getSpeakerRouteState(this, callId));
            }
            callStatusView.setText("НА СВЯЗИ");
            revealHostedCallScreen();
        }
        else if (value.contains("ожид")) callStatusView.setText("ОЖИДАНИЕ");
        else if (!value.isEmpty()) callStatusView.setText("СОЕДИНЕНИЕ");
    }

    /**
     * An alpha of 1 marks the WebView as already revealed, so repeated connected statuses skip the
     * layout work. Top and bottom margins come from the system window insets because the screen
     * draws edge to edge. The script calls the page hook if it is defined and swallows its errors.
     */
    private void revealHostedCallScreen() {
        WebView web = hostedCallWebView;
        if (web == null) {
            openAppCallScreenWhenUnlocked();
            return;
        }
        if (web.getAlpha() >= 1f) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            params.topMargin = insets.getSystemWindowInsetTop();
            params.bottomMargin = insets.getSystemWindowInsetBottom();
        }
        web.setLayoutParams(params);
        web.setAlpha(1f);
        web.bringToFront();
        web.evaluateJavascript("(function(){try{if(window.__garvetoOpenCallScreen)window.__garvetoOpenCallScreen();}catch(_){}})();", null);
    }

    /**
     * While the keyguard is locked it polls every 1000 ms, and removing waitForUnlock first keeps
     * a single poll pending. Once unlocked it brings MainActivity forward and finishes this
     * screen; handleCallAction and onDestroy also cancel the poll.
     */
    private void openAppCallScreenWhenUnlocked() {
        if (!activeCallScreen || isFinishing()) return;
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            handler.removeCallbacks(waitForUnlock);
            handler.postDelayed(waitForUnlock, 1000L);
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * During a call, back moves the task to the background instead of finishing, so the call
     * screen and its WebView survive.
     */
    @Override public void onBackPressed() {
        if (activeCallScreen) moveTaskToBack(true);
        else super.onBackPressed();
    }

    /**
     * Plays the cached file when it exists and is non-empty, else the ringtone_url extra, else the
     * stored URL. A background fetch of the current selection then saves it and restarts playback
     * when it differs from the stored URL; startRingtone stops any earlier player first.
     */
    private void playSelectedRingtone() {
        SharedPreferences preferences = getSharedPreferences("garveto_push", MODE_PRIVATE);
        String remoteUrl = value(extras, "ringtone_url");
        String cachedPath = preferences.getString("ringtone_file", "");
        // With the empty-string default, a missing entry yields a path that is not a file, so the
        // check falls through to the URLs.
        File cached = cachedPath == null ? null : new File(cachedPath);
        String cachedUrl = preferences.getString("ringtone_url", "");
        if (cached != null && cached.isFile() && cached.length() > 0) startRingtone(cached.getAbsolutePath());
        else if (remoteUrl.length() > 0) startRingtone(remoteUrl);
        else if (cachedUrl != null && cachedUrl.length() > 0) startRingtone(cachedUrl);
        new Thread(() -> {
            String latest = selectedRingtoneUrl();
            if (latest.length() > 0 && !latest.equals(cachedUrl)) {
                preferences.edit().putString("ringtone_url", latest).apply();
                runOnUiThread(() -> startRingtone(latest));
            }
        }, "garveto-ringtone").start();
    }

    /**
     * Returns "" when there is no token, on a non-2xx response, when no "ringtone" object exists,
     * or on any exception. download_url is tried before downloadUrl, and a relative path gets the
     * host prefix.
     */
    private String selectedRingtoneUrl() {
        HttpURLConnection connection = null;
        try {
            String token = getSharedPreferences("garveto_push", MODE_PRIVATE).getString("auth_token", "");
            if (token == null || token.length() == 0) return "";
            connection = (HttpURLConnection) new URL("https://messenger-app.example/api/users/me/notification-sounds").openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Integer division buckets the status: 204 gives 2 and passes, 404 gives 4 and returns
            // "".
            if (connection.getResponseCode() / 100 != 2) return "";
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONObject selected = new JSONObject(body.toString()).optJSONObject("ringtone");
            String url = selected == null ? "" : selected.optString("download_url", selected.optString("downloadUrl", ""));
            return url.startsWith("/") ? "https://messenger-app.example" + url : url;
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds a looping player with ringtone audio attributes. An existing local file is used by
     * path; anything else is parsed as a URI, with a bearer header when it points at the API host
     * over https. Playback starts from the prepared callback after prepareAsync, and any exception
     * releases the player.
     */
    private void startRingtone(String url) { stopRingtone();
        try {
            ringtone = new MediaPlayer();
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // An empty URL releases the player that was just created and leaves nothing playing.
            if (url == null || url.length() == 0) { stopRingtone(); return; }
            File local = new File(url);
            if (local.isFile()) ringtone.setDataSource(local.getAbsolutePath());
            else {
                Uri remote = Uri.parse(url);
                HashMap<String, String> headers = new HashMap<>();
                if (isApiHost(remote)) {
                    headers.put("Authorization", "Bearer " + getSharedPreferences("garveto_push", MODE_PRIVATE).getString("auth_token", ""));
                }
                ringtone.setDataSource(this, remote, headers);
            }
            ringtone.setLooping(true);
            ringtone.setOnPreparedListener(MediaPlayer::start);
            ringtone.prepareAsync();
        } catch (Throwable ignored) { stopRingtone(); }
    }

    /**
     * Compares the scheme with "https" and the host with API_BASE's host, both case-insensitively;
     * port and path are not compared, and plain http on the same host returns false.
     */
    private static boolean isApiHost(Uri uri) {
        String apiHost = Uri.parse(API_BASE).getHost();
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && apiHost != null && apiHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Stops the ring and clears the notification, then posts a call_reject signal naming the
     * conversation, the caller as target, the call id, transport and mode. finish runs at once
     * without waiting for the thread, and getResponseCode only makes the request complete; its
     * value is not used.
     */
    private void rejectIncomingCall() {
        stopRingtone(); cancelCallNotification();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String token = getSharedPreferences("garveto_push", MODE_PRIVATE).getString("auth_token", "");
                if (token == null || token.length() == 0) return;
                connection = (HttpURLConnection) new URL(API_BASE + "/realtime/call-signal").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject payload = new JSONObject();
                payload.put("event_type", "call_reject");
                payload.put("conversation_id", value(extras, "conversation_id"));
                payload.put("target_user_id", value(extras, "from_user_id"));
                payload.put("call_id", value(extras, "call_id"));
                payload.put("transport", value(extras, "transport"));
                payload.put("mode", value(extras, "mode"));
                try (OutputStream output = connection.getOutputStream()) { output.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
                connection.getResponseCode();
            } catch (Throwable ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        }, "garveto-call-reject").start();
        finish();
    }

    private void cancelCallNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // The tag and its hash-derived id have to match how the call notification was posted,
            // or cancel finds nothing.
            String tag = "call-" + value(extras, "call_id");
            manager.cancel(tag, Math.abs(tag.hashCode()));
        }
    }

    /**
     * Forwards every stored extra, plus push_type "call" and the given action, to MainActivity
     * under the PUSH_OPEN action, then finishes.
     */
    private void openWebCall(String action) {
        stopRingtone(); cancelCallNotification();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("ru.garveto.messenger.PUSH_OPEN");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> entry : extras.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
        intent.putExtra("push_type", "call");
        intent.putExtra("call_action", action);
        startActivity(intent); finish();
    }

    private void stopRingtone() { if (ringtone == null) return;
        // stop can throw in some player states; catching it lets release still run and the field
        // be cleared.
        try { ringtone.stop(); } catch (Throwable ignored) {} ringtone.release(); ringtone = null;
    }

    /**
     * The hosted WebView is detached from its parent before it goes back to the pool, so it can be
     * attached to another layout. The receiver is unregistered inside a try and the flag reset,
     * and view references are cleared.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); stopRingtone();
        if (hostedCallWebView != null) {
            ViewGroup parent = (ViewGroup) hostedCallWebView.getParent();
            if (parent != null) parent.removeView(hostedCallWebView);
            GarvetoWebViewPool.release(this, hostedCallWebView);
            hostedCallWebView = null;
        }
        if (callEndReceiverRegistered) { try { unregisterReceiver(callEndReceiver); } catch (Throwable ignored) {} callEndReceiverRegistered = false; }
        callStatusView = null;
        speakerControl = null;
        super.onDestroy();
    }
    /**
     * Rounds a dp value to pixels at the device density; 26 dp at density 2.75 gives 71.5, rounded
     * to 72.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Returns "" for a null map, a missing key or a null value, so callers never check for null.
     */
    private static String value(Map<String, String> data, String key) { String value = data == null ? null : data.get(key); return value == null ? "" : value; }

    /**
     * Reads the same keys createIntent writes, plus call_action, storing "" for any extra that is
     * absent.
     */
    private static Map<String, String> readExtras(Intent intent) {
        HashMap<String, String> values = new HashMap<>();
        for (String key : new String[]{"type", "conversation_id", "call_id", "event_type", "from_user_id", "from_username", "mode", "transport", "avatar_url", "ringtone_url", "call_action"}) {
            values.put(key, intent.getStringExtra(key) == null ? "" : intent.getStringExtra(key));
        }
        return values;
    }

}
