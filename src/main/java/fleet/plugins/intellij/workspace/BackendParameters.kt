package fleet.plugins.intellij.workspace

import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.isLinux
import fleet.api.isMacos
import fleet.api.isWindows
import fleet.plugins.intellij.protocol.IntellijExitReason
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.preferences.FleetFromSourcesPaths
import fleet.preferences.TracingConfigProperties
import fleet.preferences.fleetProperty
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.files.SystemFileSystem

/**
 * What it takes to start a backend: [fillEnvironment] puts the backend's variables into the
 * environment of the process that runs [executable] with [args] in [workDir].
 */
class BackendParameters(
  val executable: String,
  val args: List<String>,
  val workDir: ProtocolPath,
  val ideaLogPath: ProtocolPath,
  val flavour: IntellijBackendFlavour,
  val workspaceHostId: HostId,
  val backendHostId: HostId,
  val fillEnvironment: (MutableMap<String, String>) -> Unit,
)

sealed class IntellijBackendFlavour {
  object FromSources : IntellijBackendFlavour()
  data class FromExecutable(val executablePath: ProtocolPath) : IntellijBackendFlavour()
}

fun writePropertiesFile(
  ideaSystemPath: ProtocolPath,
  ideaConfigPath: ProtocolPath,
  ideaLogPath: ProtocolPath,
  additionalOptions: Map<String, String>,
): String {
  // Later map entries win, so a key in additionalOptions overrides the three idea paths.
  val props = mapOf(
    "idea.system.path" to ideaSystemPath.joinToString(),
    "idea.config.path" to ideaConfigPath.joinToString(),
    "idea.log.path" to ideaLogPath.joinToString(),
  ) + additionalOptions
  val tempFile = Files.createTempFile("backend_properties", "")
  // One key=value pair per line, written as given with no escaping.
  tempFile.writeText(props.entries.joinToString("\n") { "${it.key}=${it.value}" })
  // The file lives until this JVM exits, so the returned path stays readable while the backend
  // starts.
  tempFile.toFile().deleteOnExit()
  return tempFile.absolutePathString()
}

/**
 * Reads the *.vmoptions file of the IDE launcher and returns the path of another file that
 * contains contents of the former with additional settings for the IDE.
 *
 * @param binary path to the IDE launcher file
 * @param xmxMb maximum heap size for the IDE, in megabytes
 * @return the path of the file that contains the modified vmoptions contents
 */
fun writeVmoptionsFile(binary: Path, xmxMb: Int, debugPort: Int?): String {
  // The launcher is expected in <dist>/bin, so the grandparent is the distribution root.
  val distDir = binary.parent.parent
  val vmoptionsFile = distDir.resolve("bin").resolve(calcVmOptionsFileName(binary.name))
  val vmOptions = Files.readAllLines(vmoptionsFile).toMutableList()
  // Any -Xmx from the bundled file is dropped so that only xmxMb applies.
  vmOptions.removeIf { it.startsWith("-Xmx") }

  vmOptions.add("-Xmx${xmxMb}m")

  // Heaps under 1000 MB also get direct memory capped at 850 MB.
  if (xmxMb < 1000) {
    vmOptions.add("-XX:MaxDirectMemorySize=850m")
  }

  if (System.getProperty("fleet.backend.debug").toBoolean()) {
    // Only the exact value "y" suspends the JVM until a debugger attaches.
    val suspend = if (System.getProperty("fleet.backend.debug.suspend") == "y") "y" else "n"
    // An address on loopback is added only for a positive port; otherwise no address is passed.
    val address = if (debugPort != null && debugPort > 0) ",address=127.0.0.1:$debugPort" else ""

    vmOptions.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=$suspend$address")
  }

  val tempFile = Files.createTempFile("backend_vmoptions", "")
  Files.write(tempFile, vmOptions)
  tempFile.toFile().deleteOnExit()
  return tempFile.absolutePathString()
}

/**
 * For example, "idea.sh" on Linux gives "idea64.vmoptions", "idea64.exe" on Windows gives
 * "idea64.exe.vmoptions", and "idea" on macOS gives "idea.vmoptions".
 */
private fun calcVmOptionsFileName(launcherName: String): String {
  val plainName = launcherName.substringBefore(".")
  var fileName = plainName.substringBeforeLast("64")
  if (!Os.local().isMacos()) {
    fileName += "64"
  }
  if (Os.local().isWindows()) {
    fileName += ".exe"
  }
  fileName += ".vmoptions"
  return fileName
}

fun getUpdatedAdditionalOptions(additionalOptions: Map<String, String>, backendRequirements: BackendRequirements): Map<String, String> {
  // Later maps win, so telemetry and plugin keys override the same keys in additionalOptions.
  return additionalOptions + deriveBackendTelemetryOptions() + backendPluginsOption(additionalOptions, backendRequirements)
}

