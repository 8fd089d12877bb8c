/*
 * Groups the token, URL and identity that make up one join ticket.
 */
package com.belvetro.app.data

data class JoinTicket(val token: String, val url: String, val identity: String)
