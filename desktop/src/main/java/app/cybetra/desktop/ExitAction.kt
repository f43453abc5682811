/*
 * Exposes exitApplication as a plain () -> Unit callback bound to one ApplicationScope.
 */
package app.cybetra.desktop

import androidx.compose.ui.window.ApplicationScope

/** Exits the whole application. */
class ExitAction(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
