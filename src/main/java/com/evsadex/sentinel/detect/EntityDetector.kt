package com.evsadex.sentinel.detect

import java.text.Normalizer
import java.util.regex.Pattern

/**
 * Defensive detection and normalization of entities such as domains, e-mails, phone
 * numbers and IBANs.
 *
 * Principles:
 * - Never throws on any input, returns "" at worst.
 * - Strips only safe characters (whitespace, formatting).
 * - Idempotent: apply twice == apply once.
 */
object EntityDetector {

    private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$", RegexOption.IGNORE_CASE)
    private val DOMAIN_RE = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*\\.[a-z]{2,}\$", RegexOption.IGNORE_CASE)
    private val IBAN_RE = Regex("^[A-Z]{2}\\d{2}\\s?[A-Z0-9]{4}\\s?[A-Z0-9]{4}\\s?[A-Z0-9]{4}\\s?[A-Z0-9]{4}\\s?[A-Z0-9]{0,4}\$", RegexOption.IGNORE_CASE)
    /**
     * Looser fallback: accepts hyphens and dots anywhere after the first character, e.g.
     * "my-.site.com", which DOMAIN_RE rejects.
     */
    private val DOMAIN_FALLBACK_RE = Regex("^[a-z0-9][a-z0-9.-]*\\.[a-z]{2,}\$", RegexOption.IGNORE_CASE)

    /**
     * Alternatives are tried in order at each position, so an e-mail is captured whole before its
     * domain part can match. The IBAN branch is case-sensitive here.
     */
    private val CANDIDATE_RE: Pattern = Pattern.compile(
        "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}|" + // email
            "[A-Z]{2}\\d{2}(?:[A-Z0-9]{4,20}|(?: [A-Z0-9]{4})+(?: [A-Z0-9]{1,4})?)|" + // iban, whole or in groups
            "(?:\\+359|0)\\s?\\d[\\d\\s-]{7,16}|" +          // bg phone
            "\\b(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}\\b")       // domain

    /**
     * Strips whitespace and normalizes Unicode. Always returns a valid string.
     */
    private fun baseNormalize(s: String?): String =
        if (s == null) "" else Normalizer.normalize(s.trim(), Normalizer.Form.NFC)

    /** Detect entity type from user input (case-insensitive regex matching). */
    fun detectType(input: String): EntityType {
        // Trimmed and NFC-composed; whitespace-only input is STRING.
        val s = baseNormalize(input)
        if (s.isEmpty()) return EntityType.STRING

        // Normalize to lowercase for matching (patterns are case-insensitive but input may use mixed case)
        val lower = s.lowercase()

        // Email
        if (EMAIL_RE.matches(lower)) return EntityType.EMAIL

        // IBAN (strip spaces for validation)
        val stripped = s.replace(Regex("\\s"), "")
        // Whitespace is already removed, so the pattern's optional spaces never apply; 20 to 24
        // characters pass.
        if (IBAN_RE.matches(stripped)) return EntityType.IBAN

        // Phone
        if (s.matches(Regex("^[\\d\\s+()-]+\$")) && s.replace(Regex("\\D"), "").length >= 10) {
            return EntityType.PHONE
        }

        // Domain
        if (DOMAIN_RE.matches(lower) || DOMAIN_FALLBACK_RE.matches(lower)) return EntityType.DOMAIN

        return EntityType.STRING
    }

    /**
     * Normalize for comparison/risk analysis. Pure and defensive.
     */
    fun normalize(type: EntityType, input: String): String {
        val s = baseNormalize(input)
        if (s.isEmpty()) return ""
        return when (type) {
            EntityType.DOMAIN -> s
                .replace(Regex("^www\\.", RegexOption.IGNORE_CASE), "")
                .lowercase()
                .replace(Regex("/.*$"), "")
            EntityType.EMAIL -> s.lowercase()
            // The +359 or 00359 prefix and leading zeros go, e.g. "+359 88 123 4567" and "0881 234 567"
            // give "881234567"; an all-zero number keeps its trimmed input instead of becoming empty.
            EntityType.PHONE -> s.replace(Regex("^(?:\\+|00)359"), "").replace(Regex("\\D"), "").trimStart('0').let { if (it.isEmpty()) s else it }
            EntityType.IBAN -> s.replace(Regex("\\s"), "").uppercase()
            EntityType.STRING -> s.replace(Regex("\\s+"), " ").trim().lowercase()
        }
    }

    fun detect(raw: String): DetectedEntity {
        val type = detectType(raw)
        return DetectedEntity(type = type, raw = raw, normalized = normalize(type, raw))
    }

    /**
     * Pulls candidate entities out of a larger block of text. Unlike [detect], which
     * classifies exactly one already-isolated string, this finds multiple embedded
     * candidates inside the text.
     *
     * The regex is deliberately permissive (it over-captures); matches that [detect]
     * classifies as STRING or that normalize to a blank value are dropped.
     */
    fun extractCandidates(screenText: String): List<DetectedEntity> {
        if (screenText.isBlank()) return emptyList()
        val matcher = CANDIDATE_RE.matcher(screenText)
        // Drops exact duplicates while keeping first-seen order.
        val out = LinkedHashSet<DetectedEntity>()
        while (matcher.find()) {
            val raw = matcher.group()
            val entity = detect(raw)
            if (entity.type != EntityType.STRING && entity.normalized.isNotBlank()) {
                out.add(entity)
            }
        }
        return out.toList()
    }
}
