package com.taptap.payment.core.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** The scope PaymentManager's background fetches run on; one failure does not cancel the others. */
internal val paymentScope = CoroutineScope(SupervisorJob())
