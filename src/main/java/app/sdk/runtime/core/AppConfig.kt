package app.sdk.runtime.core

import app.sdk.runtime.core.util.FeatureGate

class AppConfig private constructor() {

    private val settings = mutableMapOf<FeatureGate, Boolean>()

    /**
     * The app's feature switches; a gate that is not set is on.
     */
    fun settings(): MutableMap<FeatureGate, Boolean> = settings

    companion object {
        val instance = AppConfig()
    }
}
