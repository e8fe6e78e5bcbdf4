/*
 * Launches a local backend process for a workspace and waits for it to exit. runBackendProcess
 * records the heap size per host in BackendProcessXmxMb, builds system properties from its flags
 * and hands them to startBackend. startBackend prepares the command line through
 * BackendParametersBuilder, sends the output to a per-process file under the log path and starts
 * the process. It then runs the supplied watch lambda in a coroutine scope. runBackendProcess
 * passes watchBackendProcess, which may wait for the debug port, checks the heap requirement,
 * signals the start, waits for exit and removes the output file outside internal mode.
 */
package fleet.plugins.intellij.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.ExitStatus
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.api.toNio
import fleet.common.topology.Fsdaemon
import fleet.kernel.change
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.preferences.isFleetTestMode
import fleet.util.UID
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** The workspace that the backend connects to. */
data class WorkspaceInfo(val workspaceId: WorkspaceId, val hostId: HostId, val host: String, val port: Int, val secret: String)

/**
 * userHome may be null; logPath also receives the backend's stdout file.
 */
data class IdeaPaths(val userHome: ProtocolPath?, val systemPath: ProtocolPath, val configPath: ProtocolPath, val logPath: ProtocolPath)

/** The heap size that each host's backend was started with. */
internal object BackendProcessXmxMb {
  /**
   * Keyed by host, so a later start on the same host replaces the earlier value.
   */
  private val byHost = ConcurrentHashMap<HostId, Int>()

  fun set(agent: ChangeScope, hostId: HostId, xmxMb: Int) {
    byHost[hostId] = xmxMb
  }

  operator fun get(hostId: HostId): Int? = byHost[hostId]
}

private fun ChangeScope.xmxChange(fsdaemon: Fsdaemon, xmxMb: Int) {
  BackendProcessXmxMb.set(agent, fsdaemon.host.hostId, xmxMb)
}

internal suspend fun runBackendProcess(
  workspaceInfo: WorkspaceInfo,
  fsdaemon: Fsdaemon,
  backendRequirements: BackendRequirements,
  processId: UID,
  backendFlavour: IntellijBackendFlavour,
  ideaPaths: IdeaPaths,
  noDotIdea: Boolean,
  isInternal: Boolean,
  k2: Boolean,
  fsdMode: Boolean,
  sharedIndexes: Boolean,
  configPath: String,
  thirdPartyBackendPluginsAccepted: Boolean,
  concurrentHighlighting: Boolean,
  maxContentLoad: Int,
  ignoreDisabledPlugins: Boolean,
  xmxMb: Int,
  xmxMbFromSetting: Int?,
  onStarted: suspend () -> Unit,
): ExitStatus {

  // The heap size is recorded before the process starts, so BackendProcessXmxMb already holds it
  // while the backend runs.
  change {
    xmxChange(fsdaemon, xmxMb)
  }

  // Boolean flags become "true" or "false" strings; sharedIndexes drives both shared-index
  // properties and k2 drives both Kotlin properties.
  val systemProperties = mapOf(
    "idea.enable.coroutine.dump" to (isInternal || isFleetTestMode()).toString(),
    "fleet.config.path" to configPath,
    "fleet.backend.internal.mode" to isInternal.toString(),
    "fleet.backend.use.test.log.configuration" to isFleetTestMode().toString(),
    "fleet.backend.use.fsd" to fsdMode.toString(),
    "fleet.backend.use.external.dot.idea" to noDotIdea.toString(),
    "fleet.backend.third-party.plugins.accept" to thirdPartyBackendPluginsAccepted.toString(),
    "fleet.backend.daemon.highlighting.concurrent" to concurrentHighlighting.toString(),
    "shared.indexes.download" to sharedIndexes.toString(),
    "shared.indexes.download.auto.consent" to sharedIndexes.toString(),
    "idea.kotlin.plugin.use.k2" to k2.toString(),
    "kotlin.k2.kmp.wasm.enabled" to k2.toString(),
    "idea.max.content.load.filesize" to maxContentLoad.toString(),
    "idea.ignore.disabled.plugins" to ignoreDisabledPlugins.toString(),

    "enable.disabled.dependent.plugins" to "all",
    "low.memory.watcher.notification.threshold" to "0.85f",

    "idea.headless.enable.statistics" to "true",
    "idea.local.statistics.without.report" to "true",
  )

  return startBackend(
    fsdaemon,
    ideaPaths,
    backendFlavour,
    backendRequirements,
    workspaceInfo,
    processId,
    systemProperties,
    xmxMb,
    null,
  ) { scope, process, stdoutFile ->
    watchBackendProcess(scope, process, stdoutFile, xmxMb, xmxMbFromSetting, fsdaemon, isInternal, onStarted, processId)
  }
}

