/*
 * Decodes standard Base64 text to bytes; malformed input throws IllegalArgumentException.
 */
package net.sylerio.mp_tools

import java.util.Base64

fun String.decodeBase64(): ByteArray = Base64.getDecoder().decode(this)
