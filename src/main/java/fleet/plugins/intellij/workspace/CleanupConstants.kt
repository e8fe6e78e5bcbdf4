/*
 * Names the namespaces for backend directories and archives, and picks how long backend artifacts
 * last on a host.
 */
package fleet.plugins.intellij.workspace

import fleet.api.HostId
import fleet.common.FleetCommonSettingsKeys
import fleet.common.settings.queryHostSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

internal const val FLIJ_DIRS_NAMESPACE = "intellij-fleet-backend"
internal const val FLIJ_ARCHIVES_NAMESPACE = "intellij-fleet-backend-archives"
/**
 * The host's internal-mode setting is queried on each call, so internal hosts get one day and all
 * others three.
 */
internal fun ijArtifactsExpiry(hostId: HostId): Duration = if (hostId.queryHostSettings(FleetCommonSettingsKeys.internalMode)) {
  1.days
}
else {
  3.days
}
