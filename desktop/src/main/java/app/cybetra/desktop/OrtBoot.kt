/*
 * Prepares ONNX Runtime's native libraries before first use: start() picks a platform folder name,
 * copies the bundled runtime and JNI libraries from classpath resources into a folder under the
 * app data dir, points onnxruntime.native.path there, then creates the environment. Any exception
 * inside is caught and printed to standard error, so startup goes on.
 */
package app.cybetra.desktop

import ai.onnxruntime.OrtEnvironment

import app.cybetra.platform.appDataDir

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Unpacks ONNX Runtime's native libraries into the app data dir and starts it; a failure is only reported. */
object OrtBoot {
    fun start() {
        runCatching {
            // An unrecognised OS returns from start() before anything is written or loaded.
            val platform = platform() ?: return
            val dir = File(appDataDir(), "native/onnxruntime-$platform").apply { mkdirs() }
            listOf(System.mapLibraryName("onnxruntime"), System.mapLibraryName("onnxruntime4j_jni"))
                .forEach { name ->
                    val resource = "/ai/onnxruntime/native/$platform/$name"
                    // A library missing from the resources is skipped instead of failing the whole
                    // start.
                    val stream = OrtEnvironment::class.java.getResourceAsStream(resource) ?: return@forEach
                    val target = File(dir, name)
                    stream.use { input ->
                        val bytes = input.readBytes()
                        // Rewritten only when the size differs, via a temp file moved into place over
                        // the stale one.
                        if (target.length() != bytes.size.toLong()) {
                            val tmp = File(dir, "$name.tmp")
                            tmp.writeBytes(bytes)
                            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            // Set before getEnvironment, which loads the native libraries when it first runs.
            System.setProperty("onnxruntime.native.path", dir.absolutePath)
            OrtEnvironment.getEnvironment()
        }.onFailure { System.err.println("Cybetra: speech engine unavailable (${it.message})") }
    }

    private fun platform(): String? {
        val os = System.getProperty("os.name").lowercase()
        // Both common names of an architecture map to one folder name, so amd64 on Windows gives
        // win-x64.
        val arch = when (System.getProperty("os.arch").lowercase()) {
            "x86_64", "amd64" -> "x64"
            "aarch64", "arm64" -> "aarch64"
            else -> System.getProperty("os.arch").lowercase()
        }
        return when {
            "linux" in os -> "linux-$arch"
            "mac" in os -> "osx-$arch"
            "win" in os -> "win-$arch"
            else -> null
        }
    }
}
