package app.cybetra.desktop.reaction

/** Window close: runs the editor's close teardown for the given take. */
internal fun editorCloseAction(
    take: DesktopReaction.DesktopTake,
    close: (DesktopReaction.DesktopTake) -> Unit,
): () -> Unit = {
    close(take)
}
