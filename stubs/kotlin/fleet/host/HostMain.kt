// Stand-in for the host editor's part: starts the backend on this machine through the plug-in's
// runBackendProcess, then prints what the host would read back.
// Arguments: <launcher path | sources> <heap MB> <heap setting MB | -> <internal: true | false> [plugin id[:version[@channel]] ...]
package fleet.host

import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.common.FleetCommonSettingsKeys
import fleet.common.topology.Fsdaemon
import fleet.plugins.intellij.workspace.BackendProcessXmxMb
import fleet.plugins.intellij.workspace.IdeaPaths
import fleet.plugins.intellij.workspace.IntellijBackendFlavour
import fleet.plugins.intellij.workspace.WorkspaceInfo
import fleet.plugins.intellij.workspace.ijArtifactsExpiry
import fleet.plugins.intellij.workspace.isRestartRequested
import fleet.plugins.intellij.workspace.runBackendProcess
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.backendPluginDescriptor.PluginId
import fleet.util.UID
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>): Unit = runBlocking {
  val os = Os.local()
  fun path(path: Any) = ProtocolPath.of(path.toString(), os)
  val flavour = if (args[0] == "sources") IntellijBackendFlavour.FromSources else IntellijBackendFlavour.FromExecutable(path(args[0]))
  val xmxMb = args[1].toInt()
  val isInternal = args[3].toBoolean()
  System.setProperty(FleetCommonSettingsKeys.internalMode, isInternal.toString())
  val plugins = args.drop(4).map { reference ->
    val version = reference.substringAfter(':', "").substringBefore('@').ifEmpty { null }
    BackendPluginReference.Marketplace(PluginId(reference.substringBefore(':')), version, reference.substringAfter('@', "").ifEmpty { null })
  }

  val hostId = HostId(UID.random())
  val root = Files.createTempDirectory("backend-run")
  val ideaPaths = IdeaPaths(path(Files.createDirectories(root.resolve("home"))), path(root.resolve("system")),
                            path(root.resolve("config")), path(root.resolve("log")))
  val status = runBackendProcess(
    WorkspaceInfo(WorkspaceId(UID.random()), hostId, "localhost", 5000, UID.random().id), Fsdaemon(hostId),
    BackendRequirements(plugins), UID.random(), flavour, ideaPaths,
    noDotIdea = false, isInternal = isInternal, k2 = true, fsdMode = false, sharedIndexes = false,
    configPath = root.resolve("config").toString(), thirdPartyBackendPluginsAccepted = false, concurrentHighlighting = false,
    maxContentLoad = 20480, ignoreDisabledPlugins = false, xmxMb = xmxMb, xmxMbFromSetting = args[2].toIntOrNull(),
  ) { println("backend is up") }

  println("exit status: ${status.exitCode}")
  println("heap recorded for the host: ${BackendProcessXmxMb[hostId]} MB")
  println("restart requested: ${isRestartRequested(hostId)}")
  println("artifacts expire after: ${ijArtifactsExpiry(hostId)}")
  println("files in the log folder: ${root.resolve("log").toFile().list()?.sorted()}")
  println("idea.log:")
  root.resolve("log/idea.log").toFile().takeIf { it.exists() }?.forEachLine { println("  $it") }
}
