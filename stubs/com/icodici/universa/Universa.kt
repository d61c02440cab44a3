// Stand-in for Universa's client library, which no reachable registry serves.
package com.icodici.universa

import java.security.MessageDigest
import java.util.Base64

data class ErrorRecord(val objectName: String, val message: String)

data class HashId(val digest: String) {
    companion object {
        fun of(packed: ByteArray) =
            HashId(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA3-256").digest(packed)))
    }
}
