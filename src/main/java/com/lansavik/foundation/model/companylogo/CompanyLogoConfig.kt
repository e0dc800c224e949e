package com.lansavik.foundation.model.companylogo

/**
 * Which company logo to fetch: the mail domain and the screen density bucket.
 */
data class CompanyLogoConfig(val domain: String, val density: String)
