package app.util

import app.di.DependencyContainer
import android.content.Context
import android.content.SharedPreferences

/**
 * Per session, the visitor id that the check response gave when the session began.
 */
class VisitorStorage {

    private fun preferences(): SharedPreferences =
            DependencyContainer.getContext().getSharedPreferences("app_sdk_visitors", Context.MODE_PRIVATE)

    /**
     * apply writes in the background. A null visitorId removes the key, the same as clearSession.
     */
    fun setVisitorId(sessionId: String, visitorId: String?) = preferences().edit().putString(sessionId, visitorId).apply()

    fun getVisitorId(sessionId: String): String? = preferences().getString(sessionId, null)

    fun clearSession(sessionId: String) = preferences().edit().remove(sessionId).apply()
}
