package app.cybetra.platform

import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import java.awt.datatransfer.StringSelection

/**
 * Lets the user drag [text] (an idea's) out of this element into another app, as plain text.
 * [onEnd] runs when the drag ends, with the text and whether some app took it.
 */
@OptIn(ExperimentalComposeUiApi::class) // the desktop drag data is still experimental in Compose
fun Modifier.ideaDragSource(text: String, onEnd: (text: String, dropped: Boolean) -> Unit): Modifier =
    dragAndDropSource { _ ->
        DragAndDropTransferData(
            transferable = DragAndDropTransferable(StringSelection(text)),
            // Copy only: the idea stays where it is.
            supportedActions = listOf(DragAndDropTransferAction.Copy),
            onTransferCompleted = { action -> onEnd(text, action != null) },
        )
    }
