/*
 * Runs the backend launcher for real through runBackendProcess and checks what it leaves behind.
 * That includes the heap recorded for the host, whether a restart is requested, the stdout file
 * and the log written by the launched program. The recorded heap and restart flag are kept per
 * host id. Each test instance draws a random hostId, so entries from one test are not seen by
 * another. Artifact expiry is checked against the internal-mode property, which is restored
 * afterwards.
 */
package fleet.plugins.intellij.workspace

import fleet.api.ExitStatus
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.FleetCommonSettingsKeys
import fleet.common.topology.Fsdaemon
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunBackendProcessTest {
  @TempDir
  lateinit var home: Path

  private val hostId = HostId(UID.random())
  private val processId = UID.random()

  /**
   * The heap passed is 512 MB, and xmxMbFromSetting is the heap the settings ask for, which may be
   * null. The arguments are positional and must follow runBackendProcess's parameter order.
   */
  private fun run(isInternal: Boolean, xmxMbFromSetting: Int?, onStarted: suspend () -> Unit = {}) = runBlocking {
    runBackendProcess(
      WorkspaceInfo(WorkspaceId(UID.random()), hostId, "localhost", 5000, "secret"), Fsdaemon(hostId), BackendRequirements(emptyList()),
      processId, IntellijBackendFlavour.FromExecutable(path(launcher)),
      IdeaPaths(path(home), path(home.resolve("system")), path(home.resolve("config")), path(home.resolve("log"))),
      false, isInternal, true, false, false, "config", false, false, 20480, false, 512, xmxMbFromSetting, onStarted,
    )
  }

  @Test
  fun `the backend runs, its heap is recorded, the host is told once it is up and its stdout file is removed`() {
    var upCalls = 0
    assertEquals(ExitStatus(0), run(isInternal = false, xmxMbFromSetting = 1024) { upCalls++ })

    assertEquals(1, upCalls)
    assertEquals(512, BackendProcessXmxMb[hostId])
    assertTrue(isRestartRequested(hostId))
    assertTrue(Files.readString(home.resolve("log/idea.log")).startsWith("args: FleetStarter localhost 5000 secret"))
    assertFalse(Files.exists(home.resolve("log/backend-$processId.stdout")))
  }

  @Test
  fun `when debugging, the debug line is waited for, and internal mode keeps the stdout file`() {
    System.setProperty("fleet.backend.debug", "true")
    try {
      assertEquals(ExitStatus(0), run(isInternal = true, xmxMbFromSetting = null))
    } finally {
      System.clearProperty("fleet.backend.debug")
    }
    assertTrue(Files.readString(home.resolve("log/backend-$processId.stdout")).contains("Listening for transport dt_socket at address: "))
    assertFalse(isRestartRequested(hostId))
  }

  @Test
  fun `a restart is requested only for a heap smaller than the one asked for`() = runBlocking {
    val smaller = HostId(UID.random())
    checkXmxRequirement(2048, Fsdaemon(smaller), 2049)
    checkXmxRequirement(2048, Fsdaemon(hostId), 2048)
    assertTrue(isRestartRequested(smaller))
    assertFalse(isRestartRequested(hostId))
  }

  @Test
  fun `artifacts expire after one day in internal mode and three otherwise`() {
    assertEquals(3.days, ijArtifactsExpiry(hostId))
    System.setProperty(FleetCommonSettingsKeys.internalMode, "true")
    // Cleared in finally so the internal-mode property cannot leak into other tests, even if the
    // assertion fails.
    try {
      assertEquals(1.days, ijArtifactsExpiry(hostId))
    } finally {
      System.clearProperty(FleetCommonSettingsKeys.internalMode)
    }
  }
}
