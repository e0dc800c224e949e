/*
 * Two install sources; callers switch on the constant, which carries no value.
 */
package com.brivirix.hd3.domain.model

/**
 * How the app was installed: from the store, or through a managed profile.
 */
enum class AppConfigStoreType {
    Store,
    MarketProfile,
}
