package com.taptap.payment.protocol.utils

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

// Resolves the LoginService registered with ServiceManager; fails if none is registered.
internal object LoginServiceLookup : () -> LoginService {
    /**
     * Looked up again on every invocation; nothing is cached.
     */
    override fun invoke() = ServiceManager.getService(LoginService::class.java) as LoginService
}
