package app.cybetra.desktop

/** Opens the given URL through [openBrowser]. */
val BrowserOpener = { url: String ->
    openBrowser(url)
}
