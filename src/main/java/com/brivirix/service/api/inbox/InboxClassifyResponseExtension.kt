/*
 * Turns a classification response into its last-updated time as a Long, paired with a map from
 * sender to classification built from both of its lists.
 */
package com.brivirix.service.api.inbox

import com.brivirix.hd3.domain.extension.toChatDateLong
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.focused.InboxClassify
import com.brivirix.service.model.InboxClassifyResponse

internal fun InboxClassifyResponse.toList(): Pair<Long, Map<String, InboxClassify>>? {
    val items = mutableMapOf<String, InboxClassify>()

    // priorityResult is applied after changed, so when both name a sender, its entry wins. If both
    // are null, the map is empty.
    changed?.associate { it.sender to InboxClassify(it.sender, FocusedInbox.of(it.priority)) }
        ?.let { items.putAll(it) }
    // As with changed, associate keeps the last entry for a sender repeated within this list.
    priorityResult?.associate { it.sender to InboxClassify(it.sender, FocusedInbox.of(it.priority)) }
        ?.let { items.putAll(it) }

    return lastUpdated.toChatDateLong() to items
}
