/*
 * Each constant carries the exact language name sent to the AI service.
 */
package com.brivirix.hd3.domain.model

/**
 * The language AI answers are written in, as the AI service names it.
 */
enum class AiLanguage(val value: String) {
    Korean("Korean"),
    English("English"),
    Japanese("Japanese"),
}
