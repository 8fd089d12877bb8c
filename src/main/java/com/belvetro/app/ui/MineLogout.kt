/*
 * Ends the session for token tk on the server stored in Prefs.
 */
package com.belvetro.app.ui

import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

internal suspend fun logoutSession(prefs: Prefs, tk: String) {
    TokenClient.logout(prefs.server, tk)
}
