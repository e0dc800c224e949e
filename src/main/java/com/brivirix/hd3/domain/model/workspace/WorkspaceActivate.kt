/*
 * Models workspace state and maps business codes to Biz states.
 */
package com.brivirix.hd3.domain.model.workspace

/**
 * The workspace's state as the server last gave it; the Biz states are the business blocks that
 * a 494 reply or GraphQL error carries as codes 710 to 713.
 */
enum class WorkspaceActivate(val bizCode: Int? = null) {
    Activate,
    Deactivate,
    Expire,
    Biz710(710),
    Biz711(711),
    Biz712(712),
    Biz713(713);

    /**
     * True only for the four Biz states.
     */
    fun isBiz(): Boolean = bizCode != null

    companion object {
        /**
         * Maps 710 to 713 to their Biz state. Null or any other code gives null, since the non-Biz
         * states have no bizCode.
         */
        @JvmStatic
        fun bizStatusOf(code: Int?): WorkspaceActivate? = code?.let { c -> values().firstOrNull { it.bizCode == c } }
    }
}
