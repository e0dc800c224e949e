/*
 * Describes an uploaded GIGAPOD file; only name is never null.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

data class GigapodFileUploadResponse(val id: String?, val name: String, val size: Long?, val sizeText: String?)
