package com.gs.complications.suite

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: Robolectric hosts the real service as Android would, and this plays the
 * watch, handing it each message of -Dmessages (split on ';') and printing what came back. The
 * phone has one launchable app installed, com.example.clock.
 */
@RunWith(RobolectricTestRunner::class)
class WatchExample {
    @Test
    fun run() {
        installApp("com.example.clock", "Clock", launchable = true)
        val service = Robolectric.setupService(WatchMessagesReceiver::class.java)
        // An unset property gives no messages; the filter also drops the empty pieces left by a
        // trailing or doubled ';'.
        for (message in System.getProperty("messages", "").split(';').filter { it.isNotEmpty() }) {
            service.onMessageReceived(
                MessageEvent("watch", WatchMessagesReceiver.WEARABLE_MESSAGE_PATH, message.toByteArray())
            )
            // A message that starts an activity sends no reply, so that activity is printed
            // instead. Reading it also takes it off the queue, so the next message does not show
            // it again.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // Waits at most two seconds for a reply before printing "nothing came back".
            println("$message -> " + (started ?: Wearable.sent.poll(2, TimeUnit.SECONDS)?.data?.let(::String) ?: "nothing came back"))
        }
    }
}

/** Installs an app on the Robolectric phone; a launchable one gets a MAIN/LAUNCHER activity. */
fun installApp(packageName: String, label: CharSequence, launchable: Boolean) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // A set nonLocalizedLabel is what loadLabel returns, so this label is the app's name.
    val application = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label }
    packageManager.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = application })
    if (launchable) {
        // The activity is named "<package>.Main"; the launchApp test expects that component.
        val activity = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(
            activity, IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
}
