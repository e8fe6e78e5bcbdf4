/*
 * Waits up to 15 seconds for the JVM debug agent's listening line to appear in the backend output
 * file, re-reading the whole file every 100 ms.
 */
package fleet.plugins.intellij.workspace

import fleet.api.ProtocolPath
import fleet.common.topology.Fsdaemon
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal suspend fun waitForDebugPort(
  fsdaemon: Fsdaemon,
  stdoutFile: ProtocolPath
) {
  // withTimeout throws TimeoutCancellationException if the line has not appeared in time.
  withTimeout(15.seconds) {
    pollForDebugLine(fsdaemon.host.fs, stdoutFile)
  }
}

private val debugLine = Regex("Listening for transport dt_socket at address: (\\d+)")

/** Reads [stdoutFile] until the debug agent's line shows, and returns the port it names. */
internal suspend fun pollForDebugLine(fs: Fsdaemon.Fs, stdoutFile: ProtocolPath): Int {
  while (true) {
    // A failed read gives null, and the loop retries after the delay.
    val text = fs.read(stdoutFile).getOrNull()?.decodeToString()
    text?.let { debugLine.find(it) }?.let { return it.groupValues[1].toInt() }
    delay(100.milliseconds)
  }
}
