// Stand-in for the host editor's API types (fleet.api): operating systems, paths on a host, ids
// and exit statuses, with only the members the plug-in calls, working on this machine.
package fleet.api

import fleet.util.UID
import java.nio.file.Path

enum class Os {
  Windows, Macos, Linux, Other;

  companion object {
    fun local(): Os {
      val name = System.getProperty("os.name").lowercase()
      return when {
        name.startsWith("windows") -> Windows
        name.startsWith("mac") -> Macos
        name.startsWith("linux") -> Linux
        else -> Other
      }
    }
  }
}

fun Os.isWindows(): Boolean = this == Os.Windows

// Both the property and the function are called; the JVM names keep them apart.
@get:JvmName("isWindowsProperty")
val Os.isWindows: Boolean get() = isWindows()

fun Os.isMacos(): Boolean = this == Os.Macos

fun Os.isLinux(): Boolean = this == Os.Linux

val Os.isUnix: Boolean get() = !isWindows()

/** A path on a host whose OS may differ from this machine's; kept as the text it was given. */
class ProtocolPath private constructor(private val path: String, private val os: Os) {
  private val separator get() = if (os.isWindows) '\\' else '/'

  val name: String get() = path.substringAfterLast(separator)

  fun parent(): ProtocolPath? = path.substringBeforeLast(separator, "").takeIf { it.isNotEmpty() }?.let { ProtocolPath(it, os) }

  fun joinToString(): String = path

  override fun toString(): String = path

  companion object {
    fun of(path: String, os: Os): ProtocolPath = ProtocolPath(path, os)
  }
}

fun ProtocolPath.toNio(): Path = Path.of(joinToString())

data class HostId(val uid: UID) {
  override fun toString(): String = uid.toString()
}

data class WorkspaceId(val uid: UID)

data class ExitStatus(val exitCode: Int)