private fun deriveBackendTelemetryOptions(): Map<String, String> {
  return buildMap {
    TracingConfigProperties.otelHttpEndpoint?.let {
      put("idea.diagnostic.opentelemetry.otlp", it)
    }
    TracingConfigProperties.otelTracesDir?.let {
      // Creates the traces directory as a side effect.
      Files.createDirectories(Path.of(it))
      val path = Path.of(it).resolve("fleet_backend.json")
      put("idea.diagnostic.opentelemetry.file", path.absolutePathString())
    }
  }
}

private fun backendPluginsOption(additionalOptions: Map<String, String>, backendRequirements: BackendRequirements): Map<String, String> {
  return buildMap {
    // With no references, no plugin keys are added.
    if (backendRequirements.pluginReferences.isEmpty())
      return@buildMap
    // Only Marketplace references are listed, for example "a.b:1.0@eap,c.d".
    val plugins = backendRequirements.pluginReferences
      .filterIsInstance<BackendPluginReference.Marketplace>()
      .joinToString(",") { it.toStringId() }
    put("fleet.backend.plugins", plugins)
    // Unless disabled plugins are ignored, restrict the plugins loaded on startup to the requested ones.
    val ignoreDisabledPlugins = additionalOptions["idea.ignore.disabled.plugins"].toBoolean()
    if (!ignoreDisabledPlugins) {
      val pluginsToLoadOnStartup = backendRequirements.pluginReferences
        .filterIsInstance<BackendPluginReference.Marketplace>()
        .joinToString(",") { it.id.id }
      put("idea.load.plugins.id", pluginsToLoadOnStartup)
    }
  }
}

/**
 * For example "a.b", "a.b:1.0" or "a.b:1.0@eap". The channel is ignored when the version is empty.
 */
fun BackendPluginReference.Marketplace.toStringId(): String {
  val id = this.id.id
  return when {
    this.version.isNullOrEmpty() -> id
    this.channel.isNullOrEmpty() -> "$id:${this.version}"
    else -> "$id:${this.version}@${this.channel}"
  }
}

fun MutableMap<String, String>.withRestartWithExitCode() {
  put("IDEA_RESTART_VIA_EXIT_CODE", IntellijExitReason.RestartRequested.exitCode.toString())
}

fun withRestartWithExitCode(): Array<String> {
  return arrayOf("-e", "IDEA_RESTART_VIA_EXIT_CODE=${IntellijExitReason.RestartRequested.exitCode}")
}

fun mountVolume(path: String): Array<String> {
  return mountVolume(path, path)
}

fun mountVolume(path: String, targetPath: String): Array<String> {
  return arrayOf("-v", "$path:$targetPath")
}

fun getLocalMavenRepoPath(userHome: Path): Path = userHome.resolve(".m2").resolve("repository")

// The container's home is /root, whatever the user's home is here.
fun getTargetMavenRepoPath(userHome: Path): Path = Paths.get("/root/.m2/repository")

fun locateJDK(
    javaExe: String,
): Path {
  // The fleet.backend.jdk property takes precedence over the running JVM's home.
  var javaHome = Paths.get(fleetProperty("fleet.backend.jdk") ?: System.getProperty("java.home"))
  // A home ending in "jre" is replaced by its parent only if the parent has bin/<javaExe>.
  if (javaHome.fileName.toString().equals("jre", ignoreCase = true)) {
    val jdkHome = javaHome.parent
    if (jdkHome.resolve("bin").resolve(javaExe).toFile().exists()) {
      javaHome = jdkHome
    } else {
      throw Exception("JDK needed, but JRE was found at $javaHome")
    }
  }
  return javaHome
}

/**
 * Only the exact string "true" enables this.
 */
internal val docker = System.getProperty("fleet.docker.backend") == "true"

/**
 * The path is returned without checking that the file exists.
 */
fun findToolsJar(jdkHome: Path): String = jdkHome.resolve("lib").resolve("tools.jar").absolutePathString()

/**
 * Reads list of all the necessary `--add-opens` options from a list of packages listed in
 * community/platform/platform-impl/resources/META-INF/OpenedPackages.txt of the IntelliJ project sources.
 * Lines mentioning modules that are not available on the current OS are skipped.
 *
 * @return list of `--add-opens` options
 */
fun getAddOpensOptions(): List<String> {
  val exclusions = getModulesExclusions()
  val packagesFile = kotlinx.io.files.Path(FleetFromSourcesPaths.intellijProjectRoot, "community/platform/platform-impl/resources/META-INF/OpenedPackages.txt")
  return SystemFileSystem.source(packagesFile).buffered().use { it.readString() }.lines()
    .filter { line -> exclusions.none { exclusion -> line.contains(exclusion) } }
}

private fun getModulesExclusions() =
  buildList {
    if (!Os.local().isWindows()) add("/sun.awt.windows")
    if (!Os.local().isMacos()) {
      add("/sun.lwawt")
      add("/com.apple")
    }
    if (!Os.local().isLinux()) {
      add("/sun.awt.X11")
      add("/com.sun.java.swing.plaf.gtk")
    }
  }
