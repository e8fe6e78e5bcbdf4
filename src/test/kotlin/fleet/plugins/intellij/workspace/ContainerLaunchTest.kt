/*
 * Checks that, with the container switch on, a launch from sources becomes a docker run. The
 * argfile, Maven repository and .fleet folder are mounted, and the debug port is published. The
 * restart code is passed with -e, and the image and its java precede the usual arguments.
 */
package fleet.plugins.intellij.workspace

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// The container switch is read once per JVM: this class runs in one of its own (see pom.xml).
class ContainerLaunchTest {
  /**
   * Set in the constructor so they are in place before prepareBackend runs. They are never
   * cleared, since this JVM runs nothing else.
   */
  init {
    System.setProperty("fleet.docker.backend", "true")
    System.setProperty("fleet.intellij.project.root", sourcesRoot.toString())
    System.setProperty("fleet.dev.server.argfile", argfile.toString())
  }

  @TempDir
  lateinit var home: Path

  @Test
  fun `a launch in a container runs docker with the mounts, ports, restart code and image before the java command`() {
    val parameters = prepareBackend(IntellijBackendFlavour.FromSources, home, debugPort = 5005, workspaceHost = "127.0.0.1")
    val args = parameters.args
    val pairs = args.zipWithNext()

    assertEquals("docker", parameters.executable)
    assertEquals("run", args.first())
    assertTrue(("-v" to "$argfile:$argfile") in pairs)
    assertTrue(("-v" to "$home/home/.m2/repository:/root/.m2/repository") in pairs)
    assertTrue(("-v" to "$home/home/.fleet:/root/.fleet") in pairs)
    assertTrue(("-p" to "127.0.0.1:5005:5005") in pairs)
    assertTrue("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=*:5005" in args)
    assertTrue(("-e" to "IDEA_RESTART_VIA_EXIT_CODE=99") in pairs)
    assertTrue(("amazoncorretto:17" to "/usr/lib/jvm/java-17-amazon-corretto/bin/java") in pairs)
    assertTrue("-Dfleet.workspace.host=host.docker.internal" in args)
    assertEquals(listOf("@$argfile", "com.intellij.idea.Main", "FleetStarter", "host.docker.internal"), args.takeLast(7).take(4))
    // The environment stays empty because everything reaches the container through docker's own
    // arguments.
    assertEquals(emptyMap<String, String>(), mutableMapOf<String, String>().also(parameters.fillEnvironment))
  }
}
