/*
 * Robolectric tests of the running app: typing on the keyboard, the pipeline's alerts and
 * remembered values, the history screen with its permission request, and OCR of a drawn bitmap.
 * Alerts are read from the shadow NotificationManager as "title: text" lines. Stored values
 * outlive each pipeline instance, so a later check in a test sees what an earlier one saved.
 */
package com.evsadex.sentinel

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.evsadex.sentinel.ocr.OcrScanner
import com.evsadex.sentinel.pipeline.ScreenContentPipeline
import com.evsadex.sentinel.ui.HistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so each read lists whatever has been posted up to that point.
     */
    private val posted get() = shadowOf(manager).allNotifications
    /**
     * Builds a new pipeline and blocks until its check has run, so its alerts are already posted
     * when this returns.
     */
    private fun check(text: String) = runBlocking { ScreenContentPipeline(app).processScreenText(text) }

    @Test
    fun keyboardChecksEachFinishedWord() {
        // A lone space ends no word, so nothing is checked and nothing is posted.
        assertEquals(emptyList<String>(), typeOnKeyboard(" "))
        // The last word has no space after it: leaving the field checks it.
        assertEquals(
            listOf("Нов линк: paypal.com не е срещан досега", "Подозрителен линк: 90% сходство: paypa1.com ~ paypal.com"),
            typeOnKeyboard("PAYPAL.COM PAYPA1.COM"),
        )
    }

    @Test
    fun pipelineAlertsOnNewValuesAndLookalikesAndRemembersThem() {
        check("pay at paypal.com or mail ivan@example.com")
        assertEquals(setOf("Нов линк: paypal.com не е срещан досега", "Нов имейл: ivan@example.com не е срещан досега"), posted.map { it.line() }.toSet())
        assertEquals("sentinel_alerts", posted[0].channelId)
        // Cleared so that the next assertion sees only the alerts from the next check.
        manager.cancelAll()
        // A new pipeline, as after a restart, still knows the values; only values of the same type are compared.
        check("paypa1.com ivan@paypal.com")
        assertEquals(setOf("Подозрителен линк: 90% сходство: paypa1.com ~ paypal.com", "Нов имейл: ivan@paypal.com не е срещан досега"), posted.map { it.line() }.toSet())
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(HistoryActivity::class.java.name, tap.component!!.className)
        manager.cancelAll()
        check("paypal.com")
        // paypal.com is already stored, so it is trusted and posts nothing.
        assertEquals(0, posted.size)
        // The history screen lists every checked value, newest first.
        assertEquals(
            listOf("EMAIL  ivan@paypal.com  нов", "DOMAIN  paypa1.com  ~ paypal.com 90%", "EMAIL  ivan@example.com  нов", "DOMAIN  paypal.com  нов"),
            historyRows(),
        )
    }

    @Test
    fun historyOpensEmptyAndAsksToNotify() {
        assertEquals(emptyList<String>(), historyRows())
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // onCreate asks for the permission only on SDK 33 or higher, so this assertion needs the
        // test SDK to be at that level or above.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    /**
     * Native graphics mode makes drawColor and drawText produce real pixels for the recognizer to
     * read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ocrReadsTheTextInABitmap() = runBlocking {
        val bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        // A blank white image yields only whitespace, which trims to empty.
        assertEquals("", OcrScanner().recognize(bitmap).trim())
        val paint = Paint().apply { textSize = 48f }
        canvas.drawText("PAYPAL.COM", 20f, 80f, paint)
        canvas.drawText("BG80BNBG96611020345678", 20f, 170f, paint)
        assertEquals("PAYPAL.COM\nBG80BNBG96611020345678", OcrScanner().recognize(bitmap).trim())
    }
}
