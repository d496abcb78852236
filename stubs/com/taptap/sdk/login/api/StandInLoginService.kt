// Stand-in sign-in service (registered in META-INF/services): no account system; the host signs a
// player in with a token of its choice.
package com.taptap.sdk.login.api

object StandInLoginService : LoginService {
    @Volatile
    private var token: String? = null

    fun signIn(token: String) {
        this.token = token
    }

    fun signOut() {
        token = null
    }

    override fun getAccessToken(): String? = token
}
