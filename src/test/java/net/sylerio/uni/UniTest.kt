/*
 * Tests Uni.versa on three things: registration and approval checks, reading the three-node
 * topology, and pooling, where overlapping blocks are expected to share Uni.parallelism contexts
 * and a block's exception is expected to reach the caller while Uni.allocated stays unchanged.
 */
package net.sylerio.uni

import com.icodici.universa.HashId
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.security.KeyPairGenerator

class UniTest {

    /**
     * Writes a PKCS#8-encoded RSA private key only when the file is absent, so an existing key is
     * kept.
     */
    init {
        File("white.private.unikey").takeUnless { it.exists() }
            ?.writeBytes(KeyPairGenerator.getInstance("RSA").generateKeyPair().private.encoded)
    }

    @Test
    fun registersAndAsksApproval() = runBlocking {
        Uni.versa { ctx ->
            for (item in listOf("one", "two").map { it.toByteArray() }) {
                assertTrue(ctx.register(item).approved)
                assertTrue(ctx.isApprovedByNetwork(HashId.of(item)))
            }
            assertFalse(ctx.isApprovedByNetwork(HashId.of("never registered".toByteArray())))
            // The cast throws ClassCastException unless an empty item comes back as Rejected.
            val empty = ctx.register(ByteArray(0)) as Uni.URegistrationResult.Rejected
            assertFalse(empty.approved)
            assertEquals(1, empty.errors.size)
        }
    }

    @Test
    fun readsTopology() = runBlocking {
        val nodes = Uni.versa { it.topologyInfo }
        assertEquals(listOf(1, 2, 3), nodes.map { it.nodeNumber })
        // Each stub node has its own generated key, so three distinct addresses are expected.
        assertEquals(3, nodes.map { it.keyAddress }.toSet().size)
    }

    @Test(timeout = 5000)
    fun poolsClients() = runBlocking {
        val contexts = (1..5).map { async { Uni.versa { delay(100); it } } }.awaitAll()
        assertEquals(Uni.parallelism, contexts.toSet().size)
        assertEquals(Uni.parallelism, Uni.allocated)
        assertTrue(runCatching { Uni.versa { require(false) } }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(Uni.parallelism, Uni.allocated)
        // Runs Uni.parallelism + 1 overlapping failing blocks, one more than the expected pool
        // size.
        val failures = (0..Uni.parallelism).map { async { runCatching { Uni.versa { delay(100); check(false) } } } }.awaitAll()
        assertTrue(failures.all { it.exceptionOrNull() is IllegalStateException })
        assertEquals(Uni.parallelism, Uni.allocated)
    }
}
