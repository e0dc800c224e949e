package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * AI 기능 설정
 */
data class AiConfig(
    // 이메일 요약기능 허가 여부
    val summary: Boolean?,
    // 서명 기능 허가 여부
    val signature: Boolean?,
    // 이메일 추출 기능 여부
    val extraction: Boolean?,
    // AI 비서 여부
    val agent: Boolean?,
    // Output Language
    @Json(name="output_language") val outputLanguage: String?,
    // Summary Range
    @Json(name="summary_range") val summaryRange: Int?,
    // Extraction Range
    @Json(name="extraction_range") val extractionRange: Int?
)
