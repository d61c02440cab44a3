package net.sylerio.uni

import com.icodici.crypto.PrivateKey
import com.icodici.crypto.PublicKey
import com.icodici.universa.ErrorRecord
import com.icodici.universa.HashId
import com.icodici.universa.node.ItemResult
import com.icodici.universa.node.ItemState
import com.icodici.universa.node2.network.Client
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.info
import net.sylerio.mp_logger.warning
import net.sylerio.mp_tools.decodeBase64
import java.io.File

/**
 * Keeps a pool of at most parallelism network client contexts, all connected to networkName with
 * the one key read from disk when the object initialises.
 */
object Uni: LogTag("UNI") {

    val parallelism = 2
    val networkName = "indigo_demo_2025"

    /**
     * Read once when the object initialises, so a missing or unreadable key file makes the first
     * use of Uni throw.
     */
    private val key = PrivateKey(File("./white.private.unikey").readBytes())

    /**
     * Counts created contexts; versa changes it only while holding access and only after checking
     * it against parallelism.
     */
    var allocated = 0
        private set


    class Context(private val client: Client) {

        data class TopologyInfo(
            val nodeNumber: Int,
            val ipUrl: String,
            val domainUrl: String,
            val keyAddress: String,
        )

        /**
         * Built on first access from the client's node list, taking each node's first direct and
         * domain URL and turning its base64 key into a long address.
         */
        val topologyInfo by lazy {
            client.topology.map {
                TopologyInfo(
                    it.getIntOrThrow("number"),
                    it.getArray("direct_urls").first() as String,
                    it.getArray("domain_urls").first() as String,
                    PublicKey(it.getStringOrThrow("key").decodeBase64()).longAddress.toString()
                )
            }
        }

        /**
         * Resubmits with a 30-second timeout until the state is no longer pending, then returns
         * Approved or Rejected, the latter carrying the last result's errors.
         */
        fun register(packed: ByteArray): URegistrationResult {
            var ir: ItemResult
            var state: ItemState
            do {
                ir = client.register(packed, 30000)
                state = ir.state
            } while (state.isPending)
            return if (state.isApproved) URegistrationResult.Approved(state)
            else URegistrationResult.Rejected(ir.errors, state)
        }

        /**
         * Passes threshold through as the trust level, 0.4 by default, and waits up to 15 seconds.
         */
        fun isApprovedByNetwork(contractId: HashId,threshold: Double=0.4): Boolean =
            client.isApprovedByNetwork(contractId, threshold, 15000)

        companion object {
            fun connect(networkName: String, key: PrivateKey): Context =
                Context(
                    Client(networkName, null, key)
                )
        }
    }

    /**
     * Capacity equals parallelism, so returning a context does not wait while no more than that
     * many exist.
     */
    private val pool = Channel<Context>(parallelism)

    sealed class URegistrationResult {

        val approved: Boolean by lazy { this is Approved }

        data class Approved(val state: ItemState) : URegistrationResult() {
            override fun toString(): String {
                return state.toString()
            }
        }

        class Rejected(val errors: List<ErrorRecord>, val state: ItemState) : URegistrationResult() {

            override fun toString(): String {
                return "$state: ${errors.joinToString(", ")}"
            }
        }
    }

    /**
     * Serialises the pool check, client creation and counter updates so that two callers cannot
     * both allocate the last free slot.
     */
    private val access = Mutex()

    /**
     * Runs [f] with a pooled client context, allocating new clients up to [parallelism]
     * and otherwise waiting for a free one.
     */
    suspend fun <T> versa(f: suspend (Context) -> T): T {
        // The lock is released before pool.receive, so a caller that got null waits there without
        // blocking others who return contexts under the lock.
        val ctx = access.withLock {
            var found = pool.tryReceive().getOrNull()
            if (found == null) {
                if (allocated < parallelism) {
                    info { "Allocating new client, currenly there are $allocated" }
                    found = Context.connect(networkName, key)
                    allocated++
                    info { "Allocated new client, currenly there are $allocated" }
                }
            }
            found
        } ?: pool.receive()
        // Each exit path puts a context back into the pool before the result or exception leaves,
        // so callers waiting in receive are not left stuck.
        try {
            return f(ctx).also {
                access.withLock {
                    pool.send(ctx)
                }
            }
        } catch (t: CancellationException) {
            access.withLock {
                pool.send(ctx)
            }
            throw t
        } catch (t: IllegalStateException) {
            warning { "Critical exception, will re-connect the client: $t" }
            // A fresh client takes the failed one's slot, so a caller waiting on the pool gets it.
            access.withLock {
                // The counter drops and rises around connect, so its net value is unchanged; if
                // connect throws, the slot stays freed for a later allocation.
                allocated--
                pool.send(Context.connect(networkName, key))
                allocated++
            }
            throw t
        } catch(t: Throwable) {
            // Any other error is logged and the same context goes back into the pool for reuse.
            exception { "unexpected in UNI to t" to t }
            access.withLock {
                pool.send(ctx)
            }
            throw t
        }
    }

}
