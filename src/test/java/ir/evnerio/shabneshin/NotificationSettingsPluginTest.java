/*
 * Calls the NotificationSettings plugin through the bridge. check must report enabled only when
 * notifications are on and POST_NOTIFICATIONS is granted; open must launch the app's notification
 * settings screen, or reject when no screen can start.
 */
package ir.evnerio.shabneshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationSettingsPluginTest extends AppHost {
    private boolean checkEnabled() throws Exception {
        call("check", "NotificationSettings", "check", "{}");
        return results().get(0).getJSONObject("data").getBoolean("enabled");
    }

    @Test
    public void checkNeedsNotificationsOnAndThePermission() throws Exception {
        // Each condition is flipped alone while the other stays in its passing state, so each
        // false result points to one cause.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(checkEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(checkEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(checkEnabled());
    }

    @Test
    public void openStartsTheAppNotificationSettings() throws Exception {
        call("open", "NotificationSettings", "open", "{}");
        assertTrue(results().get(0).getBoolean("success"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("ir.evnerio.shabneshin", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Only the NEW_TASK bit is compared, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void openRejectsWhenNoSettingsScreenStarts() throws Exception {
        // With activity checking on, starting an intent with no matching activity fails, which is
        // how the rejection path is reached.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("open", "NotificationSettings", "open", "{}");
        JSONObject result = results().get(0);
        assertFalse(result.getBoolean("success"));
        // The message is the plugin's own user-facing text and is matched exactly.
        assertEquals("تنظیمات اعلان این برنامه باز نشد.", result.getJSONObject("error").getString("message"));
    }
}
