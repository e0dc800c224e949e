/*
 * The tag is "$tag[$id]", so tag Mail and id 7 give "Mail[7]".
 */
package com.brivirix.hd3

import timber.log.Timber

/**
 * A Timber tree whose tag carries the account id, so that one account's calls can be followed.
 */
class LogTimberTree(tag: String, id: Long) {
    val logger: Timber.Tree = Timber.tag("$tag[$id]")
}
