/*
 * Each constant carries a console path beginning with a slash.
 */
package com.brivirix.hd3.domain.model

/**
 * A page of the workspace's web console that a mobile login lands on.
 */
enum class WebPathType(val path: String) {
    Dashboard("/dashboard"),
    Billing("/billing"),
}
