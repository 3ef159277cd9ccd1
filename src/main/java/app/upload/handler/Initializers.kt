/*
 * Each object is a no-argument function that returns the service DependencyContainer gives for its
 * type at the moment of the call, so whoever holds the function reads the container when it
 * invokes it, not when the function is made.
 */
package app.upload.handler

import app.api.RestHandler
import app.api.Server
import app.di.DependencyContainer
import app.json.JsonConversionHandler
import app.util.VisitorStorage

object ServerInitializer : () -> Server {
    override fun invoke(): Server = DependencyContainer.getServer()
}

object RestHandlerInitializer : () -> RestHandler {
    override fun invoke(): RestHandler = DependencyContainer.getRestHandler()
}

object RecorderApiHandlerInitializer : () -> RecorderApiHandler {
    override fun invoke(): RecorderApiHandler = DependencyContainer.getRecorderApiHandler()
}

object JsonConversionHandlerInitializer : () -> JsonConversionHandler {
    override fun invoke(): JsonConversionHandler = DependencyContainer.getJsonConversionHandler()
}

object VisitorStorageInitializer : () -> VisitorStorage {
    override fun invoke(): VisitorStorage = DependencyContainer.getVisitorStorage()
}
