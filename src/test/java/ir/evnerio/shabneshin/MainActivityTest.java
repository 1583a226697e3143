/*
 * Checks MainActivity's native side through AppHost: what startup registers on the bridge and
 * WebView, how an SMS consent result becomes a page event, and which activity results reach the
 * Google provider. Each check reads effects rather than return values: scripts sent to the
 * WebView, log lines under a tag, or the notification channel the system now holds.
 */
package ir.evnerio.shabneshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import ee.forgr.capacitor.social.login.GoogleProvider;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppHost {
    @Test
    public void startBuildsTheBridgeWithPluginsChannelAndSmsInterface() {
        assertNotNull(activity.getBridge().getPlugin("NativeTts"));
        assertNotNull(activity.getBridge().getPlugin("NotificationSettings"));
        assertNotNull(activity.getBridge().getPlugin("SocialLogin"));
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("vajegam_updates");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("SmsOtp"));
        assertEquals("https://localhost", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void smsOtpStartWithoutPlayServicesDispatchesNothing() throws Exception {
        MainActivity.SmsOtpBridge smsOtp = (MainActivity.SmsOtpBridge) shadowOf(webView()).getJavascriptInterface("SmsOtp");
        // start runs on its own thread, as a JavaScript interface method is called off the main
        // thread; join waits for it before idling drains anything it posted.
        Thread page = new Thread(smsOtp::start);
        page.start();
        page.join();
        idle();
        assertTrue(scripts().isEmpty());
        // Only the first log entry under the tag is read, so this message must be the first one
        // logged.
        assertEquals("Could not start SMS consent listener", ShadowLog.getLogsForTag("SMS OTP").get(0).msg);
    }

    private List<String> consentResult(int resultCode, String message) {
        // A null message gives an Intent with no SMS extra at all, the missing-message case.
        Intent data = message == null ? new Intent() : new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        activity.onActivityResult(24681, resultCode, data);
        idle();
        return scripts();
    }

    @Test
    public void smsConsentResultDispatchesTheSixDigitCode() {
        assertEquals(
            List.of("window.dispatchEvent(new CustomEvent('sms-otp',{detail:{code:'123456'}}))"),
            consentResult(Activity.RESULT_OK, "code 123456.")
        );
        // Seven digits in a row are not taken as a six-digit code; a missing message or a
        // cancelled result also dispatches nothing, even when the text holds a valid code.
        assertTrue(consentResult(Activity.RESULT_OK, "1234567").isEmpty());
        assertTrue(consentResult(Activity.RESULT_OK, null).isEmpty());
        assertTrue(consentResult(Activity.RESULT_CANCELED, "code 123456.").isEmpty());
    }

    private boolean reachedGoogleProvider(int requestCode) {
        // Cleared first so only lines logged for this one result count; any GoogleProvider line is
        // taken as proof the result reached it.
        ShadowLog.clear();
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        return !ShadowLog.getLogsForTag("GoogleProvider").isEmpty();
    }

    @Test
    public void googleResultsInTheirRangeGoToSocialLogin() throws Exception {
        // Initialization must succeed before the request-code checks mean anything.
        call("1", "SocialLogin", "initialize", "{\"google\":{\"webClientId\":\"web-client\"}}");
        assertTrue(results().get(0).getBoolean("success"));
        // MIN and MAX - 1 are handled and MAX is not, so the range is MIN inclusive, MAX
        // exclusive.
        assertTrue(reachedGoogleProvider(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN));
        assertTrue(reachedGoogleProvider(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX - 1));
        assertFalse(reachedGoogleProvider(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX));
    }
}
