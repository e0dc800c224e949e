/*
 * Lets code treat both kinds of share link alike through contentUri and state.
 */
package com.brivirix.hd3.domain.model.drive

/**
 * An uploaded attachment's share link; [contentUri] is the content URI of the file it came from.
 */
sealed class CloudShareLink {
    abstract val contentUri: String?
    abstract val state: CloudShareLinkState
}
