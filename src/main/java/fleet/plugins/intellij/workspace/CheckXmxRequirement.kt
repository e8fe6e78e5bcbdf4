package fleet.plugins.intellij.workspace

import fleet.common.topology.Fsdaemon
import fleet.kernel.change

internal suspend fun checkXmxRequirement(
  xmxMb: Int,
  fsdaemon: Fsdaemon,
  reqXmxMb: Int
) {
  // Restarts only when the heap is strictly smaller than required; an equal size is enough.
  if (xmxMb < reqXmxMb) {
    change {
      requestRestart(fsdaemon.host.hostId)
    }
  }
}
