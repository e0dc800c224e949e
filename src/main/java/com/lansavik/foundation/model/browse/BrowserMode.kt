/*
 * There are two modes. The tests pick Query only when there is search text.
 */
package com.lansavik.foundation.model.browse

/**
 * Whether a list is browsed as it is or searched.
 */
enum class BrowserMode {
    Browser,
    Query,
}
