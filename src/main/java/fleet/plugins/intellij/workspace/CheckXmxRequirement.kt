/*
 * Compares the heap size a backend runs with against the size its setting asks for and, when it is
 * smaller, marks the host in a process-wide set that isRestartRequested later reads.
 */
package fleet.plugins.intellij.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import fleet.common.topology.Fsdaemon
import fleet.kernel.change
import java.util.concurrent.ConcurrentHashMap

internal suspend fun checkXmxRequirement(
  xmxMb: Int,
  fsdaemon: Fsdaemon,
  reqXmxMb: Int
) {
  // Only a strictly smaller heap counts: 1024 against a required 2048 marks the host, while 2048
  // against 2048 does nothing.
  if (xmxMb < reqXmxMb) {
    change {
      requestRestart(fsdaemon.host.hostId)
    }
  }
}

/**
 * A host stays in this set once added.
 */
private val restartRequested = ConcurrentHashMap.newKeySet<HostId>()

/** Records that the backend on [hostId] is to be restarted. */
internal fun ChangeScope.requestRestart(hostId: HostId) {
  restartRequested.add(hostId)
}

internal fun isRestartRequested(hostId: HostId): Boolean = hostId in restartRequested
