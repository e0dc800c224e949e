package com.brivirix.hd3.domain.model.focused

import com.brivirix.hd3.domain.model.FocusedInbox

/**
 * Where mail from [sender] goes in the priority inbox.
 */
data class InboxClassify(val sender: String, val priority: FocusedInbox)
