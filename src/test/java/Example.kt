import com.icodici.universa.HashId
import kotlinx.coroutines.runBlocking
import net.sylerio.uni.Uni
import java.io.File

/** Prints the network's topology, then registers each file named in [args]. */
fun main(args: Array<String>) = runBlocking {
    Uni.versa { ctx -> ctx.topologyInfo.forEach(::println) }
    for (name in args) Uni.versa { ctx ->
        val packed = File(name).readBytes()
        println("$name: ${ctx.register(packed)}, approved by network: ${ctx.isApprovedByNetwork(HashId.of(packed))}")
    }
}
