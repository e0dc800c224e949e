/*
 * Holds raw token bytes and lists the supported third-party apps.
 */
package com.brivirix.hd3.domain.model.thirdparty

/**
 * A token another app of the suite signs in with.
 */
class ThirdPartyToken(val data: ByteArray)

enum class ThirdPartyApp {
    OfficeNote,
}
