package com.brivirix.hd3.domain.extension

/**
 * [name] when it is not blank, else the part of [email] before the '@'.
 */
fun emailName(name: String?, email: String): String =
    if (name.isNullOrBlank()) email.substringBefore('@') else name
