package com.taptap.payment.protocol.config

import com.taptap.sdk.kit.internal.TapTapKit

object TapPaymentConfig {

  private object BaseApiUrlPath {
    const val RND = "tapsdk.api.xdrnd.com"
    const val RELEASE = "tapsdk.tapapis.com"
  }

  private object BaseWebUrlPath {
    const val RND = "https://pay.xdrnd.com"
    const val RELEASE = "https://pay.tap.io"
  }

  var enableLog: Boolean = false

  /**
   * Replaces "https://" + apiUrl as the base of every payment API call when set, e.g. a server on
   * this machine.
   */
  var apiBaseUrl: String? = null

  /**
   * Evaluated on every read, following TapTapKit.isRND(); holds a bare host, unlike webUrl, which
   * includes the scheme.
   */
  val apiUrl: String
    get() = if(TapTapKit.isRND()) BaseApiUrlPath.RND else  BaseApiUrlPath.RELEASE

  val webUrl: String
    get() = if (TapTapKit.isRND()) BaseWebUrlPath.RND else BaseWebUrlPath.RELEASE
}
