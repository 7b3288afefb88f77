package com.evsadex.sentinel

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import com.evsadex.sentinel.ime.SentinelKeyboardService
import com.evsadex.sentinel.pipeline.ScreenContentPipeline
import com.evsadex.sentinel.ui.HistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app started in its host, Robolectric: `mvn -q test -Dtest=StartApp -Dtext="PAYPAL.COM PAYPA1.COM "`
 * types the text on the keyboard, then prints each alert posted and the history screen's rows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        typeOnKeyboard(System.getProperty("text", "")).forEach(::println)
        historyRows().forEach(::println)
    }
}

/** Presses the keyboard's keys for [text], then leaves the field; returns each alert posted, in order. */
fun typeOnKeyboard(text: String): List<String> {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(SentinelKeyboardService::class.java)
    val keys = keysOf(service.onCreateInputView()).associateBy { (it.tag ?: (it as Button).text).toString() }
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    val pipeline = ScreenContentPipeline(app)
    val posted = LinkedHashSet<Notification>()
    fun step(action: () -> Unit) {
        action()
        // history() is queued behind the checks already asked for, so they are done when it returns.
        runBlocking { pipeline.history() }
        posted += notifications.allNotifications
    }
    for (c in text.uppercase()) step { keys.getValue(c.toString()).performClick() }
    step { service.onFinishInput() }
    return posted.map { it.line() }
}

fun Notification.line() = "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

private fun keysOf(view: View): List<View> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { keysOf(view.getChildAt(it)) } else listOf(view)

/** Opens the history screen and returns its rows once they are read. */
fun historyRows(): List<String> {
    val list = Robolectric.buildActivity(HistoryActivity::class.java).setup().get().findViewById<ListView>(R.id.history_list)!!
    repeat(500) {
        if (list.adapter == null) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
    return List(list.adapter.count) { list.adapter.getItem(it).toString() }
}
