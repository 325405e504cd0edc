/*
 * Exercises the startup and keep-alive parts under Robolectric: broadcasts to BootReceiver, the
 * accessibility service that brings the player forward, the foreground keep-alive service, and
 * MainActivity's permission and battery-exemption prompts. Each test moves the main looper's fake
 * clock with idleFor. It reads started activities and services from the shadow application, and
 * each next* call consumes one entry from those queues.
 */
package online.rennoren.player.boot

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import online.rennoren.player.TestBackend
import online.rennoren.player.service.PlayerKeepAliveService
import online.rennoren.player.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the shadow of the current application.
     */
    private val shadowApp get() = shadowOf(app)

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Consumes one started activity; a start of anything other than MainActivity fails the test
     * instead of returning false.
     */
    private fun startedPlayer(): Boolean {
        val intent = shadowApp.nextStartedActivity ?: return false
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return true
    }

    /**
     * Also consumes one entry, so two checks in a row look at two different starts.
     */
    private fun startedKeepAlive() = shadowApp.nextStartedService?.component?.className == PlayerKeepAliveService::class.java.name

    @Test
    fun bootStartsTheServiceOpensThePlayerTwiceAndSetsTheExactAlarm() {
        // Exact alarms are allowed, so the alarm check below has one to find.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(startedKeepAlive())
        // Right after boot only the service has started. The player opens once within 5 s and
        // again within the next 15 s.
        assertTrue(!startedPlayer())
        idle(5)
        assertTrue(startedPlayer())
        idle(15)
        assertTrue(startedPlayer())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // 5 + 15 = 20 s have passed since the broadcast, so the alarm must fire 45 s after it. If
        // elapsedRealtime is now 120 000, triggerAtMs must be 145 000.
        assertEquals(45_000L, alarm.triggerAtMs - (SystemClock.elapsedRealtime() - 20_000))

        // The alarm's own action restarts the service and opens the player at once, with no delay.
        app.sendBroadcast(Intent(BootReceiver.ACTION_ALARM_LAUNCH).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(startedKeepAlive())
        assertTrue(startedPlayer())

        // Clearing keeps an earlier service start from failing the null check below.
        shadowApp.clearStartedServices()
        // An unknown action sent directly to the receiver must start nothing, even after 30 s.
        app.sendBroadcast(Intent("online.rennoren.player.action.OTHER").setClass(app, BootReceiver::class.java))
        idle(30)
        assertNull(shadowApp.nextStartedService)
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun anotherAppInFrontBringsThePlayerBackExceptWhenItShouldNot() {
        val service = Robolectric.setupService(RennoRenAccessibilityService::class.java)
        // Feeds one window change for pkg and reports whether it produced a player launch.
        val windowOf = { pkg: String ->
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
            startedPlayer()
        }
        idle(10)
        assertTrue(windowOf("com.example.tv.home"))
        idle(3)
        // System UI and the player's own package never bring the player back.
        assertTrue(!windowOf("com.android.systemui"))
        assertTrue(!windowOf(app.packageName))
        // Three seconds after the previous launch, another app does bring it back.
        assertTrue(windowOf("com.example.other"))
        // Within 2.5 s of the last launch.
        idle(1)
        assertTrue(!windowOf("com.example.other"))
        idle(2)
        // After allowSettings the TV settings app is left in front; five minutes later that
        // allowance no longer holds.
        AutoStart.allowSettings(app)
        assertTrue(!windowOf("com.android.tv.settings"))
        idle(5 * 60)
        assertTrue(windowOf("com.android.tv.settings"))
    }

    @Test
    fun keepAliveRunsInTheForegroundWithItsNotification() {
        // create() alone must reach startForeground. onStartCommand is then called directly with a
        // null intent, as the system does on a sticky restart.
        val controller = Robolectric.buildService(PlayerKeepAliveService::class.java).create()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("RennoRen em execução", shadowOf(notification).contentTitle)
        assertEquals(PlayerKeepAliveService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }

    @Test
    fun launchAsksMissingPermissionsAndTheBatteryExemptionOnlyOnce() {
        // An unpaired app pointed at a backend with no routes, so any request it makes gets 404.
        TestBackend().connectApp()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first launch asks only for notifications and starts the keep-alive service.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(startedKeepAlive())

        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the permission granted, the second launch moves on to the battery-optimization
        // exemption request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(second).nextStartedActivity.action)
        // Drains the queue so the null check below sees only what the third launch starts.
        while (shadowApp.nextStartedActivity != null) continue
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The third launch asks nothing, so the exemption prompt appears at most once.
        assertNull(shadowApp.nextStartedActivity)
    }
}
