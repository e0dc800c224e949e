/*
 * Holds the id and password for a GIGAPOD log-in.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

data class GigapodLoginParameters(val id: String, val password: String)