/**
 * Starts the backend on this machine with its output going to a file, and returns what [watch]
 * returns. A null [debugPort] lets the debug agent pick a port.
 */
internal suspend fun startBackend(
  fsdaemon: Fsdaemon,
  ideaPaths: IdeaPaths,
  backendFlavour: IntellijBackendFlavour,
  backendRequirements: BackendRequirements,
  workspaceInfo: WorkspaceInfo,
  processId: UID,
  systemProperties: Map<String, String>,
  xmxMb: Int,
  debugPort: Int?,
  watch: suspend (CoroutineScope, Process, ProtocolPath) -> ExitStatus,
): ExitStatus {
  val parameters = BackendParametersBuilder.prepare(
    backendFlavour, ideaPaths.userHome, ideaPaths.systemPath, ideaPaths.configPath, ideaPaths.logPath,
    workspaceInfo.workspaceId, workspaceInfo.hostId, workspaceInfo.host, workspaceInfo.port, workspaceInfo.secret,
    debugPort, processId, fsdaemon.host.hostId, Os.local(), backendRequirements, systemProperties, xmxMb, null,
  )
  // createDirectories also succeeds when the directory already exists, so repeated starts reuse
  // it.
  val logDir = Files.createDirectories(ideaPaths.logPath.toNio())
  // The processId in the name gives each start its own file.
  val stdoutFile = logDir.resolve("backend-$processId.stdout")
  // stderr is merged into stdout, so both streams land in the one file that pollForDebugLine
  // reads.
  val processBuilder = ProcessBuilder(listOf(parameters.executable) + parameters.args)
    .directory(parameters.workDir.toNio().toFile())
    .redirectErrorStream(true)
    .redirectOutput(stdoutFile.toFile())
  parameters.fillEnvironment(processBuilder.environment())
  val process = processBuilder.start()
  // coroutineScope keeps startBackend from returning until every coroutine that watch launches in
  // the scope has finished.
  return coroutineScope { watch(this, process, ProtocolPath.of(stdoutFile.toString(), Os.local())) }
}

internal suspend fun watchBackendProcess(
  scope: CoroutineScope,
  process: Process,
  stdoutFile: ProtocolPath,
  xmxMb: Int,
  xmxMbFromSetting: Int?,
  fsdaemon: Fsdaemon,
  isInternal: Boolean,
  onStarted: suspend () -> Unit,
  processId: UID,
): ExitStatus {
  // toBoolean gives false for a missing property, so the debug wait runs only when the property is
  // "true", in any case.
  if (System.getProperty("fleet.backend.debug").toBoolean()) {
    waitForDebugPort(fsdaemon, stdoutFile)
  }
  // The heap check runs only when a setting value is given.
  xmxMbFromSetting?.let { checkXmxRequirement(xmxMb, fsdaemon, it) }
  onStarted()
  // runInterruptible runs the blocking waitFor on the IO dispatcher and interrupts it if the
  // coroutine is cancelled.
  val exitCode = runInterruptible(Dispatchers.IO) { process.waitFor() }
  // Internal mode keeps the backend's output for a look after it exits.
  if (!isInternal) {
    deleteStdoutFile(fsdaemon, stdoutFile)
  }
  return ExitStatus(exitCode)
}
