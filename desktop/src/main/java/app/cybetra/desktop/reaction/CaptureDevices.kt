package app.cybetra.desktop.reaction

import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

	data class CaptureDevices(
		val screen: List<String>?,
		val camera: List<String>?,
		val mic: List<String>?,
		/** What the computer is playing, read from the system. Null when nothing
		 *  can be said about it here (then the mic carries the sound). */
		val sound: List<String>?,
		val width: Int,
		val height: Int,
		/** Human warnings about what could be recorded. */
		val notes: List<String>,
		/** If non-null, capture can't work at all — the reason, for the UI. */
		val problem: String? = null,
		/** The devices actually found, so the picker can offer real choices. */
		val cameras: List<Device> = emptyList(),
		val mics: List<Device> = emptyList(),
		/** Which camera/mic the command uses (null when there is none). */
		val cameraId: String? = null,
		val micId: String? = null,
	) {
		companion object {
			/**
			 * A missing os.name becomes empty and falls through to the Linux branch.
			 */
			private val os = System.getProperty("os.name").orEmpty().lowercase()

			fun detect(camera: String? = null, mic: String? = null): CaptureDevices {
				val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.defaultScreenDevice.defaultConfiguration.bounds
				// Rounded down to even dimensions.
				val w = bounds.width and 1.inv()
				// Clearing the low bit rounds each side down to even, e.g. a 1367×769 screen gives
				// 1366×768.
				val h = bounds.height and 1.inv()
				return when {
					"win" in os -> windows(w, h, bounds.x, bounds.y, camera, mic)
					"mac" in os -> mac(w, h, camera, mic)
					else -> linux(w, h, bounds.x, bounds.y, camera, mic)
				}
			}

			/** A chosen device if it's still here, else the first one, else nothing. */
			private fun pick(devices: List<Device>, wanted: String?) =
				devices.firstOrNull { it.id == wanted } ?: devices.firstOrNull()

			private fun linux(
				w: Int, h: Int, x: Int, y: Int,
				wantedCamera: String?, wantedMic: String?,
			): CaptureDevices {
				// x11grab reads the X server; under Wayland without a DISPLAY there is
				// nothing to grab. Say so instead of failing opaquely.
				val wayland = System.getenv("XDG_SESSION_TYPE")
					.equals("wayland", ignoreCase = true)
				// Only Wayland without a DISPLAY stops here. An XWayland session with DISPLAY set
				// goes on to x11grab.
				if (wayland && System.getenv("DISPLAY").isNullOrBlank()) {
					return CaptureDevices(
						null, null, null, null, w, h, emptyList(),
						"Recording the screen needs an X11 session. On the login " +
							"screen, choose “Ubuntu on Xorg”, then try again.",
					)
				}

				// If DISPLAY isn't set, :0 is the guess for a lone local session.
				val display = System.getenv("DISPLAY")?.takeIf { it.isNotBlank() } ?: ":0"

				val cameras = File("/sys/class/video4linux").listFiles().orEmpty()
					// Only the capture node of each camera (index 0), or every camera
					// shows up several times over. Unreadable nodes are kept.
					.filter {
						// A node without a readable index file counts as a capture node.
						runCatching { File(it, "index").readText().trim() == "0" }
							.getOrDefault(true)
					}.sortedBy { it.name }
					.map {
						// Falls back to the node name, e.g. "video0", when no name file can be
						// read.
						val name = runCatching { File(it, "name").readText().trim().removeSuffix(":") }
							.getOrDefault(it.name)
						Device("/dev/${it.name}", name)
					}
				val camera = pick(cameras, wantedCamera)
				// Use MJPEG when the camera offers it.
				val mjpeg = camera != null &&
					Ffmpeg.output("-hide_banner", "-f", "v4l2", "-list_formats", "all", "-i", camera.id).contains("mjpeg")

				val sink = run("pactl", "get-default-sink")
				// Every input and its name. The monitor sources record the sound of the
				// computer, so they're left out.
				val sources = run("pactl", "list", "sources").orEmpty()
				// Pairs each source's Name with the Description after it. Sources missing either
				// line are skipped.
				val mics = Regex("Name: (\\S+)\\s+Description: (.+)")
					.findAll(sources).map { Device(it.groupValues[1], it.groupValues[2].trim()) }
					.filterNot { it.id.endsWith(".monitor") }.toList()
				val defaultMic = run("pactl", "get-default-source")
				// A saved choice beats the system default. If neither is listed, for example
				// because the default is a monitor source, the first mic is used.
				val mic = pick(mics, wantedMic ?: defaultMic)

				val notes = buildList {
					if (camera == null) add("No camera found — your screen and voice only.")
					if (mic == null) add("No microphone found — the screen and its sound only.")
					if (sink == null) add("What's playing can't be heard here (no PulseAudio/PipeWire).")
				}
				// The input names the display plus the screen's origin, e.g. ":0+0,0".
				val screenInput = listOf(
					"-f", "x11grab", "-framerate", "30",
					"-video_size", "${w}x$h", "-i", "$display+$x,$y",
				)
				val cameraInput = camera?.let {
					listOf("-f", "v4l2") + (if (mjpeg) listOf("-input_format", "mjpeg") else emptyList()) +
						listOf("-framerate", "30", "-video_size", "1280x720", "-i", it.id)
				}
				return CaptureDevices(
					screen = screenInput,
					camera = cameraInput,
					mic = mic?.let { listOf("-f", "pulse", "-i", it.id) },
					sound = sink?.let { listOf("-f", "pulse", "-i", "$it.monitor") },
					width = w, height = h, notes = notes,
					cameras = cameras, mics = mics,
					cameraId = camera?.id, micId = mic?.id,
				)
			}

			/**
			 * On Windows, gdigrab records the desktop and nothing here captures what
			 * is playing. The voice becomes the source of the sound, as the notes say.
			 */
			private fun windows(
				w: Int, h: Int, x: Int, y: Int,
				wantedCamera: String?, wantedMic: String?,
			): CaptureDevices {
				val list = Ffmpeg.output("-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy")
				val cameras = windowsDevices(list, "video")
				val mics = windowsDevices(list, "audio")
				val camera = pick(cameras, wantedCamera)
				val mic = pick(mics, wantedMic)
				return CaptureDevices(
					screen = listOf(
						"-f", "gdigrab", "-framerate", "30",
						"-offset_x", "$x", "-offset_y", "$y",
						"-video_size", "${w}x$h", "-i", "desktop",
					),
					camera = camera?.let {
						listOf("-f", "dshow", "-video_size", "1280x720", "-framerate", "30", "-i", "video=${it.id}")
					},
					mic = mic?.let { listOf("-f", "dshow", "-i", "audio=${it.id}") },
					sound = null, // nothing captures what's playing: the mic carries it
					width = w, height = h,
					notes = buildList {
						if (camera == null) add("No camera found — your screen and voice only.")
						if (mic == null) add("No microphone found.")
						// Always added on Windows, since sound is never read from the system
						// there.
						add("Sound from the computer itself is heard through your microphone.")
					},
					cameras = cameras, mics = mics,
					cameraId = camera?.id, micId = mic?.id,
				)
			}

			/**
			 * dshow devices are known only by their quoted names, so the name is both id and
			 * label.
			 */
			private fun windowsDevices(list: String, kind: String) =
				Regex("\"([^\"]+)\" \\($kind\\)").findAll(list).map { Device(it.groupValues[1], it.groupValues[1]) }.toList()

			/**
			 * On the Mac: avfoundation lists the screens among the video devices,
			 * labelled "Capture screen". The sound of the computer itself isn't
			 * captured here either — the voice stands in for it.
			 */
			private fun mac(
				w: Int, h: Int,
				wantedCamera: String?, wantedMic: String?,
			): CaptureDevices {
				val list = Ffmpeg.output(
					"-hide_banner", "-f", "avfoundation",
					"-list_devices", "true", "-i", "",
				)
				// If a heading is missing from the output, substringAfter keeps the whole text, so
				// that section may take in other entries.
				val video = Regex("\\[(\\d+)] (.+)").findAll(list.substringAfter("video devices").substringBefore("audio devices"))
					.map { Device(it.groupValues[1], it.groupValues[2].trim()) }.toList()
				val mics = Regex("\\[(\\d+)] (.+)").findAll(list.substringAfter("audio devices"))
					.map { Device(it.groupValues[1], it.groupValues[2].trim()) }.toList()

				// Only the first screen is recorded. With none listed, problem asks for the Screen
				// Recording permission.
				val screen = video.firstOrNull { it.label.contains("Capture screen", ignoreCase = true) }?.id
				val cameras = video.filterNot { it.label.contains("Capture screen", ignoreCase = true) }
				val camera = pick(cameras, wantedCamera)
				val mic = pick(mics, wantedMic)
				return CaptureDevices(
					screen = screen?.let { listOf("-f", "avfoundation", "-framerate", "30", "-capture_cursor", "1", "-i", "$it:none") },
					camera = camera?.let { listOf("-f", "avfoundation", "-framerate", "30", "-video_size", "1280x720", "-i", "${it.id}:none") },
					mic = mic?.let { listOf("-f", "avfoundation", "-i", ":${it.id}") },
					sound = null, // nothing captures what's playing: the mic carries it
					width = w, height = h,
					notes = buildList {
						if (camera == null) add("No camera found — your screen and voice only.")
						add("Sound from the Mac itself is heard through your microphone.")
					}, problem = if (screen == null)
						"Allow Cybetra to record the screen: System Settings → Privacy & Security → Screen Recording."
					else null,
					cameras = cameras, mics = mics,
					cameraId = camera?.id, micId = mic?.id,
				)
			}

			/**
			 * Null on timeout, non-zero exit, blank output or any thrown error, such as a missing
			 * command.
			 */
			private fun run(vararg command: String): String? = try {
				val p = ProcessBuilder(*command).redirectErrorStream(true).start()
				val out = StringBuilder()
				// Drained off-thread so a full pipe can't block the child.
				val reader = Thread {
					out.append(p.inputStream.bufferedReader().readText())
				}.apply {
					// Daemon, so a stuck reader never keeps the JVM alive.
					isDaemon = true
					start()
				}
				// A hung command is killed after 3 seconds so detection can't stall.
				if (!p.waitFor(3, TimeUnit.SECONDS)) {
					p.destroyForcibly()
					null
				} else {
					// Waits at most a second more for the remaining output.
					reader.join(1000)
					out.toString().trim().takeIf { p.exitValue() == 0 && it.isNotBlank() }
				}
			} catch (_: Throwable) {
				null
			}
		}
	}
