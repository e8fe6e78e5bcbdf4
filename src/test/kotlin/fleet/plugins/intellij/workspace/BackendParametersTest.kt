/*
 * Tests how the backend's command line, environment, vmoptions file and extra options are built.
 * It covers a launch through a distribution's launcher and a launch from sources. Every test
 * steers the builder through JVM system properties, which are read when the builder is called, and
 * all of them are cleared after each test. Each test also gets a fresh temporary home, under which
 * the system, config, log and user-home folders are named.
 */
package fleet.plugins.intellij.workspace

import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference.Marketplace
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.backendPluginDescriptor.PluginId
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

fun path(path: Path) = ProtocolPath.of(path.toString(), Os.local())

/**
 * These resolve against the JVM's working directory when the file is loaded, so the tests expect
 * to run from a folder that holds stubs/backend.
 */
val launcher: Path = Path.of("stubs/backend/dist/bin/idea.sh").toAbsolutePath()
val sourcesRoot: Path = Path.of("stubs/backend/sources").toAbsolutePath()
val argfile: Path = sourcesRoot.resolve("bin/backend.argfile")

/**
 * Every value except the flavour, folders, heap, debug port, workspace host and options is fixed.
 * That is why the assertions expect localhost, 5000, secret, backend and process. Passing userHome
 * = null sends no user home at all.
 */
fun prepareBackend(
  flavour: IntellijBackendFlavour, home: Path, xmxMb: Int = 2048, userHome: Path? = home.resolve("home"),
  debugPort: Int? = null, workspaceHost: String = "localhost", options: Map<String, String> = emptyMap(),
) = BackendParametersBuilder.prepare(
  flavour, userHome?.let(::path), path(home.resolve("system")), path(home.resolve("config")), path(home.resolve("log")),
  WorkspaceId(UID("workspace")), HostId(UID("workspace-host")), workspaceHost, 5000, "secret", debugPort,
  UID("process"), HostId(UID("backend")), Os.local(), BackendRequirements(emptyList()), options, xmxMb, null,
)

class BackendParametersTest {
  @TempDir
  lateinit var home: Path

  // System properties are process-wide, so a value left set would leak into the next test. This
  // list holds every property the tests below set.
  @AfterEach
  fun clearProperties() {
    listOf("fleet.backend.java", "FLEET.BACKEND.RUNNING.FROM.TEST", "fleet.backend.debug", "fleet.backend.debug.suspend",
           "fleet.intellij.project.root", "fleet.dev.server.argfile", "fleet.backend.jdk", "fleet.otel.http.endpoint",
           "fleet.otel.traces.dir").forEach(System::clearProperty)
  }

  // A launch from sources needs both of these: the project root and the argfile.
  private fun sourcesLaunch() {
    System.setProperty("fleet.intellij.project.root", sourcesRoot.toString())
    System.setProperty("fleet.dev.server.argfile", argfile.toString())
  }

  @Test
  fun `a distribution's launcher runs in its folder with the properties, vmoptions and restart code in its environment`() {
    System.setProperty("fleet.backend.java", "/opt/jdk")
    System.setProperty("FLEET.BACKEND.RUNNING.FROM.TEST", "true")
    val parameters = prepareBackend(IntellijBackendFlavour.FromExecutable(path(launcher)), home, 700, options = mapOf("a.b" to "1"))

    assertEquals("./idea.sh", parameters.executable)
    assertEquals(launcher.parent.toString(), parameters.workDir.joinToString())
    assertEquals(listOf("FleetStarter", "localhost", "5000", "secret", "backend", "process"), parameters.args)
    // fillEnvironment only adds entries to the map it is given, so applying it to an empty map
    // shows exactly what it sets.
    val env = mutableMapOf<String, String>().also(parameters.fillEnvironment)
    assertEquals(listOf("idea.system.path=$home/system", "idea.config.path=$home/config", "idea.log.path=$home/log", "a.b=1",
                        "ij.dir.lock.timeout=600000"),
                 Files.readAllLines(Path.of(env.getValue("FLEET_BACKEND_PROPERTIES"))))
    assertEquals(listOf("-Xms128m", "-XX:ReservedCodeCacheSize=240m", "-Dfile.encoding=UTF-8", "-Xmx700m", "-XX:MaxDirectMemorySize=850m"),
                 Files.readAllLines(Path.of(env.getValue("FLEET_BACKEND_VM_OPTIONS"))))
    assertEquals("/opt/jdk", env["FLEET_BACKEND_JDK"])
    assertEquals("", env["_"])
    // 99 is the code of IntellijExitReason.RestartRequested, so the backend can ask for a restart
    // by exiting with it.
    assertEquals("99", env["IDEA_RESTART_VIA_EXIT_CODE"])
  }

