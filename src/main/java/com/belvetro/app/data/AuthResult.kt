/*
 * Groups an auth token with its username, role and role label.
 */
package com.belvetro.app.data

data class AuthResult(val token: String, val username: String, val role: String, val roleLabel: String)
