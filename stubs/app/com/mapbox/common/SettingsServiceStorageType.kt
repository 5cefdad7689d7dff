// Stand-in for the Mapbox SDK settings service: where a setting is kept.
package com.mapbox.common

enum class SettingsServiceStorageType { PERSISTENT, NON_PERSISTENT }
