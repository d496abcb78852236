// Stand-in for the maker's core SDK region setting (not rebuilt).
package com.taptap.sdk.initializer.api.model

enum class RegionType {
    GLOBAL,
    CN
}
