// Stand-in for the Mapbox SDK settings service: the value type its settings take.
package com.mapbox.bindgen

data class Value(val contents: Any?)
