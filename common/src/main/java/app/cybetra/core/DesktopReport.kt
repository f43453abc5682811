package app.cybetra.core

import kotlinx.serialization.Serializable

/** What a desktop tells the server of itself when it asks for hand-offs. */
@Serializable
data class DesktopReport(val deviceId: String, val machine: String, val os: String, val agents: List<String>)
