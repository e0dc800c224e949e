package com.brivirix.hd3.domain

/**
 * Marks a class that defines how the app talks to its server.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class ReworkSpec(val value: String)
