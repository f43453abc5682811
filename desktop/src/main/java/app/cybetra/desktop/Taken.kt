/*
 * Passes a rectangle to BubbleScreenshot.take, returning an Attachment or null; it can only be
 * called where a CoroutineScope is in context.
 */
package app.cybetra.desktop

import app.cybetra.core.Attachment

import java.awt.Rectangle

import kotlinx.coroutines.CoroutineScope

context(_: CoroutineScope)
private fun Rectangle.taken(): Attachment? = BubbleScreenshot.take(this)
