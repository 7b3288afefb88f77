/*
 * Builds and posts high-priority alerts about detected values. Tapping an alert opens
 * HistoryActivity. The init block registers the alert channel before any alert is posted. Both
 * public methods format a title and body and pass them to show, which posts under an id derived
 * from the type and normalized value, so a later alert for the same pair replaces the earlier one.
 */
package com.evsadex.sentinel.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evsadex.sentinel.R
import com.evsadex.sentinel.detect.EntityType
import com.evsadex.sentinel.detect.SimilarityEngine
import com.evsadex.sentinel.ui.HistoryActivity

private const val CHANNEL_ID = "sentinel_alerts"

class AlertNotifier(private val context: Context) {

    /**
     * Creating a channel whose id already exists adds no second channel, so building this class
     * more than once leaves one channel.
     */
    init {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = context.getString(R.string.alert_channel_description) }
        manager?.createNotificationChannel(channel)
    }

    /**
     * The when covers every EntityType, so a new type stops this from compiling until it gets a
     * label.
     */
    private fun typeLabel(type: EntityType): String = when (type) {
        EntityType.DOMAIN -> "линк"
        EntityType.EMAIL -> "имейл"
        EntityType.PHONE -> "телефон"
        EntityType.IBAN -> "ИБАН"
        EntityType.STRING -> "низ"
    }

    /**
     * The id is the hash of the type name joined with the value: DOMAIN and "abc" hash
     * "DOMAINabc". Pairs that join to the same string share an id.
     */
    private fun notificationIdFor(type: EntityType, normalized: String): Int =
        (type.name + normalized).hashCode()

    /** Alerts on a value that has not been seen before. */
    fun notifyNewValue(type: EntityType, normalized: String) {
        val title = context.getString(R.string.alert_title_new_unknown, typeLabel(type))
        val body = context.getString(R.string.alert_body_generic, normalized)
        show(notificationIdFor(type, normalized), title, body)
    }

    /** Alerts on a value that is similar to the matched one. */
    fun notifySuspicious(type: EntityType, normalized: String, match: SimilarityEngine.Match) {
        val title = context.getString(
            R.string.alert_title_suspicious,
            typeLabel(type),
            match.similarityPercent
        )
        val body = "$normalized ~ ${match.against}"
        show(notificationIdFor(type, normalized), title, body)
    }

    private fun show(id: Int, title: String, body: String) {
        // The notification id is also the request code, so each id gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it when that id repeats.
        val openHistory = PendingIntent.getActivity(
            context,
            id,
            Intent(context, HistoryActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openHistory)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
