package app.cybetra.desktop

import app.cybetra.core.Attachment

import java.awt.Rectangle

import kotlinx.coroutines.CoroutineScope

context(_: CoroutineScope)
/**
 * Usable only with a CoroutineScope in context; delegates to BubbleScreenshot.take for this
 * rectangle.
 */
private fun Rectangle.taken(): Attachment? = BubbleScreenshot.take(this)
