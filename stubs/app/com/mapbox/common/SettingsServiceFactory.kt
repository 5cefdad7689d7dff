// Stand-in for the Mapbox SDK settings service: one in-memory settings store per storage type.
package com.mapbox.common

import com.mapbox.bindgen.Value

class SettingsService internal constructor() {
    /**
     * Both storage types live only in this in-memory map, so PERSISTENT values are lost when the
     * process ends, unlike the Mapbox SDK, which keeps persistent settings across restarts.
     */
    private val values = java.util.concurrent.ConcurrentHashMap<String, Value>()
    fun set(key: String, value: Value) { values[key] = value }
    fun get(key: String): Value? = values[key]
}

object SettingsServiceFactory {
    private val services = SettingsServiceStorageType.values().associateWith { SettingsService() }
    @JvmStatic fun getInstance(type: SettingsServiceStorageType): SettingsService = services.getValue(type)
}
