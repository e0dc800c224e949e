/*
 * Holds the outcome of a registration call: status text, access and refresh tokens, workspace,
 * role and a numeric code, all mutable and nullable.
 */
package com.brivirix.service.model

data class RegisterResponse(var result: String?,
                            var msg: String?,
                            var value: String?,
                            var accessToken: String?,
                            var pAccessToken: String?,
                            var pRefreshToken: String?,
                            var workspaceId: String?,
                            var role: String?,
                            var code: Int?)
