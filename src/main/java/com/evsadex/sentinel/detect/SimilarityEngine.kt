package com.evsadex.sentinel.detect

import kotlin.math.roundToInt

object SimilarityEngine {

    /**
     * Hard cap on length for the edit-distance matrix below. A dynamic-programming table
     * is O(n*m) in both time AND space, so inputs longer than this are not compared
     * at all and score 0.
     */
    private const val MAX_LEN = 128

    /** Similarity ratio in [0.0, 1.0]. 1.0 = identical (after normalization by the caller). */
    fun ratio(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val maxLen = maxOf(a.length, b.length)
        // Longer inputs score 0 here, so the truncation in damerauLevenshtein never shortens
        // anything.
        if (maxLen > MAX_LEN) return 0.0
        if (maxLen == 0) return 1.0
        val distance = damerauLevenshtein(a, b)
        // Distance over the longer length: "paypal.com" vs "paypa1.com" is distance 1 of 10, ratio
        // 0.9.
        return 1.0 - (distance.toDouble() / maxLen)
    }

    /**
     * Damerau-Levenshtein distance (optimal-string-alignment variant): standard
     * insert/delete/substitute edit distance, plus the transposition of two adjacent
     * characters (a single edit, not two sequential substitutions - e.g. "ab" -> "ba"
     * is distance 1, not the 2 that plain Levenshtein would report). Capped at
     * [MAX_LEN] because this allocates an O(n*m) matrix.
     */
    private fun damerauLevenshtein(a: String, b: String): Int {
        val m = minOf(a.length, MAX_LEN)
        val n = minOf(b.length, MAX_LEN)
        val aTrunc = a.take(m)
        val bTrunc = b.take(n)
        val dp = Array(m + 1) { IntArray(n + 1) }
        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j
        for (i in 1..m) {
            for (j in 1..n) {
                val cost = if (aTrunc[i - 1] == bTrunc[j - 1]) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,        // deletion
                    dp[i][j - 1] + 1,        // insertion
                    dp[i - 1][j - 1] + cost, // substitution
                )
                // Optimal-string-alignment: a swapped pair is not edited again, so "ca" to "abc"
                // costs 3, not 2.
                if (i > 1 && j > 1 && aTrunc[i - 1] == bTrunc[j - 2] && aTrunc[i - 2] == bTrunc[j - 1]) {
                    dp[i][j] = minOf(dp[i][j], dp[i - 2][j - 2] + 1) // transposition
                }
            }
        }
        return dp[m][n]
    }

    /** >= 90% similarity is treated as "almost identical". */
    const val ALMOST_IDENTICAL = 0.90

    /** >= 80% similarity is treated as suspicious. */
    const val SUSPICIOUS = 0.80

    /**
     * @param thresholdPercent the minimum similarity, in percent, a trusted entry needs
     *   to be reported as a match.
     */
    fun bestMatch(
        target: String,
        trusted: List<String>,
        thresholdPercent: Int = 80,
    ): Match? {
        if (target.isBlank() || trusted.isEmpty()) return null
        // Compared against the unrounded ratio, e.g. 80 gives 0.8.
        val threshold = thresholdPercent / 100.0

        var best: Match? = null
        for (candidate in trusted) {
            // Exact matches are skipped, since an entry identical to a trusted one is not a
            // lookalike. Comparison is case-sensitive.
            if (candidate.isBlank() || candidate == target) continue
            val ratio = ratio(target, candidate)
            if (ratio < threshold) continue
            // A threshold below 80 lets NONE through as a reported match.
            val level = when {
                ratio >= ALMOST_IDENTICAL -> RiskLevel.ALMOST_IDENTICAL
                ratio >= SUSPICIOUS -> RiskLevel.SUSPICIOUS
                else -> RiskLevel.NONE
            }
            val percent = (ratio * 100).roundToInt()
            // Compared after rounding with strict >, so the earliest candidate wins ties.
            if (best == null || percent > best.similarityPercent) {
                best = Match(against = candidate, similarityPercent = percent, riskLevel = level)
            }
        }
        return best
    }

    data class Match(
        val against: String,
        val similarityPercent: Int,
        val riskLevel: RiskLevel,
    )

    enum class RiskLevel { ALMOST_IDENTICAL, SUSPICIOUS, NONE }
}
