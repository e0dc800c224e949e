package com.brivirix.hd3.domain.model.nfal

/**
 * The one-time proof that an OTP was verified, spent by a workspace change.
 */
data class NFALRequestVerifier(val value: String)
