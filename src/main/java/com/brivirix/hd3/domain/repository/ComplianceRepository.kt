/*
 * Exposes the managed configuration as a Compliance value built by createCompliance.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.restriction.Compliance

/**
 * The managed (MDM) configuration the app received.
 */
interface ComplianceRepository {
    fun createCompliance(): Compliance
}
