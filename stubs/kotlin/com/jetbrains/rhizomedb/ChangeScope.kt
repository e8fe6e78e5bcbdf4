// Stand-in for the host editor's database change scope: a write names the scope's agent, so it
// can only be made inside a change.
package com.jetbrains.rhizomedb

class ChangeScope internal constructor() {
  val agent: ChangeScope get() = this
}
