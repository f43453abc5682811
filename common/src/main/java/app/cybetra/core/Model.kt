/*
 * Data shared by the API and the pad: serializable records in the shape the server sends them,
 * plus PadState, the in-memory view the UI watches. Defaults let JSON that omits a field still
 * decode.
 */
package app.cybetra.core

import kotlinx.serialization.Serializable

enum class MediaKind { Image, Audio, Video }

/** A file on an idea: a local path before upload, the server's URL after. */
@Serializable
data class Attachment(val kind: MediaKind, val path: String, val mime: String)

/**
 * headline strips leading # marks and spaces: a body of "\n## Plan\nmore" gives "Plan", and a
 * blank body gives an empty string.
 */
@Serializable
data class Idea(
    val id: String,
    val body: String,
    val attachments: List<Attachment> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val threadUnread: Boolean = false,
) {
    /** The body's first non-blank line, without Markdown heading marks. */
    val headline: String
        get() = body.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.trimStart('#')?.trim().orEmpty()
}

@Serializable
data class Appearance(val privateMode: Boolean = false)

/** What this device keeps per account: the pinned ideas, the stop key, the bubble's opacity. */
@Serializable
data class DeviceSettings(
    val pinned: List<String> = emptyList(),
    val stopKey: String = "F9",
    val bubbleOpacity: Float = 0.92f,
)

@Serializable
data class Session(val key: String, val email: String)

/**
 * Not serialized; Pad holds it in a StateFlow. A null session means signed out, and error carries
 * the message the UI shows after a failed call.
 */
data class PadState(
    val session: Session? = null,
    val ideas: List<Idea> = emptyList(),
    val device: DeviceSettings = DeviceSettings(),
    val appearance: Appearance = Appearance(),
    val syncing: Boolean = false,
    val error: String? = null,
)

/** A reply on an idea's thread, for a notification. */
@Serializable
data class ReplyNotice(val ideaId: String, val title: String, val body: String)

/** A request from elsewhere for this desktop: "pin" an idea, or "listen" with a coding agent. */
@Serializable
data class Handoff(val id: String, val kind: String, val ideaId: String = "", val agent: String = "")

/**
 * mine defaults to false when the server leaves it out.
 */
@Serializable
data class ThreadMessage(val id: String, val author: String, val text: String, val at: Long, val mine: Boolean = false)