  @Test
  fun `a launch from sources runs the JDK's java with the options, this OS's add-opens, the argfile and the main class`() {
    sourcesLaunch()
    val parameters = prepareBackend(IntellijBackendFlavour.FromSources, home, debugPort = 5005)
    val args = parameters.args
    val jdk = Path.of(System.getProperty("java.home"))

    assertEquals(jdk.resolve("bin/java").toString(), parameters.executable)
    assertEquals("$sourcesRoot/bin", parameters.workDir.joinToString())
    assertEquals(listOf("-Xmx2048m"), args.filter { it.startsWith("-Xmx") })
    assertFalse(args.any { it.startsWith("-XX:MaxDirectMemorySize") })
    assertTrue("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:5005" in args)
    assertTrue("-Dfleet.backend.host.id=backend" in args)
    assertEquals(listOf("java.base/java.lang", "java.base/java.util", "java.desktop/sun.awt.X11").map { "--add-opens=$it=ALL-UNNAMED" },
                 args.filter { it.startsWith("--add-opens") })
    // Unlike the launcher's arguments, these end at the backend host id and do not include the
    // process id.
    assertEquals(listOf("-classpath", jdk.resolve("lib/tools.jar").toString(), "@$argfile", "com.intellij.idea.Main", "FleetStarter",
                        "localhost", "5000", "secret", "backend"), args.takeLast(9))
    assertEquals("99", mutableMapOf<String, String>().also(parameters.fillEnvironment)["IDEA_RESTART_VIA_EXIT_CODE"])
  }

  @Test
  fun `a launch from sources fails without a user home, without an argfile or with a JRE that has no JDK beside it`() {
    sourcesLaunch()
    assertThrows<IllegalArgumentException> { prepareBackend(IntellijBackendFlavour.FromSources, home, userHome = null) }
    System.clearProperty("fleet.dev.server.argfile")
    assertThrows<IllegalArgumentException> { prepareBackend(IntellijBackendFlavour.FromSources, home) }

    System.setProperty("fleet.backend.jdk", Files.createDirectories(home.resolve("jdk/jre")).toString())
    // A JRE folder with no bin/java in its parent is refused. Once jdk/bin/java exists, locateJDK
    // returns jdk, the JRE's parent.
    assertThrows<Exception> { locateJDK("java") }
    Files.createDirectories(home.resolve("jdk/bin")).resolve("java").toFile().createNewFile()
    assertEquals(home.resolve("jdk"), locateJDK("java"))
  }

  @Test
  fun `the vmoptions file has one -Xmx, the direct memory cap under 1000 MB and the debug agent when asked`() {
    assertEquals(listOf("-Xmx1000m"), Files.readAllLines(Path.of(writeVmoptionsFile(launcher, 1000, null))).filter { it.startsWith("-Xmx") || it.startsWith("-XX:Max") })
    System.setProperty("fleet.backend.debug", "true")
    System.setProperty("fleet.backend.debug.suspend", "y")
    assertEquals("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:5005",
                 Files.readAllLines(Path.of(writeVmoptionsFile(launcher, 1000, 5005))).last())
    System.setProperty("fleet.backend.debug.suspend", "yes")
    assertEquals("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n", Files.readAllLines(Path.of(writeVmoptionsFile(launcher, 1000, 0))).last())
  }

  @Test
  fun `plugin and telemetry options name the requested plugins and loads only them unless disabled plugins are ignored`() {
    val requirements = BackendRequirements(listOf(Marketplace(PluginId("a.b"), "1.0", "eap"), Marketplace(PluginId("c.d"), null, "eap"),
                                                  Marketplace(PluginId("e.f"), "2", null)))
    System.setProperty("fleet.otel.http.endpoint", "http://localhost:4318")
    System.setProperty("fleet.otel.traces.dir", home.resolve("traces").toString())
    assertEquals(mapOf("idea.diagnostic.opentelemetry.otlp" to "http://localhost:4318",
                       "idea.diagnostic.opentelemetry.file" to "$home/traces/fleet_backend.json",
                       "fleet.backend.plugins" to "a.b:1.0@eap,c.d,e.f:2", "idea.load.plugins.id" to "a.b,c.d,e.f"),
                 getUpdatedAdditionalOptions(emptyMap(), requirements))
    assertTrue(Files.isDirectory(home.resolve("traces")))

    val ignoring = getUpdatedAdditionalOptions(mapOf("idea.ignore.disabled.plugins" to "true"), requirements)
    assertFalse("idea.load.plugins.id" in ignoring)
    assertFalse("fleet.backend.plugins" in getUpdatedAdditionalOptions(emptyMap(), BackendRequirements(emptyList())))
  }
}
