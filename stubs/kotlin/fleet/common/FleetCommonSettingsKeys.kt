// Stand-in for the host editor's common settings keys.
package fleet.common

object FleetCommonSettingsKeys {
  val internalMode = "fleet.internal.mode"
}
