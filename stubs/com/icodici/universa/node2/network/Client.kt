// Stand-in for Universa's client and network, which can't be had here: each network name is one
// in-process network of three nodes (nothing connects to their URLs) and one ledger.
package com.icodici.universa.node2.network

import com.icodici.crypto.PrivateKey
import com.icodici.universa.ErrorRecord
import com.icodici.universa.HashId
import com.icodici.universa.node.ItemResult
import com.icodici.universa.node.ItemState
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class Client(networkName: String, topologyCacheDir: String?, key: PrivateKey) {

    class Node(private val fields: Map<String, Any>) {
        fun getIntOrThrow(name: String) = fields[name] as Int
        fun getArray(name: String) = fields[name] as List<*>
        fun getStringOrThrow(name: String) = fields[name] as String
    }

    private class Network(name: String) {
        val topology = (1..3).map {
            Node(mapOf(
                "number" to it,
                "direct_urls" to listOf("http://127.0.0.1:${8079 + it}"),
                "domain_urls" to listOf("https://node-$it.$name.local"),
                "key" to Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().public.encoded),
            ))
        }
        val ledger = ConcurrentHashMap<HashId, ItemState>()
    }

    private val network = networks.getOrPut(networkName) { Network(networkName) }

    val topology get() = network.topology

    /**
     * millisToWait is ignored here; the real client waits up to that long for a final state.
     */
    fun register(packed: ByteArray, millisToWait: Long) =
        if (packed.isEmpty()) ItemResult(ItemState.DECLINED, listOf(ErrorRecord("item", "empty item")))
        else ItemResult(network.ledger.merge(HashId.of(packed), ItemState.PENDING) { _, _ -> ItemState.APPROVED }!!)

    /**
     * trustLevel and millisToWait are ignored; the real client polls nodes until that share of
     * them agrees.
     */
    fun isApprovedByNetwork(id: HashId, trustLevel: Double, millisToWait: Long) =
        network.ledger[id] == ItemState.APPROVED

    companion object {
        private val networks = ConcurrentHashMap<String, Network>()
    }
}
