package fleet.plugins.intellij.protocol

sealed class IntellijExitReason(val exitCode: Int) {
  // The backend exits with this code to ask its host for a restart.
  object RestartRequested : IntellijExitReason(99)
}
