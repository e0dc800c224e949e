package com.brivirix.hd3

/**
 * A LogTimber tree whose tag carries the account id, so that one account's calls can be followed.
 */
class LogTimberTree(tag: String, id: Long) {
    val logger: LogTimber.Tree = LogTimber.tag("$tag[$id]")
}
