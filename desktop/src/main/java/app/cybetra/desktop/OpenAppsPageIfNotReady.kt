package app.cybetra.desktop

// Open the apps page in the browser when no update is ready to install.
suspend fun openAppsPageIfNotReady(updater: Updater, origin: String) {
  // An update ready to install skips the browser entirely.
  if (!updater.installReady()) openBrowser("$origin/everywhere#apps")
}
