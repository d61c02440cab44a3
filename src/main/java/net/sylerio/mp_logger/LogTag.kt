/*
 * Console logging on LogTag: each extension prints a level word, the tag and the lambda's message,
 * and the exception form adds the throwable.
 */
package net.sylerio.mp_logger

open class LogTag(val tag: String)

fun LogTag.info(message: () -> String) = println("INFO $tag: ${message()}")

fun LogTag.warning(message: () -> String) = println("WARNING $tag: ${message()}")

fun LogTag.exception(report: () -> Pair<String, Throwable>) =
    report().let { (message, t) -> println("EXCEPTION $tag: $message: $t") }
