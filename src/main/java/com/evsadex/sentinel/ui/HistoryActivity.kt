/*
 * Shows the remembered values: onCreate asks for the notification permission on Android 13+, then
 * a background coroutine reads the history from a new pipeline and hands the formatted rows to the
 * list on the UI thread.
 */
package com.evsadex.sentinel.ui

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evsadex.sentinel.R
import com.evsadex.sentinel.pipeline.ScreenContentPipeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Lists the values that the screen-text check remembered, newest first, with the alert each got. */
class HistoryActivity : Activity() {

    private val scope = CoroutineScope(Dispatchers.Default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // Alerts show on Android 13+ only once this is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        val list = findViewById<ListView>(R.id.history_list)!!
        scope.launch {
            // A row is the type, the value, then "нов" after a new-value alert or "~ against
            // percent%" after a lookalike alert, as in DOMAIN  paypa1.com  ~ paypal.com 90%.
            val rows = ScreenContentPipeline(applicationContext).history().map {
                "${it.type}  ${it.value}  " + if (it.against == null) "нов" else "~ ${it.against} ${it.percent}%"
            }
            // The scope runs on Dispatchers.Default, so the adapter has to be set back on the UI
            // thread.
            runOnUiThread { list.adapter = ArrayAdapter(this@HistoryActivity, android.R.layout.simple_list_item_1, rows) }
        }
    }
}
