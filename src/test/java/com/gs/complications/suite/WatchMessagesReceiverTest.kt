package com.gs.complications.suite

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.BatteryManager
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchMessagesReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(WatchMessagesReceiver::class.java)

    /** Hands the service a message from node "watch"; returns its reply to that node, or null. */
    private fun send(message: String, path: String = WatchMessagesReceiver.WEARABLE_MESSAGE_PATH): String? {
        // Clears any reply left from an earlier send, so it is not read as this one's.
        Wearable.sent.clear()
        service.onMessageReceived(MessageEvent("watch", path, message.toByteArray()))
        // No reply within one second counts as no reply.
        val reply = Wearable.sent.poll(1, TimeUnit.SECONDS) ?: return null
        assertEquals("watch", reply.sourceNodeId)
        assertEquals(WatchMessagesReceiver.WEARABLE_MESSAGE_PATH, reply.path)
        return String(reply.data)
    }

    @Test
    fun batteryInfoScalesLevelAndIsZeroWithoutBatteryIntent() {
        // With no sticky ACTION_BATTERY_CHANGED broadcast yet, every field is 0.
        assertEquals(
            """battery:{"level":0,"voltage":0,"plugged":0,"health":0,"temperature":0,"source":"phone"}""",
            send("getBatteryInfo")
        )
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 2).putExtra(BatteryManager.EXTRA_HEALTH, 3)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
        )
        // The level becomes a percentage of the scale: 45 of 50 gives 90. The other fields pass
        // through unchanged.
        assertEquals(
            """battery:{"level":90,"voltage":4100,"plugged":2,"health":3,"temperature":250,"source":"phone"}""",
            send("getBatteryInfo")
        )
    }

    @Test
    fun shortcutsListOnlyLaunchableApps() {
        installApp("com.example.alpha", "Alpha", launchable = true)
        installApp("com.example.beta", "Beta", launchable = false)
        // The bold-styled label must come back as plain "Gamma". Beta has no launcher activity, so
        // it is left out.
        installApp("com.example.gamma", SpannableString("Gamma").also { it.setSpan(StyleSpan(Typeface.BOLD), 0, 5, 0) }, launchable = true)
        assertEquals(
            """allShortcuts:{"names":["Alpha","Gamma"],"packages":["com.example.alpha","com.example.gamma"]}""",
            send("getShortcuts")
        )
    }

    @Test
    fun shortcutIconIsA92PixelJpegOfTheAppIconOrOfThePlaceholder() {
        installApp("com.example.alpha", "Alpha", launchable = true)
        val red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.RED) }
        shadowOf(app.packageManager).setApplicationIcon("com.example.alpha", BitmapDrawable(app.resources, red))
        // The package name follows "getShortcutIcon" directly, with no separator.
        assertIcon(Color.RED, send("getShortcutIconcom.example.alpha"))
        // A package that is not installed gets the placeholder icon in this colour.
        assertIcon(Color.rgb(0x3F, 0x51, 0xB5), send("getShortcutIconcom.example.missing"))
    }

    private fun assertIcon(color: Int, reply: String?) {
        assertTrue(reply!!.startsWith("shortcutIcon:/9j/")) // a JPEG's first bytes, FF D8 FF
        val bytes = Base64.getDecoder().decode(reply.removePrefix("shortcutIcon:"))
        val icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(92, icon.width)
        assertEquals(92, icon.height)
        // Samples the centre of the 92-pixel square.
        val pixel = icon.getPixel(46, 46)
        for (shift in listOf(0, 8, 16)) {
            // JPEG is lossy, so each of the blue, green and red channels (shifts 0, 8, 16) may
            // differ by up to 11.
            assertTrue(Math.abs((pixel shr shift and 255) - (color shr shift and 255)) < 12)
        }
    }

    @Test
    fun launchAppStartsTheAppsLaunchIntent() {
        installApp("com.example.alpha", "Alpha", launchable = true)
        // An unknown package must start nothing, or that start would be read below instead of
        // Alpha's.
        send("launchApp:com.example.missing")
        send("launchApp:com.example.alpha")
        assertEquals(
            ComponentName("com.example.alpha", "com.example.alpha.Main"),
            shadowOf(app).nextStartedActivity.component
        )
    }

    @Test
    fun locationServiceRepliesWithTheLocationSetting() {
        // Location starts out enabled here.
        assertEquals("locationService,true", send("locationService"))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        assertEquals("locationService,false", send("locationService"))
    }

    @Test
    fun locationServiceOnStartsLocationSettingsInANewTask() {
        send("locationServiceOn")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.action)
        // The service is not an activity, so starting one without FLAG_ACTIVITY_NEW_TASK is
        // refused by Android.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun otherPathsAndUnknownMessagesGetNothing() {
        // Only WEARABLE_MESSAGE_PATH is answered; other paths get no reply and start nothing.
        assertNull(send("getBatteryInfo", "/other"))
        assertNull(send("locationServiceOn", "/other"))
        assertNull(send("hello"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
