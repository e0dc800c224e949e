/*
 * Declares one save call that takes the configuration as a Bundle.
 */
package com.brivirix.hd3.domain.restriction

import android.os.Bundle

/**
 * Where a downloaded managed configuration is kept, as the platform's restrictions bundle.
 */
interface AppConfigStore {
    fun save(bundle: Bundle)
}
