// Stand-in for the app's AppConfigStore: keeps the last managed configuration saved, as the
// platform's restrictions bundle would.
package com.brivirix.app

import android.os.Bundle
import com.brivirix.hd3.domain.restriction.AppConfigStore

class AppConfigBundleStore : AppConfigStore {
    var bundle: Bundle? = null

    override fun save(bundle: Bundle) {
        this.bundle = bundle
    }
}
