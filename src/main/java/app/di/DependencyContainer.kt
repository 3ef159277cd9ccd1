/*
 * Holds the SDK's shared services as lazily created singletons: each getter builds its object on
 * the first call and returns that same object afterwards. Kotlin's default lazy is synchronized,
 * so concurrent first calls still share one instance. The Context comes from the engine's current
 * activity, so getContext, and anything that reads preferences or system services through it,
 * needs that activity to be set.
 */
package app.di

import app.api.RestHandler
import app.api.Server
import app.json.JsonConversionHandler
import app.tracking.SessionHandler
import app.upload.handler.RecorderApiHandler
import app.upload.handler.UploadApiHandler
import app.util.VisitorStorage
import android.content.Context
import com.unity3d.player.UnityPlayer

object DependencyContainer {
    private const val API_HOST = "https://sdk-api.smartlook.com"

    private val sessionHandler = lazy { SessionHandler() }
    private val uploadApiHandler = lazy { UploadApiHandler() }
    private val server = lazy { Server(API_HOST) }
    private val restHandler = lazy { RestHandler() }
    private val recorderApiHandler = lazy { RecorderApiHandler() }
    private val jsonConversionHandler = lazy { JsonConversionHandler() }
    private val visitorStorage = lazy { VisitorStorage() }

    /**
     * The SDK runs inside the Unity app: its Context is that of the engine's activity.
     */
    fun getContext(): Context = UnityPlayer.currentActivity.applicationContext

    fun getSessionHandler() = sessionHandler.value

    fun getUploadApiHandler() = uploadApiHandler.value

    fun getServer() = server.value

    fun getRestHandler() = restHandler.value

    fun getRecorderApiHandler() = recorderApiHandler.value

    fun getJsonConversionHandler() = jsonConversionHandler.value

    fun getVisitorStorage() = visitorStorage.value
}
