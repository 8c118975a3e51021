package com.gs.complications.suite

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class WatchMessagesReceiver : WearableListenerService() {
    companion object {
        const val WEARABLE_MESSAGE_PATH = "/gs/watchfaces"
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path == WEARABLE_MESSAGE_PATH) {
            val nodeId = messageEvent.sourceNodeId
            val message = String(messageEvent.data)

            Log.e("message", message)

            if (message == "getBatteryInfo") {
                sendMessageToWatch(getBatteryInfo(), nodeId)
            } else if (message == "getShortcuts") {
                val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

                val appNames = JSONArray()
                val appPackages = JSONArray()

                // An app is listed only when it has a launch intent whose action is MAIN. Names
                // and packages are added together, so the two arrays stay index-aligned.
                apps.forEach { applicationInfo ->
                    if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName)
                            ?.action == Intent.ACTION_MAIN
                    ) {
                        appNames.put(packageManager.getApplicationLabel(applicationInfo).toString())
                        appPackages.put(applicationInfo.packageName)
                    }
                }
                sendMessageToWatch(
                    "allShortcuts:" + JSONObject().put("names", appNames)
                        .put("packages", appPackages), nodeId
                )
            } else if (message.contains("getShortcutIcon")) {
                sendMessageToWatch(
                    "shortcutIcon:" + getAppIconBase64(
                        message.replace(
                            "getShortcutIcon",
                            ""
                        )
                    ), nodeId
                )
            } else if (message.contains("launchApp:")) {
                val packageName = message.replace("launchApp:", "")
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                launchIntent?.let { startActivity(it) }
            } else if (message == "locationService") {
                // The reply echoes the request name, e.g. "locationService,true", so the watch can
                // match it to its query.
                sendMessageToWatch(message + "," + isLocationEnabled(), nodeId)
            } else if (message == "locationServiceOn") {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // NEW_TASK is needed because the settings screen is started from a service, which
                // has no activity task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                startActivity(intent)
            }
        }
        // The base handler runs for every message, on any path, after the handling above.
        super.onMessageReceived(messageEvent)
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager: LocationManager =
            getSystemService(LOCATION_SERVICE) as LocationManager
        // Android P and later report one overall location switch. Older versions count location as
        // on if either the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            ))
        }
    }

    private fun sendMessageToWatch(message: String, nodeId: String) {
        // The send runs on a new thread so that the listener callback returns without waiting on
        // the message client.
        val messageSenderThread = Thread {
            Wearable.getMessageClient(this).sendMessage(
                nodeId, WEARABLE_MESSAGE_PATH, message
                    .toByteArray()
            )
        }
        messageSenderThread.start()
    }

    private fun getBatteryInfo(): String {
        // Passing a null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast, so there is nothing to unregister.
        val batteryIntent: Intent? =
            registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Each field falls back to 0 when no sticky battery intent exists, and to -1 when the
        // intent lacks that extra.
        val level: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: 0
        val scale: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: 0
        val voltage: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: 0
        val plugged: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: 0
        val health: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: 0
        val temperature: Int =
            batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: 0

        // Level is scaled to a percentage, e.g. level 45 with scale 50 gives 90. If the battery
        // intent is null, scale is 0, the float division yields NaN and toInt turns it into 0.
        return "battery:" + JSONObject()
            .put("level", ((level * 100) / scale.toFloat()).toInt())
            .put("voltage", voltage)
            .put("plugged", plugged)
            .put("health", health)
            .put("temperature", temperature)
            .put("source", "phone")
    }

    private fun getAppIconBase64(packageName: String): String {
        val appIcon: Drawable

        try {
            appIcon = packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown package still gets a reply: the bundled generic apps drawable is encoded
            // in its place, so the watch always receives an icon string.
            return Base64.getEncoder().encodeToString(
                bitmap2Bytes(
                    drawable2Bitmap(
                        AppCompatResources.getDrawable(
                            applicationContext,
                            R.drawable.baseline_apps_24
                        )!!
                    )
                )
            )
        }
        return Base64.getEncoder().encodeToString(
            bitmap2Bytes(
                drawable2Bitmap(
                    appIcon
                )
            )
        )
    }

    /**
     * The icon is first drawn at its intrinsic size, then scaled. The intermediate bitmap is
     * recycled once the scaled copy exists.
     */
    private fun drawable2Bitmap(icon: Drawable): Bitmap {
        val bitmap: Bitmap = Bitmap.createBitmap(
            icon.intrinsicWidth,
            icon.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        icon.draw(canvas)
        // Icons are sent to the watch at a fixed 92x92 size
        val scaledBitmap =
            Bitmap.createScaledBitmap(bitmap, 92, 92, true)
        bitmap.recycle()
        return scaledBitmap
    }

    /**
     * The icon is sent as JPEG at quality 80, so any transparency is not kept in the bytes sent to
     * the watch.
     */
    private fun bitmap2Bytes(bm: Bitmap): ByteArray {
        ByteArrayOutputStream().use { baos ->
            bm.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            return baos.toByteArray()
        }
    }
}
