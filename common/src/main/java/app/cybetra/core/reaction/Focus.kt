/*
 * Fixed tables for laying out a reaction: the layouts with their labels and whether the floating
 * camera stays visible, the corner camera's two shapes with their corner rounding, and the
 * floating camera's sizes with a step to the next.
 */
package app.cybetra.core.reaction

/**
 * How a stretch of a reaction is laid out. [floatingCameraShows]: whether the floating camera
 * stays on screen while recording in this layout — only where it belongs in the picture (you in
 * the screen's corner); elsewhere the render places the camera itself and a captured bubble
 * would show twice.
 */
enum class Focus(val label: String, val floatingCameraShows: Boolean) {
    Screen("Screen + me", true),
    Me("Me", false),
    ScreenOnly("Screen", false),
    Both("Side by side", false),
    Picture("Me + screen", false),
}

/** The camera's shape in the corner; [cornerShare] is the corner radius as a share of its side. */
enum class CameraShape(val cornerShare: Float) {
    Circle(0.5f),
    Square(0.2f);

    val other: CameraShape get() = if (this == Circle) Square else Circle
}

/**
 * The 1e-6 margin makes a size equal to a listed one move on rather than match itself: 0.28 gives
 * 0.4, 0.4 gives 0.18, and an off-list 0.3 gives 0.4.
 */
object FloatingCamera {
    /** The floating camera's sizes, as shares of the screen's shorter side; a click steps through them. */
    val sizes = listOf(0.18, 0.28, 0.4)

    /** The size after [size]: the next larger one, round to the smallest after the largest. */
    fun nextSize(size: Double): Double = sizes.firstOrNull { it > size + 1e-6 } ?: sizes.first()
}
