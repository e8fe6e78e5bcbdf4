// Stand-in for the host editor's file-system daemon: one host, this machine, and its files.
package fleet.common.topology

import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.toNio
import java.nio.file.Files

class Fsdaemon(hostId: HostId) {
  val host = Host(hostId)

  class Host(val hostId: HostId) {
    val fs = Fs()
  }

  class Fs {
    fun delete(path: ProtocolPath, recursive: Boolean): Result<Unit> = runCatching {
      if (recursive) path.toNio().toFile().deleteRecursively() else Files.delete(path.toNio())
    }

    fun read(path: ProtocolPath): Result<ByteArray> = runCatching { Files.readAllBytes(path.toNio()) }
  }
}
