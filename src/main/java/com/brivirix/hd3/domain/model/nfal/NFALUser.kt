/*
 * Holds an NFAL user's email, optional display name and photo file.
 */
package com.brivirix.hd3.domain.model.nfal

import com.brivirix.hd3.domain.platform.cypher.file.IFile

data class NFALUser(
    val displayName: String?,
    val photoFile: IFile?,
    val email: String,
)
