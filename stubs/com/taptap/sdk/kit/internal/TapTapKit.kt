// Stand-in for the maker's core kit (not rebuilt): tells whether the R&D environment is in use.
package com.taptap.sdk.kit.internal

object TapTapKit {
    var rnd: Boolean = false

    fun isRND(): Boolean = rnd
}
