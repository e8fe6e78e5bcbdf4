package fleet.plugins.intellij.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.ExitStatus
import fleet.common.topology.Fsdaemon
import fleet.kernel.change
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.preferences.isFleetTestMode
import fleet.util.UID

/**
 * Records the heap size in megabytes against this host's id, one value per host.
 */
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
  cc: suspend () -> Unit,
): ExitStatus {

  // The heap size is written before the backend starts, so it is recorded even if startup fails.
  change {
    xmxChange(fsdaemon, xmxMb)
  }

  // Test mode turns on coroutine dumps even when isInternal is false. The shared index download
  // and its auto consent both follow sharedIndexes, and both K2 flags follow k2, so each pair
  // always agrees.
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

  // xmxMb goes to both the launch and the watcher, so both see the same heap size.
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
    watchBackendProcess(scope, process, stdoutFile, xmxMb, xmxMbFromSetting, fsdaemon, isInternal, cc, processId)
  }
}
