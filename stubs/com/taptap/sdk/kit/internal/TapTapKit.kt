// Stand-in for the maker's core kit (not rebuilt): this build talks to the release environment, not R&D.
package com.taptap.sdk.kit.internal

object TapTapKit {
    fun isRND(): Boolean = false
}
