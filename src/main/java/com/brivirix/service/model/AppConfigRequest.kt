/*
 * Request body that carries only an e-mail address for the app configuration call.
 */
package com.brivirix.service.model

data class AppConfigRequest(val email: String)
