package com.brivirix.hd3.domain.browse

/**
 * A list the app pages through and shows.
 */
interface BaseBrowseRepository
