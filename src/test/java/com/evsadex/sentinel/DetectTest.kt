/*
 * Pins down the detection rules by example. EntityDetector finds, types and normalizes entities.
 * SimilarityEngine scores a pair as one minus the edit distance over the longer length, then picks
 * the closest trusted value along with a risk level.
 */
package com.evsadex.sentinel

import com.evsadex.sentinel.detect.*
import com.evsadex.sentinel.detect.EntityType.*
import com.evsadex.sentinel.detect.SimilarityEngine.Match
import com.evsadex.sentinel.detect.SimilarityEngine.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DetectTest {

    @Test
    fun extractCandidatesFindsEachEntityOnceAndDropsTheRest() {
        assertEquals(
            listOf(
                DetectedEntity(EMAIL, "Ivan@Example.com", "ivan@example.com"),
                DetectedEntity(DOMAIN, "www.PayPal.com", "paypal.com"),
                DetectedEntity(DOMAIN, "paypal.com", "paypal.com"),
                DetectedEntity(PHONE, "+359 88 123 4567 ", "881234567"),
                DetectedEntity(IBAN, "BG80BNBG96611020345678", "BG80BNBG96611020345678"),
                DetectedEntity(IBAN, "DE89 3704 0044 0532 0130 00", "DE89370400440532013000"),
            ),
            EntityDetector.extractCandidates("Ivan@Example.com, www.PayPal.com/login paypal.com paypal.com +359 88 123 4567 BG80BNBG96611020345678 DE89 3704 0044 0532 0130 00 hello"),
        )
        assertEquals(emptyList<DetectedEntity>(), EntityDetector.extractCandidates(" \n"))
    }

    @Test
    fun detectTypesAndNormalizesEachKind() {
        fun check(raw: String, type: EntityType, normalized: String) =
            assertEquals(DetectedEntity(type, raw, normalized), EntityDetector.detect(raw))
        check(" A.B@Mail.BG ", EMAIL, "a.b@mail.bg")
        check("bg80 bnbg 9661 1020 3456 78", IBAN, "BG80BNBG96611020345678")
        // Phone numbers drop a leading 0, 00359 or +359, so each of these forms gives 881234567.
        check("0881 234 567", PHONE, "881234567")
        check("00359 881 234 567", PHONE, "881234567")
        // This is typed PHONE, yet its normalized value is its raw text.
        check("(000) 000-0000", PHONE, "(000) 000-0000")
        check("123 456", STRING, "123 456")
        check("WWW.Shop.Example.COM", DOMAIN, "shop.example.com")
        check("my-.site.com", DOMAIN, "my-.site.com")
        check("  Hello   World ", STRING, "hello world")
        check("   ", STRING, "")
        assertEquals("example.com", EntityDetector.normalize(DOMAIN, "www.example.com/a/b"))
    }

    @Test
    fun ratioIsOneLessTheEditDistanceOverTheLongerLength() {
        assertEquals(0.9, SimilarityEngine.ratio("paypal.com", "paypa1.com"), 1e-9)
        assertEquals(1.0, SimilarityEngine.ratio("same", "same"), 1e-9)
        // ab and ba score 0.5, so the swap counts as one edit: 1 - 1/2.
        assertEquals(0.5, SimilarityEngine.ratio("ab", "ba"), 1e-9)
        // ca against abc scores 0, so three edits are counted over a length of 3.
        assertEquals(0.0, SimilarityEngine.ratio("ca", "abc"), 1e-9)
        assertEquals(0.0, SimilarityEngine.ratio("", "a"), 1e-9)
        // At 129 characters, even equal strings score 0.
        assertEquals(0.0, SimilarityEngine.ratio("a".repeat(129), "a".repeat(129)), 1e-9)
    }

    @Test
    fun bestMatchReportsTheClosestLookalikeWithItsRisk() {
        val trusted = listOf("paypal.com", "paypa1.con", "PAYPAL.COM", "paypal.org")
        // paypa1.com is one edit from paypal.com over 10 characters, giving 90 and
        // ALMOST_IDENTICAL. In the next line, paypal.cob is two edits from paypa1.con, giving 80
        // and SUSPICIOUS.
        assertEquals(Match("paypal.com", 90, RiskLevel.ALMOST_IDENTICAL), SimilarityEngine.bestMatch("paypa1.com", trusted))
        assertEquals(Match("paypa1.con", 80, RiskLevel.SUSPICIOUS), SimilarityEngine.bestMatch("paypal.cob", trusted.drop(1)))
        // paypa1.cxx is three edits from paypal.com, giving 70. This passes a threshold lowered to
        // 70 but rates NONE.
        assertEquals(Match("paypal.com", 70, RiskLevel.NONE), SimilarityEngine.bestMatch("paypa1.cxx", trusted.take(1), thresholdPercent = 70))
        // An exact trusted copy is not reported as a lookalike, and unrelated.bg is too far off to
        // be a match.
        assertNull(SimilarityEngine.bestMatch("paypal.com", listOf("paypal.com", "unrelated.bg")))
        assertNull(SimilarityEngine.bestMatch(" ", trusted))
        assertNull(SimilarityEngine.bestMatch("paypal.com", emptyList()))
    }
}
