package com.evsadex.sentinel.pipeline

import android.content.Context
import com.evsadex.sentinel.detect.EntityDetector
import com.evsadex.sentinel.detect.SimilarityEngine
import com.evsadex.sentinel.notify.AlertNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the entities in text: a value not seen before gets a lookalike alert when it resembles a
 * value of its type seen before, else a new-value alert, and is then remembered.
 */
class ScreenContentPipeline(context: Context) {

    private val store = SeenValueStore(context)
    private val notifier = AlertNotifier(context)

    suspend fun processScreenText(text: String) = withContext(worker) {
        for (entity in EntityDetector.extractCandidates(text)) {
            val trusted = store.values(entity.type)
            // A value seen before is trusted and raises no alert.
            if (entity.normalized in trusted) continue
            val match = SimilarityEngine.bestMatch(entity.normalized, trusted)
            if (match != null) {
                notifier.notifySuspicious(entity.type, entity.normalized, match)
            } else {
                notifier.notifyNewValue(entity.type, entity.normalized)
            }
            store.remember(entity.type, entity.normalized, match)
        }
    }

    /** The remembered values, newest first. */
    suspend fun history(): List<SeenValueStore.Seen> = withContext(worker) { store.all() }

    private companion object {
        /** One thread for every pipeline, so checks and reads run in the order they were asked for. */
        val worker = Dispatchers.IO.limitedParallelism(1)
    }
}
