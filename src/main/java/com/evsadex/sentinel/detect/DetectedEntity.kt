/*
 * Pairs an input's detected entity type with its raw text and normalized comparison form.
 */
package com.evsadex.sentinel.detect

data class DetectedEntity(
    val type: EntityType,
    val raw: String,
    val normalized: String,
)
