/*
 * Builds the command, working directory and environment used to launch an IntelliJ backend process
 * that connects back to a Fleet workspace. `prepare` folds the backend requirements into the extra
 * options, creates the builder and picks a launch path by flavour. `runFromSources` assembles a
 * `java` command from a source checkout, optionally wrapped in `docker run`. `runExecutable`
 * starts a distribution binary and passes its settings through files and environment entries. Both
 * paths return `BackendParameters`, whose trailing lambda configures the object it receives, and
 * both add the shutdown-socket arguments and a longer directory lock timeout only when the test
 * system property is true.
 */
package fleet.plugins.intellij.workspace

import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.api.isUnix
import fleet.api.isWindows
import fleet.api.toNio
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.preferences.FleetFromSourcesPaths
import fleet.preferences.fleetProperty
import fleet.preferences.isFleetDevMode
import fleet.util.UID
import fleet.util.logging.KLoggers
import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import kotlin.time.Duration.Companion.minutes

/**
 * Holds everything both launch paths need; `additionalOptions` here is already merged with the
 * backend requirements, while the host OS and shutdown socket are passed per call.
 */
data class BackendParametersBuilder(
  val intellijBackendFlavour: IntellijBackendFlavour,
  val userHomePath: ProtocolPath?,
  val ideaSystemPath: ProtocolPath,
  val ideaConfigPath: ProtocolPath,
  val ideaLogPath: ProtocolPath,
  val workspaceId: WorkspaceId,
  val workspaceHostId: HostId,
  val workspaceHost: String,
  val workspacePort: Int,
  val workspaceSecret: String,
  val debugPort: Int?,
  val processId: UID,
  val backendHostId: HostId,
  val additionalOptions: Map<String, String>,
  val xmxMb: Int,
) {
  companion object {
    private val logger = KLoggers.logger(BackendParametersBuilder::class)

    fun prepare(
      intellijBackendFlavour: IntellijBackendFlavour,
      userHomePath: ProtocolPath?,
      ideaSystemPath: ProtocolPath,
      ideaConfigPath: ProtocolPath,
      ideaLogPath: ProtocolPath,
      workspaceId: WorkspaceId,
      workspaceHostId: HostId,
      workspaceHost: String,
      workspacePort: Int,
      workspaceSecret: String,
      debugPort: Int?,
      processId: UID,
      backendHostId: HostId,
      backendHostOs: Os,
      backendRequirements: BackendRequirements,
      additionalOptions: Map<String, String>,
      xmxMb: Int,
      shutdownSocket: ProtocolPath?,
    ): BackendParameters {
      // Requirements are merged before the builder exists, so both launch paths see the same
      // option map.
      val updatedAdditionalOptions = getUpdatedAdditionalOptions(additionalOptions, backendRequirements)

      val builder = BackendParametersBuilder(intellijBackendFlavour,
                                             userHomePath,
                                             ideaSystemPath,
                                             ideaConfigPath,
                                             ideaLogPath,
                                             workspaceId,
                                             workspaceHostId,
                                             workspaceHost,
                                             workspacePort,
                                             workspaceSecret,
                                             debugPort,
                                             processId,
                                             backendHostId,
                                             updatedAdditionalOptions,
                                             xmxMb)
      // For `FromExecutable`, the flavour's own `executablePath` becomes the launched binary.
      return when (intellijBackendFlavour) {
        is IntellijBackendFlavour.FromSources -> builder.runFromSources(shutdownSocket)
        is IntellijBackendFlavour.FromExecutable -> builder.runExecutable(intellijBackendFlavour.executablePath, backendHostOs, shutdownSocket)
      }
    }
  }

  fun runFromSources(shutdownSocket: ProtocolPath?): BackendParameters {
    val ideaHome = FleetFromSourcesPaths.getIntellijProjectRoot()
    // Only the source path needs a user home, for the Maven repository and `.fleet` mounts; a null
    // value throws `IllegalArgumentException` here.
    val userHome = requireNotNull(userHomePath).toNio()
    // These locals shadow the `ProtocolPath` properties, so later code uses `this.ideaLogPath`
    // where a `ProtocolPath` is required.
    val ideaSystemPath = ideaSystemPath.toNio()
    val ideaConfigPath = ideaConfigPath.toNio()
    val ideaLogPath = ideaLogPath.toNio()
    val javaExe = if (Os.local().isWindows) "java.exe" else "java"
    // Inside the container, the JDK comes from a fixed path in the image instead of being located
    // locally.
    val jdkHome = if (docker) Paths.get("/usr/lib/jvm/java-17-amazon-corretto") else locateJDK(javaExe)

    val workDir = ProtocolPath.of("$ideaHome/bin", Os.local())
    val realWorkspaceHost =
      if (docker && (workspaceHost == "localhost" || workspaceHost == "127.0.0.1")) "host.docker.internal" else workspaceHost
    val realBackendHostId = if (docker) HostId(UID.random()) else backendHostId

    // The linked map keeps insertion order, so flags are emitted in this order. A null value
    // renders as a bare flag with no `=value`.
    val vmOptions = linkedMapOf<String, String?>("-XX:HeapDumpPath" to ideaLogPath.toString(),
                                "-Dfleet.workspace.host" to realWorkspaceHost,
                                "-Dfleet.workspace.port" to workspacePort.toString(),
                                "-Dfleet.workspace.secret" to workspaceSecret,
                                "-Dfleet.backend.process.id" to processId.toString(),
                                "-Dfleet.backend.host.id" to realBackendHostId.uid.id)
    // Each extra option becomes `-Dkey=value`. A key that matches an earlier entry, such as
    // `fleet.workspace.port`, replaces its value but keeps its original position.
    for ((key, value) in additionalOptions) {
      vmOptions["-D$key"] = value
    }

    // Clearing every `-Xmx` key first guarantees a single heap flag. For example, `xmxMb = 2048`
    // gives the bare key `-Xmx2048m` with a null value.
    vmOptions.keys.removeAll { it.startsWith("-Xmx") }
    vmOptions["-Xmx${xmxMb}m"] = null

    // With small heaps, for example 512, direct memory is capped at `850m`; at 1000 or above, no
    // cap is added.
    if (xmxMb < 1000) {
      vmOptions["-XX:MaxDirectMemorySize"] = "850m"
    }
    if (isFleetDevMode) {
      vmOptions["-Dfleet.dev.mode"] = "true"
    }
    // The debug agent is on unless the property is exactly "false". It suspends only for "y", and
    // a positive debugPort binds it to loopback; in a container to all of the container's
    // interfaces, so that the port published on the host's loopback reaches it.
    if (System.getProperty("fleet.backend.debug") != "false") {
      // Any other value, including an unset property, gives `suspend=n`.
      val suspend = if (System.getProperty("fleet.backend.debug.suspend") == "y") "y" else "n"
      // A null, zero or negative `debugPort` omits `address`, leaving the agent to pick its own.
      val address = if (debugPort != null && debugPort > 0) ",address=${if (docker) "*" else "127.0.0.1"}:$debugPort" else ""
      vmOptions["-agentlib:jdwp"] = "transport=dt_socket,server=y,suspend=$suspend$address"
    }
    if (docker) {
      vmOptions["-Didea.home.path"] = ideaHome.toString()
    }
    vmOptions["-Didea.log.path"] = ideaLogPath.toString()
    vmOptions["-Didea.config.path"] = ideaConfigPath.toString()
    vmOptions["-Didea.system.path"] = ideaSystemPath.toString()
    val args = ArrayList<String>()
    val executable = jdkHome.resolve("bin").resolve(javaExe).absolutePathString()
    val testShutdownSocketArgs = mutableListOf<String>()
    // `toBoolean` on null yields false, so only a case-insensitive `true` enables the test
    // settings.
    if (System.getProperty("FLEET.BACKEND.RUNNING.FROM.TEST").toBoolean()) {
      // Ten minutes is 600000 ms.
      vmOptions["-Dij.dir.lock.timeout"] = 10.minutes.inWholeMilliseconds.toString()
      if (shutdownSocket != null) {
        testShutdownSocketArgs.add("--shutdown-socket")
        testShutdownSocketArgs.add(shutdownSocket.joinToString())
      }
    }
    // Renders entries such as `-Dfleet.workspace.port=5000`, or `-Xmx2048m` for null values.
    args.addAll(vmOptions.map { "${it.key}${it.value?.let { v -> "=$v" } ?: ""}" })
    args.addAll(getAddOpensOptions())
    // The classpath is added only for a local launch; the container launch omits it.
    if (!docker) {
      args.add("-classpath")
      args.add(
        findToolsJar(jdkHome)
      )
    }
    // A missing property throws `IllegalArgumentException` with this message. The file is passed
    // as `@path`, from which the JVM reads further arguments.
    val argFile = requireNotNull(System.getProperty("fleet.dev.server.argfile")) {
      "Missing 'fleet.dev.server.argfile' system property"
    }.let { java.nio.file.Path.of(it) }
    logger.debug { "Use '${argFile.absolutePathString()}' as Fleet Backend argfile" }
    args.add("@" + argFile.absolutePathString())
    // The arguments after the main class are positional: starter name, host, port, secret, host
    // id, then any shutdown-socket pair.
    args.add("com.intellij.idea.Main")
    args.add("FleetStarter")
    args.add(realWorkspaceHost)
    args.add(workspacePort.toString())
    args.add(workspaceSecret)
    args.add(realBackendHostId.toString())
    args.addAll(testShutdownSocketArgs)

    if (docker) {
      // The `docker run` options come first and the image name last, so the java executable and
      // its arguments appended afterwards form the container's command. The debug port is
      // published only on the host's loopback.
      val dockerArgs =
        arrayOf("run") +
        mountVolume("${ideaHome}/.idea") +
        mountVolume("$ideaHome/out/kotlin-dist") +
        mountVolume("$ideaHome/fleet/build/fl/build/dev-run") +
        mountVolume("$ideaHome/lib") +
        mountVolume("${ideaHome}/community/.idea") +
        mountVolume("${ideaHome}/community/bin") +
        mountVolume("${ideaHome}/community/lib") +
        mountVolume("${ideaHome}/community/java/jdkAnnotations") +
        mountVolume("${ideaHome}/community/xml/relaxng/lib") +
        mountVolume("${ideaHome}/community/plugins/editorconfig/lib") +
        mountVolume("${ideaHome}/community/plugins/maven-server-api/lib") +
        mountVolume("${ideaHome}/community/plugins/maven/maven3-server-common/lib") +
        mountVolume("${ideaHome}/community/plugins/maven/maven36-server-impl/lib/maven3") +
        mountVolume(getLocalMavenRepoPath(userHome).toString(), getTargetMavenRepoPath(userHome).toString()) +
        mountVolume(argFile.absolutePathString()) +
        mountVolume("${ideaHome}/system/fleet.backend", "/system/fleet.backend") +
        mountVolume("$ideaHome/fleet/backend/build/fleet_backend.properties",
                    "/fleet/backend/build/fleet_backend.properties") +
        mountVolume(userHome.resolve(".fleet").toString(), "/root/.fleet") +
        (if (debugPort != null && debugPort > 0) arrayOf("-p", "127.0.0.1:${debugPort}:${debugPort}") else arrayOf()) +
        withRestartWithExitCode() +
        "amazoncorretto:17"
      // The container launch uses an empty lambda, so the received object is left unchanged.
      return BackendParameters(
        "docker", listOf(*dockerArgs) + executable + args,
        workDir,
        this.ideaLogPath,
        intellijBackendFlavour,
        workspaceHostId,
        backendHostId
      ) {

      }
    }


    // A local launch runs the resolved java executable directly with the same argument list.
    return BackendParameters(
      executable, args,
      workDir,
      this.ideaLogPath,
      intellijBackendFlavour,
      workspaceHostId,
      backendHostId
    ) {
      it.withRestartWithExitCode()
    }
  }

  fun runExecutable(binary: ProtocolPath, backendHostOs: Os, shutdownSocket: ProtocolPath?): BackendParameters {
    logger.debug { "Launching Backend from distribution [$binary]" }

    val args = mutableListOf<String>()
    // On Unix, `./name` is resolved against the working directory, which is set below to the
    // binary's parent; elsewhere the full path is used.
    val executable = if (backendHostOs.isUnix) "./" + binary.name else binary.joinToString()

    args.add("FleetStarter")
    args.add(workspaceHost)
    args.add(workspacePort.toString())
    args.add(workspaceSecret)
    // Unlike the source path, the process id is passed here as an extra positional argument rather
    // than as a system property.
    args.add(backendHostId.uid.toString())
    args.add(processId.toString())
    // A local copy, so the test-only timeout never changes the builder's own map.
    val additionalOptions = additionalOptions.toMutableMap()
    if (System.getProperty("FLEET.BACKEND.RUNNING.FROM.TEST").toBoolean()) {
      additionalOptions["ij.dir.lock.timeout"] = 10.minutes.inWholeMilliseconds.toString()
      if (shutdownSocket != null) {
        args.add("--shutdown-socket")
        args.add(shutdownSocket.joinToString())
      }
    }

    val backendPropertiesFile = writePropertiesFile(ideaSystemPath, ideaConfigPath, ideaLogPath, additionalOptions)
    // A failure while writing the vmoptions file is captured rather than thrown; a failure writing
    // the properties file still propagates.
    val backendVmoptionsFile = runCatching {
      writeVmoptionsFile(java.nio.file.Path.of(binary.joinToString()), xmxMb, debugPort)
    }

    logger.debug { "Writing IntelliJ Backend properties file: $backendPropertiesFile" }
    logger.debug { "Writing IntelliJ Backend vmoptions file: $backendVmoptionsFile" }
    // A binary path with no parent fails here with `IllegalStateException`.
    return BackendParameters(executable,
                             args, binary.parent()
                               ?: error("Parent directory of the binary does not exist (path to binary is $binary)"),
                             ideaLogPath, intellijBackendFlavour, workspaceHostId, backendHostId) {
      it["FLEET_BACKEND_PROPERTIES"] = backendPropertiesFile
      // `FLEET_BACKEND_VM_OPTIONS` is set only when the vmoptions file was written.
      backendVmoptionsFile.onSuccess { file -> it["FLEET_BACKEND_VM_OPTIONS"] = file }
      // `FLEET_BACKEND_JDK` is set only when the `fleet.backend.java` property has a value.
      fleetProperty("fleet.backend.java")?.let { customJavaPath -> it["FLEET_BACKEND_JDK"] = customJavaPath }

      // clear `_` in the backend environment
      it["_"] = ""
      it.withRestartWithExitCode()
    }
  }
}
