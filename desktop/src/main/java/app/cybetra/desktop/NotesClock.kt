/*
 * Gives the current time in milliseconds, read anew on each call.
 */
package app.cybetra.desktop

import app.cybetra.platform.nowMillis

val NotesClock = { nowMillis() }
