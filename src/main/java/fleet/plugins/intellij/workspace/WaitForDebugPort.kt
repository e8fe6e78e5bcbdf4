package fleet.plugins.intellij.workspace

import fleet.api.ProtocolPath
import fleet.common.topology.Fsdaemon
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal suspend fun waitForDebugPort(
  fsdaemon: Fsdaemon,
  stdoutFile: ProtocolPath
) {
  // Throws TimeoutCancellationException if no debug line is read within 15 seconds.
  withTimeout(15.seconds) {
    pollForDebugLine(fsdaemon.host.fs, stdoutFile)
  }
}
