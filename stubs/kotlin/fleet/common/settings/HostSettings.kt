// Stand-in for the host editor's per-host settings: a key is read from the system property of
// the same name, false when unset.
package fleet.common.settings

import fleet.api.HostId

fun HostId.queryHostSettings(key: String): Boolean = System.getProperty(key).toBoolean()
