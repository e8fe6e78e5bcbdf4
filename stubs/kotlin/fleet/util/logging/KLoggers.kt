// Stand-in for the host editor's logger factory: a lazy debug call on java.util.logging's FINE level.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}

class KLogger(private val logger: Logger) {
  fun debug(message: () -> String) {
    if (logger.isLoggable(Level.FINE)) logger.fine(message())
  }
}
