package app.cybetra.desktop.reaction

/** A recording source on this machine: an id and a label. */
data class Device(val id: String, val label: String)
