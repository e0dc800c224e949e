/*
 * Chooses which photo to show for an NFAL user.
 */
package com.brivirix.hd3.domain.model.nfal

/**
 * The NFAL user profile; [suggestion] is the photo the server proposes when the user set none.
 */
data class NFALUserInfo(
    val id: String,
    val email: String,
    val displayName: String?,
    val avatarUrl: String?,
    val suggestion: String?,
) {
    /**
     * The user's own avatar, else the suggested one.
     */
    val photo: String? get() = if (hasAvatar()) avatarUrl else suggestion

    /**
     * A blank URL counts as missing: "  " makes photo fall back to suggestion, which may itself be
     * null.
     */
    fun hasAvatar(): Boolean = !avatarUrl.isNullOrBlank()
}
