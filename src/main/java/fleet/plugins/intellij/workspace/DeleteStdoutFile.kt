/*
 * Deletes a backend output file on the host and discards the delete's result.
 */
package fleet.plugins.intellij.workspace

import fleet.api.ProtocolPath
import fleet.common.topology.Fsdaemon

internal suspend fun deleteStdoutFile(fsdaemon: Fsdaemon, stdoutFile: ProtocolPath) {
  fsdaemon.host.fs.delete(stdoutFile, false).getOrNull()
}
