// Stand-in for the maker's sign-in service interface (not rebuilt): the signed-in player's token.
package com.taptap.sdk.login.api

interface LoginService {
    /** Null when nobody is signed in. */
    fun getAccessToken(): String?
}
