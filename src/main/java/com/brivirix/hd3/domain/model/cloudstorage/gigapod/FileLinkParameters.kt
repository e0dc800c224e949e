package com.brivirix.hd3.domain.model.cloudstorage.gigapod

/**
 * A GIGAPOD link to create (or update, with [linkid]): [kind] "f" for a file, its folder [node]
 * and file [id], [password], expiry [downdate], [expdate_unlimited] "1" for never, and the
 * download limit [downcount].
 */
data class FileLinkParameters(
    val kind: String,
    val node: String?,
    val id: String,
    val password: String?,
    val downdate: String,
    val expdate_unlimited: String,
    val downcount: String,
    val linkid: String?,
)
