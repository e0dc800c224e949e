/*
 * Reply carrying a single nullable Boolean status: true, false or null.
 */
package com.brivirix.service.model

data class OBOTokenResponse(val status: Boolean?) {}
