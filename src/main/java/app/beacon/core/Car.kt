package app.beacon.core

/** The user's car, kept on this device. */
data class Car(val name: String, val color: String, val plate: String, val seats: Int)
