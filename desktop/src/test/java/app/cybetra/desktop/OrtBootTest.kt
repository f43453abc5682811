/*
 * Starts the native ONNX Runtime loader and checks that it unpacked both libraries under the app's
 * data folder and pointed the onnxruntime.native.path property at them. The data folder is moved
 * to a temp directory first.
 */
package app.cybetra.desktop

import app.cybetra.platform.appDataDir
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class OrtBootTest {
    companion object {
        init {
            if (System.getProperty("cybetra.data.dir") == null) {
                System.setProperty("cybetra.data.dir", createTempDirectory("cybetra-test").toString())
            }
        }
    }

    @Test
    fun unpacksTheNativeEngineIntoTheDataFolder() {
        OrtBoot.start()
        val dir = File(System.getProperty("onnxruntime.native.path"))
        // The property names a folder directly inside data/native.
        assertEquals(File(appDataDir(), "native").absolutePath, dir.parentFile.absolutePath)
        for (name in listOf("onnxruntime", "onnxruntime4j_jni")) {
            // mapLibraryName gives the platform's file name, such as libonnxruntime.so on Linux,
            // and each file must be non-empty.
            assertTrue(File(dir, System.mapLibraryName(name)).length() > 0, name)
        }
    }
}
