/*
 * Acts as the app's Dart side under Robolectric. Dart takes the channel handlers that the activity
 * put on its messenger and calls them directly. It collects method results and sink events as
 * strings in one queue. DartSide launches the activity, runs the calls listed in a system property
 * through Dart, and prints each reply.
 */
package com.dalrolin.vpn

import android.os.Looper

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's Dart side: calls the channels through the activity's messenger. */
class Dart(activity: MainActivity) {
    /**
     * Maps each channel name to its handler, so the keys are exactly the channels the activity
     * registered.
     */
    val handlers = activity.flutterEngine.dartExecutor.binaryMessenger.handlers
    private val replies = LinkedBlockingQueue<String>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { replies.add("event $event") }
    }
    private val result = object : MethodChannel.Result {
        // Flutter takes replies on the main thread only.
        override fun success(result: Any?) { replies.add(if (Looper.myLooper() == Looper.getMainLooper()) "success $result" else "off main") }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error $errorCode $errorMessage") }
        override fun notImplemented() { replies.add("notImplemented") }
    }

    /** The replies and events, or null when none comes within a second. */
    fun send(channel: String, method: String, arg: Any? = null): String? {
        // On an event channel, "listen" subscribes this sink and any other method name cancels; a
        // channel with no handler gets no call and so no reply.
        when (val handler = handlers[channel]) {
            is EventChannel.StreamHandler -> if (method == "listen") handler.onListen(arg, sink) else handler.onCancel(arg)
            is MethodChannel.MethodCallHandler -> handler.onMethodCall(MethodCall(method, arg), result)
        }
        // Each of up to 20 rounds runs the main looper's queued tasks, such as runOnUiThread
        // posts, then waits up to 50 ms for a reply. That gives about a second at most.
        val got = mutableListOf<String>()
        var left = 20
        while (left-- > 0) {
            shadowOf(Looper.getMainLooper()).idle()
            // After a reply, at most 4 more rounds remain, so late replies are still gathered. For
            // example, a reply in the first round leaves left at 19, which is cut to 4.
            replies.poll(50, TimeUnit.MILLISECONDS)?.let { got.add(it); left = minOf(left, 4) }
        }
        // Replies are joined with ", " in arrival order, for example "success null, event id".
        return got.joinToString().ifEmpty { null }
    }
}

/** The start, not a test: mvn -q test -Dtest=DartSide -Dcalls="CHANNEL:METHOD[:ARG],..." */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // An empty or missing property gives no calls.
        for (call in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            val parts = call.split(':', limit = 3)
            // The limit of 3 keeps colons inside the argument. An argument like
            // "package_name=com.x" becomes the map {package_name=com.x}; without '=' it is passed
            // as a plain string.
            val arg = parts.getOrNull(2)?.let { if ('=' in it) it.split('=', limit = 2).let { (k, v) -> mapOf(k to v) } else it }
            println("$call -> ${dart.send(parts[0], parts[1], arg) ?: "no reply"}")
        }
    }
}
