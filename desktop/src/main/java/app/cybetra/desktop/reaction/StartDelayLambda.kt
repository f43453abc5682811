/*
 * Waits 600 ms in a coroutine, then calls DesktopReaction.start with the devices and data folder.
 */
package app.cybetra.desktop.reaction

import java.io.File
import kotlinx.coroutines.delay

class StartDelayLambda(
  private val devices: CaptureDevices,
  private val dataDir: File,
  ) {
    suspend operator fun invoke() { delay(600); DesktopReaction.start(devices, dataDir) }
  }
