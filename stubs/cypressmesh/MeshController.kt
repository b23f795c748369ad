// Stand-in for the Cypress mesh SDK's controller (device SDK, served by no registry): it keeps the
// networks it holds, by network name with their provisioner, in memory. Only deleteNetwork is
// called by the app; nothing in this build adds a network, so it answers NOT_FOUND.
package cypressmesh

class MeshController {
    private val networks = mutableMapOf<String, String>()

    /** Removes the network; returns SUCCESS, or NOT_FOUND when no such network of that provisioner. */
    fun deleteNetwork(provisionerName: String, networkName: String): Int =
        if (networks[networkName] == provisionerName && networks.remove(networkName) != null) SUCCESS else NOT_FOUND

    companion object {
        const val SUCCESS = 0
        const val NOT_FOUND = 3
    }
}
