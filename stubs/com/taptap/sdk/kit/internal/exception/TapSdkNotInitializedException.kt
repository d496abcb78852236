// Stand-in for the maker's core kit (not rebuilt): thrown or reported when an SDK part was not started.
package com.taptap.sdk.kit.internal.exception

class TapSdkNotInitializedException(message: String) : IllegalStateException(message)
