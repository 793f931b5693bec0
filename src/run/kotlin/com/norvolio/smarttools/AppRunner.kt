package com.norvolio.smarttools

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.data.CurrencyRepository
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.stubs.RatesServer
import com.norvolio.smarttools.stubs.SpeedTestServer
import com.norvolio.smarttools.stubs.WeatherServer
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The host's part of running the app: Robolectric stands in for the device. Starts MainActivity (or
 * the Activity given as -Dapp.activity), then plays the steps of the file -Dapp.steps, one a line,
 * printing what the front window shows after each (and a new toast's text). Steps: start <Activity class>,
 * tap <text>, hold <text>, type <label or hint> <text>, back, wait <ms>, pick <file>, sensor <TYPE> <values…>,
 * location <lat> <lon>, map <lat> <lon>, print, shot <file.png>. Activities the app starts are followed, and
 * a screen that finishes hands its result to the one that asked for it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
class AppRunner {

    private val stack = ArrayList<ActivityController<out Activity>>()
    /** For a screen started for a result: hands its result code and data to the screen that asked. */
    private val resultTo = HashMap<Activity, (Int, Intent?) -> Unit>()
    private var lastToast: android.widget.Toast? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // No run reaches the internet: the currency rates come from the local replacement server.
        System.setProperty(CurrencyRepository.BASE_URL_PROPERTY, RatesServer.start().baseUrl)
        // The speed test runs against the local speed-test server, the IP scanner on this machine's loopback.
        System.setProperty(com.norvolio.smarttools.dn.HttpSpeedTestClient.BASE_URL_PROPERTY, SpeedTestServer.start().baseUrl)
        System.setProperty(com.norvolio.smarttools.dn.LanIpScannerProvider.GATEWAY_PROPERTY, "127.0.0.1")
        // The weather tools ask the local replacement of the forecast server.
        System.setProperty(com.norvolio.smarttools.we.OpenMeteoRepository.BASE_URL_PROPERTY, WeatherServer.start().baseUrl)
        shadowOf(app).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // A run that sets smarttools.camera.image has a camera: the CameraX stand-in sees that picture.
        if (System.getProperty(CameraStandIn.IMAGE_PROPERTY) != null) {
            shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true)
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        }
        start(System.getProperty("app.activity")?.takeIf { it.isNotBlank() } ?: "com.norvolio.smarttools.MainActivity")
        settle()
        print()
        val steps = System.getProperty("app.steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (verb, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "start" -> start(rest)
                "tap" -> tap(rest)
                "hold" -> hold(rest)
                "type" -> type(rest)
                "back" -> back()
                // Real time passes too, so work on other threads (a speed test, camera frames) gets done.
                "wait" -> (1..rest.toLong() / 50).forEach { _ -> Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
                "pick" -> pick(File(rest))
                "sensor" -> sensor(rest.split(" "))
                "location" -> location(rest.split(" ").map { it.toDouble() })
                "map" -> rest.split(" ").map { it.toDouble() }.let { (lat, lon) ->
                    front()?.let { all(it) }.orEmpty().filterIsInstance<MapView>().firstOrNull()?.map?.tap(LatLng(lat, lon))
                        ?: println("no map shows")
                }
                "print" -> {}
                "shot" -> shot(File(rest))
                else -> println("unknown step: $verb")
            }
            settle()
            print()
        }
    }

    private fun start(name: String, intent: Intent? = null) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        stack.lastOrNull()?.pause()?.stop()
        stack += Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup()
        println("started ${cls.simpleName}")
    }

    /** Idles the main looper and follows an activity the app started, or says where it went. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // A finished screen is taken down, so its window goes and the one below comes back with the
        // result it asked for; what it started on its way out (a hand-over to the next screen) is still followed.
        var handedOver: Intent? = null
        while (stack.lastOrNull()?.get()?.isFinishing == true) {
            val finished = stack.removeAt(stack.lastIndex)
            handedOver = handedOver ?: shadowOf(finished.get()).nextStartedActivity
            finished.pause().stop().destroy()
            resultTo.remove(finished.get())?.invoke(shadowOf(finished.get()).resultCode, shadowOf(finished.get()).resultIntent)
            stack.lastOrNull()?.restart()?.resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One frame passes, so the screen that came back is laid out before it is printed or shot.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) {
            lastToast = toast
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val top = stack.lastOrNull()?.get()
        val next = handedOver ?: top?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(app).nextStartedActivity ?: return
        val target = next.component?.className
        if (target == null || !target.startsWith(app.packageName)) return println("app asked the system for: ${next.action} ${next.data ?: ""}")
        // A start for a result (an activity-result or IntentSender request, which Robolectric may
        // list twice) is taken off the list, so `pick` finds the next screen's own request, and gets
        // its answer when the started screen finishes.
        val asker = top?.takeIf { handedOver == null }
        var forResult: ShadowActivity.IntentForResult? = null
        while (asker != null && shadowOf(asker).peekNextStartedActivityForResult()?.intent?.filterEquals(next) == true) {
            forResult = shadowOf(asker).nextStartedActivityForResult
        }
        start(target, next)
        if (forResult != null) resultTo[stack.last().get()] = { code, data -> shadowOf(asker).receiveResult(forResult.intent, code, data) }
        settle()
    }

    /** Root views of every window but toasts, front last: the activity, dialogs and bottom sheets. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter {
            it.isShown && (it.layoutParams as? android.view.WindowManager.LayoutParams)?.type !=
                android.view.WindowManager.LayoutParams.TYPE_TOAST
        }
    }

    private fun front(): View? = windows().lastOrNull()

    private fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    private fun print() {
        val root = front() ?: return println("(no window)")
        all(root).filter { it.isShown }.forEach { v ->
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                ?: (v as? EditText)?.hint?.toString()?.let { "[$it]" }
            if (text != null) println("  $text")
        }
    }

    private fun find(label: String): View? = front()?.let { all(it) }?.filter { it.isShown }?.let { views ->
        views.firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString()?.contains(label, true) == true }
    }

    private fun tap(label: String) {
        // A row of a list (a picker dialog's, say) is tapped through its list, even when scrolled off.
        for (list in front()?.let { all(it) }.orEmpty().filterIsInstance<AdapterView<*>>().filter { it.isShown }) {
            val adapter = list.adapter ?: continue
            val i = (0 until adapter.count).firstOrNull { adapter.getItem(it)?.toString() == label } ?: continue
            list.performItemClick(list.getChildAt(i - list.firstVisiblePosition), i, adapter.getItemId(i))
            return
        }
        var v = find(label) ?: return println("nothing shows \"$label\"")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    /** Touches and holds the view that shows the text, as [tap] finds it. */
    private fun hold(label: String) {
        var v = find(label) ?: return println("nothing shows \"$label\"")
        while (!v.isLongClickable && v.parent is View) v = v.parent as View
        v.performLongClick()
    }

    /** The field whose hint is the label, or the first field after a text that reads it. */
    private fun type(rest: String) {
        val views = front()?.let { all(it) }.orEmpty().filter { it.isShown }
        val words = rest.split(" ")
        for (n in words.size - 1 downTo 1) {
            val label = words.take(n).joinToString(" ")
            val field = views.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
                ?: views.indexOfFirst { it !is EditText && (it as? TextView)?.text?.toString() == label }
                    .takeIf { it >= 0 }?.let { i -> views.drop(i).filterIsInstance<EditText>().firstOrNull() }
            if (field != null) return field.setText(words.drop(n).joinToString(" "))
        }
        println("no field for \"$rest\"")
    }

    private fun back() {
        val dialogRoot = front() !== stack.lastOrNull()?.get()?.window?.decorView
        if (dialogRoot) front()?.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
            .also { front()?.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK)) }
        else (stack.lastOrNull()?.get() as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            ?: stack.lastOrNull()?.get()?.finish()
    }

    /** Answers the pending picker or document request with the file. */
    private fun pick(file: File) {
        val top = stack.lastOrNull()?.get() ?: return
        val request = shadowOf(top).nextStartedActivityForResult ?: return println("no picker is open")
        shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    private fun sensor(args: List<String>) {
        val type = Sensor::class.java.getField("TYPE_" + args[0].uppercase()).getInt(null)
        val manager = app.getSystemService(SensorManager::class.java)
        val sensor = manager.getDefaultSensor(type) ?: ShadowSensor.newInstance(type).also { shadowOf(manager).addSensor(it) }
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
            .setValues(args.drop(1).map { it.toFloat() }.toFloatArray()).build()
        shadowOf(manager).sendSensorEventToListeners(event)
    }

    private fun location(latLon: List<Double>) {
        val manager = app.getSystemService(LocationManager::class.java)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            shadowOf(manager).setProviderEnabled(provider, true)
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = latLon[0]; longitude = latLon[1]; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    private fun shot(file: File) {
        val root = front() ?: return
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
