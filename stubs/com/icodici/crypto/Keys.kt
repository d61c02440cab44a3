// Stand-in for Universa's client library, which no reachable registry serves.
package com.icodici.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Only parses the key in this stub, unlike Universa's PrivateKey, which signs.
 */
class PrivateKey(packed: ByteArray) {
    private val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(packed))
}

class PublicKey(packed: ByteArray) {
    val longAddress: String = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(packed)).encoded
        .let { Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA3-384").digest(it)) }
}
