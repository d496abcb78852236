package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A created or queried transaction, with what its provider needs to pay it. */
@Serializable
internal class TradeResponseBean(
    val transaction: TapTapTransaction? = null,
    val providerParams: JsonElement? = null,
)
