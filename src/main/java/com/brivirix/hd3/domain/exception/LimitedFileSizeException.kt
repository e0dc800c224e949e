package com.brivirix.hd3.domain.exception

/**
 * Content of [size] characters is over the limit the server takes.
 */
class LimitedFileSizeException(val size: Int) : Exception("size $size over the limit")
