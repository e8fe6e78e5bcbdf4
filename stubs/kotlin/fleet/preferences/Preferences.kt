// Stand-in for the host editor's preferences (fleet.preferences): every value is read from a
// system property when asked for, under the names the README lists.
package fleet.preferences

fun fleetProperty(name: String): String? = System.getProperty(name)

val isFleetDevMode: Boolean get() = fleetProperty("fleet.dev.mode").toBoolean()

fun isFleetTestMode(): Boolean = fleetProperty("fleet.test.mode").toBoolean()

object TracingConfigProperties {
  val otelHttpEndpoint: String? get() = fleetProperty("fleet.otel.http.endpoint")
  val otelTracesDir: String? get() = fleetProperty("fleet.otel.traces.dir")
}

/** Where the IDE's sources lie, for a launch from sources. */
object FleetFromSourcesPaths {
  fun getIntellijProjectRoot(): String =
    requireNotNull(fleetProperty("fleet.intellij.project.root")) { "Missing 'fleet.intellij.project.root' system property" }

  // Both forms are called; the JVM name keeps the getter apart from the function.
  @get:JvmName("intellijProjectRoot")
  val intellijProjectRoot: String get() = getIntellijProjectRoot()
}
