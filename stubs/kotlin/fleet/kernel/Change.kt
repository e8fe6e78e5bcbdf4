// Stand-in for the host editor's kernel: changes run one at a time, each in a scope of its own.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val changes = Mutex()

suspend fun <T> change(block: ChangeScope.() -> T): T = changes.withLock { ChangeScope().block() }
