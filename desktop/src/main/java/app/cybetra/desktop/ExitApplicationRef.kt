package app.cybetra.desktop

import androidx.compose.ui.window.ApplicationScope

// A reference to the application scope's exitApplication function.
fun exitApplicationRef(scope: ApplicationScope): () -> Unit = scope::exitApplication
