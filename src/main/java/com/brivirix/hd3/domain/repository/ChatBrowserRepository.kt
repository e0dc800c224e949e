package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.browse.BaseBrowseRepository

/**
 * A browsable list of chat items (comments, mentions, search results).
 */
interface ChatBrowserRepository : BaseBrowseRepository
