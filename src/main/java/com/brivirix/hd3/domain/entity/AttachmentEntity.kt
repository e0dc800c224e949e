package com.brivirix.hd3.domain.entity

/**
 * A stored mail attachment: its Exchange id, if it has one, and the viewer key last given for it.
 */
data class AttachmentEntity(val id: Long, val ewsAttachmentId: String?, val synapKey: String?)
