package com.brivirix.hd3

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The app's logger, after Timber: `LogTimber.i(...)` from Kotlin, `LogTimber.tag("x").i(...)` from
 * Java. Messages are formatted with String.format when arguments are given and go to
 * java.util.logging under the tag, or "LogTimber" without one.
 */
class LogTimber private constructor() {

    abstract class Tree {
        protected abstract fun log(level: Level, t: Throwable?, message: String?, vararg args: Any?)

        fun v(message: String?, vararg args: Any?) = log(Level.FINEST, null, message, *args)
        fun v(t: Throwable?, message: String?, vararg args: Any?) = log(Level.FINEST, t, message, *args)
        fun d(message: String?, vararg args: Any?) = log(Level.FINE, null, message, *args)
        fun d(t: Throwable?, message: String?, vararg args: Any?) = log(Level.FINE, t, message, *args)
        fun i(message: String?, vararg args: Any?) = log(Level.INFO, null, message, *args)
        fun i(t: Throwable?, message: String?, vararg args: Any?) = log(Level.INFO, t, message, *args)
        fun w(message: String?, vararg args: Any?) = log(Level.WARNING, null, message, *args)
        fun w(t: Throwable?, message: String?, vararg args: Any?) = log(Level.WARNING, t, message, *args)
        fun w(t: Throwable?) = log(Level.WARNING, t, null)
        fun e(message: String?, vararg args: Any?) = log(Level.SEVERE, null, message, *args)
        fun e(t: Throwable?, message: String?, vararg args: Any?) = log(Level.SEVERE, t, message, *args)
        fun e(t: Throwable?) = log(Level.SEVERE, t, null)
        fun wtf(message: String?, vararg args: Any?) = log(Level.SEVERE, null, message, *args)
        fun wtf(t: Throwable?, message: String?, vararg args: Any?) = log(Level.SEVERE, t, message, *args)
        fun wtf(t: Throwable?) = log(Level.SEVERE, t, null)
    }

    private class TaggedTree(private val tag: String) : Tree() {
        override fun log(level: Level, t: Throwable?, message: String?, vararg args: Any?) =
            write(tag, level, t, message, *args)
    }

    companion object Forest : Tree() {
        override fun log(level: Level, t: Throwable?, message: String?, vararg args: Any?) =
            write("LogTimber", level, t, message, *args)

        private fun write(tag: String, level: Level, t: Throwable?, message: String?, vararg args: Any?) {
            val text = if (message != null && args.isNotEmpty()) String.format(message, *args) else message
            Logger.getLogger(tag).log(level, text ?: t?.toString(), t)
        }

        @JvmStatic
        fun tag(tag: String): Tree = TaggedTree(tag)
    }
}
