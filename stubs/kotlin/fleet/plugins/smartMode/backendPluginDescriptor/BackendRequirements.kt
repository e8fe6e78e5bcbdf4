// Stand-in for the host editor's description of the plugins a backend needs.
package fleet.plugins.smartMode.backendPluginDescriptor

data class BackendRequirements(val pluginReferences: List<BackendPluginReference>)

sealed interface BackendPluginReference {
  data class Marketplace(val id: PluginId, val version: String?, val channel: String?) : BackendPluginReference
}

data class PluginId(val id: String)
