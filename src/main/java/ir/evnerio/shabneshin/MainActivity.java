/*
 * Hosts the Capacitor web app, adding two native plugins, a notification channel and a one-shot
 * SMS code reader. Page scripts call SmsOtp.start(), which asks Google Play services for SMS user
 * consent. Once that succeeds, a broadcast receiver waits for a matching SMS and opens the consent
 * prompt. onActivityResult then pulls a six-digit code from the approved message and fires an
 * sms-otp DOM event in the WebView. The same result handler passes Google sign-in results to the
 * SocialLogin plugin.
 */
package ir.evnerio.shabneshin;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity
    extends BridgeActivity
    implements ModifiedMainActivityForSocialLoginPlugin {
    /**
     * Request code that marks the consent prompt's result; onActivityResult tests it before the
     * Google sign-in range.
     */
    private static final int SMS_CONSENT_REQUEST = 24681;
    private BroadcastReceiver smsReceiver;
    /**
     * Stops a second receiver from being registered while one is waiting; only
     * unregisterSmsReceiver resets it.
     */
    private boolean smsReceiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge and loads
        // them.
        registerPlugin(NativeTtsPlugin.class);
        registerPlugin(NotificationSettingsPlugin.class);
        super.onCreate(savedInstanceState);

        // Creating a channel that already exists with this id only updates its name and
        // description, so running this on every launch creates no duplicates.
        NotificationChannel channel = new NotificationChannel(
            "vajegam_updates",
            "اعلان‌های واژه‌گام",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(
            "خبرهای اختیاری دربارهٔ درس‌ها و رویدادهای واژه‌گام"
        );
        getSystemService(NotificationManager.class).createNotificationChannel(
            channel
        );

        // The bridge and WebView exist only after super.onCreate; page scripts see the interface
        // as window.SmsOtp.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(new SmsOtpBridge(), "SmsOtp");
        }
    }

    public final class SmsOtpBridge {
        @JavascriptInterface
        public void start() {
            startSmsConsent();
        }
    }

    private void startSmsConsent() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // A null sender lets a message from any sender through. The receiver is registered only
        // after the request succeeds; a failure is only logged.
        Task<Void> task = client.startSmsUserConsent(null);
        task.addOnSuccessListener(v -> registerSmsReceiver())
            .addOnFailureListener(e -> Log.w("SMS OTP", "Could not start SMS consent listener", e));
    }

    private void registerSmsReceiver() {
        if (smsReceiverRegistered) return;

        // Broadcasts with other actions or a non-success status return early and leave the
        // receiver registered. Only a success broadcast reaches the unregister call, so each
        // registration shows at most one prompt.
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle extras = intent.getExtras();
                Status status = extras == null ? null : extras.getParcelable(SmsRetriever.EXTRA_STATUS);
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;

                Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                if (consentIntent != null) {
                    try {
                        // The user's decision comes back to onActivityResult under
                        // SMS_CONSENT_REQUEST; a launch failure is logged and the receiver is
                        // still removed.
                        startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                    } catch (Exception e) {
                        Log.w("SMS OTP", "Could not show SMS consent prompt", e);
                    }
                }
                unregisterSmsReceiver();
            }
        };

        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // SEND_PERMISSION limits delivery to senders holding the Play services permission. The
        // receiver is exported because the broadcast comes from outside this app.
        ContextCompat.registerReceiver(
            this,
            smsReceiver,
            filter,
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );
        smsReceiverRegistered = true;
    }

    private void unregisterSmsReceiver() {
        // Can be called repeatedly: it returns early when nothing is registered and tolerates a
        // receiver the system already dropped.
        if (!smsReceiverRegistered || smsReceiver == null) return;
        try {
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException ignored) {
            // Receiver was already unregistered.
        }
        smsReceiverRegistered = false;
        smsReceiver = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called first so the bridge's own result handling still runs.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SMS_CONSENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (message != null) {
                    // The lookarounds demand exactly six digits with no digit on either side. In
                    // "Code 482913, valid 5 min" the match is 482913, while a run like 1234567
                    // gives no match. Only the first match is used.
                    Matcher matcher = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)").matcher(message);
                    if (matcher.find()) {
                        String code = matcher.group(1);
                        WebView webView = getBridge() == null ? null : getBridge().getWebView();
                        if (webView != null) {
                            // post runs the script on the WebView's thread. The code holds only
                            // digits, so it sits inside the quoted JS string without escaping.
                            webView.post(() -> webView.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('sms-otp',{detail:{code:'" +
                                    code +
                                    "'}}))",
                                null
                            ));
                        }
                    }
                }
            }
        } else if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            // Codes in the Google authorize range come from sign-in started by SocialLogin, so the
            // intent goes to that plugin; a missing handle is only logged.
            PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
            if (pluginHandle == null) {
                Log.i("Google Activity Result", "SocialLogin plugin handle missing");
            } else {
                Plugin plugin = pluginHandle.getInstance();
                if (plugin instanceof SocialLoginPlugin) {
                    ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps a still-waiting receiver from outliving the
        // activity.
        unregisterSmsReceiver();
        super.onDestroy();
    }

    /**
     * Part of the SocialLogin plugin's interface; the method has no behavior.
     */
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}
}
