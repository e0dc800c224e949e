/*
 * Holds whether a GIGAPOD log-in succeeded.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

data class GigapodLoginResponse(val success: Boolean)
