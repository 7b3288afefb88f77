/*
 * Enumerates input categories; STRING covers any input matching no more specific entity pattern.
 */
package com.evsadex.sentinel.detect

enum class EntityType { DOMAIN, EMAIL, PHONE, IBAN, STRING }
