/*
 * Builds the ffmpeg arguments for rendering an edited reaction. places gives the boxes of one
 * segment's layout. args turns every segment into its own seeked, length-limited inputs. These are
 * overlaid in order on a black canvas of the segment's length, with audio padded and trimmed to
 * match. A final concat joins the segments. VideoBudget supplies the video bitrate.
 */
package app.cybetra.core.reaction

import java.util.Locale

/** What a video mostly shows: a screen (sharp text, wants more bits) or a face. */
enum class VideoContent(val bitsPerPixel: Double) { Screen(0.07), Face(0.045) }

/**
 * A 1280×720 Face video gives 1280*720*30*0.045/1000 = 1244.16, so "1244k"; 320×240 Face gives
 * 103, raised to the 300k floor.
 */
object VideoBudget {
    /** The bitrate for ffmpeg's `-b:v` for a [w]×[h] video at 30 frames a second, e.g. "4355k". */
    fun ffmpeg(w: Int, h: Int, content: VideoContent): String =
        "${(w.toLong() * h * 30 * content.bitsPerPixel / 1000).toLong().coerceAtLeast(300)}k"
}

/** The ffmpeg command that renders an edited reaction from the take's files. */
object FfmpegCut {
    /**
     * The take's files and their leads: how far into each file capture time 0 lies (ms), since
     * every feed started a little before the timeline did.
     */
    data class Feeds(
        val screen: String,
        val camera: String? = null,
        val mic: String? = null,
        val sound: String? = null,
        val screenLead: Long = 0,
        val cameraLead: Long = 0,
        val micLead: Long = 0,
        val soundLead: Long = 0,
    )

    /** Where a feed goes in a [w]×[h]-sized frame. The camera fills its box (cropped); the screen
     *  is sized to keep its own shape. [shaped]: clipped to the camera shape. */
    data class Place(val camera: Boolean, val x: Int, val y: Int, val w: Int, val h: Int, val shaped: Boolean = false)

    /** The corner camera's side and the margins, as shares of the frame's height; the screen's
     *  width in [Focus.Picture], as a share of the frame's width. */
    const val CORNER = 0.28
    const val MARGIN = 0.03
    const val PICTURE = 0.32
    /**
     * The output frame rate, also used as the keyframe interval.
     */
    const val FPS = 30

    /**
     * The layout of one segment in a [w]×[h] frame whose shape is the screen's. The editor's
     * preview draws the same boxes, so what you see is what gets rendered. Without a camera every
     * layout is the screen alone; with the camera already in the screen recording, [Focus.Screen]
     * adds none; [inset] is the choice to put it in the corner when it isn't.
     */
    fun places(focus: Focus, w: Int, h: Int, hasCamera: Boolean, cameraInScreen: Boolean, inset: Boolean): List<Place> {
        val whole = Place(false, 0, 0, w, h)
        // At h=1080 the margin is 32.4, rounded to 32.
        val m = even(h * MARGIN)
        if (!hasCamera) return listOf(whole)
        return when (focus) {
            Focus.ScreenOnly -> listOf(whole)
            // At 1920×1080 the corner camera is 302 square at x=1920-302-32=1586,
            // y=1080-302-32=746.
            Focus.Screen -> if (cameraInScreen || !inset) listOf(whole)
            else even(h * CORNER).let { c -> listOf(whole, Place(true, w - c - m, h - c - m, c, c, shaped = true)) }
            Focus.Me -> listOf(Place(true, 0, 0, w, h))
            Focus.Both -> {
                // Two thirds for the screen, kept in its shape and centred; the rest for you.
                val sw = even(w * 2 / 3.0)
                // At 1920×1080, sw = 1280 and sh = 720; the screen sits at y=180 and the camera
                // takes x 1280, width 640, full height.
                val sh = even(sw.toDouble() * h / w)
                // Halving twice, then doubling, rounds the top edge down to an even row.
                listOf(Place(false, 0, (h - sh) / 2 / 2 * 2, sw, sh), Place(true, sw, 0, w - sw, h))
            }
            Focus.Picture -> {
                // At 1920×1080, pw = 614 and ph = even(345.4) = 344, placed at 1274, 704. It comes
                // after the full-frame camera, so it is drawn on top.
                val pw = even(w * PICTURE)
                val ph = even(pw.toDouble() * h / w)
                listOf(Place(true, 0, 0, w, h), Place(false, w - pw - m, h - ph - m, pw, ph))
            }
        }
    }

    /**
     * The arguments after the ffmpeg binary that render [cut] into [out] at [w]×[h]. Each segment
     * reads its stretch of every file (its capture time plus the file's lead) and is laid out on a
     * black canvas of exactly its length, so a feed that ends early can't pull the picture and the
     * sound apart; the segments are then joined. Progress goes to stdout as `out_time_us=` lines.
     */
    fun args(
        feeds: Feeds,
        cut: Reaction,
        w: Int,
        h: Int,
        out: String,
        mix: ReactionMix = ReactionMix(),
        cameraInScreen: Boolean = true,
        shape: CameraShape = CameraShape.Circle,
        inset: Boolean = true,
    ): List<String> {
        // Each use of a feed opens it again with its own seek and length; count is ffmpeg's index
        // for the next input.
        val inputs = mutableListOf<String>()
        val graph = mutableListOf<String>()
        var count = 0
        fun input(file: String, from: Long, length: Long): Int {
            inputs += listOf("-ss", seconds(from), "-t", seconds(length), "-i", file)
            return count++
        }
        // Mic, then the computer's sound, each with its lead and its volume from the mix.
        val audio = listOfNotNull(feeds.mic?.let { Triple(it, feeds.micLead, mix.voice) }, feeds.sound?.let { Triple(it, feeds.soundLead, mix.sound) })
        val joined = StringBuilder()
        cut.segments.forEachIndexed { i, seg ->
            val d = seconds(seg.length)
            // The label of the picture built so far; every overlay chains from it.
            var base = "b$i"
            // A black canvas exactly the segment's length, so with eof_action=repeat a feed that
            // ends early keeps its last frame and the segment's length doesn't change.
            graph += "color=c=black:s=${w}x$h:r=$FPS:d=$d,format=yuv420p[$base]"
            places(seg.focus, w, h, feeds.camera != null, cameraInScreen, inset).forEachIndexed { j, p ->
                val k = if (p.camera) input(feeds.camera!!, seg.start + feeds.cameraLead, seg.length)
                else input(feeds.screen, seg.start + feeds.screenLead, seg.length)
                // The camera is scaled to cover its box, then cropped to it; the screen is scaled
                // straight to its box, whose shape already matches.
                val size = if (p.camera) "scale=${p.w}:${p.h}:force_original_aspect_ratio=increase,crop=${p.w}:${p.h}" else "scale=${p.w}:${p.h}"
                // Rounded square and circle are one rule: inside the box shrunk by the corner
                // radius, or within the radius of it.
                val r = p.w * shape.cornerShare
                // Alpha is 255 where the distance from the box shrunk by r is at most r, else 0.
                val mask = if (p.shaped) ",format=rgba,geq=r='r(X,Y)':g='g(X,Y)':b='b(X,Y)':" +
                    "a='if(lte(hypot(max(abs(X-W/2)-(W/2-$r),0),max(abs(Y-H/2)-(H/2-$r),0)),$r),255,0)'" else ""
                // Timestamps restart at zero so every input lines up with the canvas.
                graph += "[$k:v]setpts=PTS-STARTPTS,fps=$FPS,$size,setsar=1$mask[l$i$j]"
                // Overlays follow the order places gives, so later boxes are drawn over earlier
                // ones.
                graph += "[$base][l$i$j]overlay=x=${p.x}:y=${p.y}:eof_action=repeat[o$i$j]"
                base = "o$i$j"
            }
            joined.append("[$base]")
            if (audio.isNotEmpty()) {
                val tracks = audio.mapIndexed { j, (file, lead, volume) ->
                    val k = input(file, seg.start + lead, seg.length)
                    // Padded with silence and cut to the segment, so every clip's sound is exactly as long as its picture.
                    graph += "[$k:a]aresample=48000,aformat=sample_fmts=fltp:channel_layouts=stereo,volume=$volume," +
                        "apad,atrim=duration=$d,asetpts=PTS-STARTPTS[t$i$j]"
                    "[t$i$j]"
                }
                // normalize=0 keeps the mix's volumes as they are, not divided by the track count.
                graph += if (tracks.size == 1) "${tracks[0]}anull[a$i]" else "${tracks.joinToString("")}amix=inputs=${tracks.size}:normalize=0[a$i]"
                // Each segment's audio follows its picture, as concat expects.
                joined.append("[a$i]")
            }
        }
        // Either every segment has an audio track or none does, so one flag serves the whole
        // concat.
        val a = if (audio.isEmpty()) 0 else 1
        graph += "${joined}concat=n=${cut.segments.size}:v=1:a=$a[v]" + (if (a == 1) "[a]" else "")
        // -progress pipe:1 with -nostats puts the progress lines on stdout and nothing else there.
        return listOf("-hide_banner", "-loglevel", "error", "-nostdin", "-y") + inputs +
            listOf("-filter_complex", graph.joinToString(";"), "-map", "[v]") +
            (if (a == 1) listOf("-map", "[a]", "-c:a", "aac", "-b:a", "160k") else emptyList()) +
            // The recorder's encoder and budget, so the bundled ffmpeg can make it.
            listOf("-c:v", "libopenh264", "-b:v", VideoBudget.ffmpeg(w, h, VideoContent.Screen), "-g", "$FPS", "-pix_fmt", "yuv420p") +
            listOf("-movflags", "+faststart", "-progress", "pipe:1", "-nostats", out)
    }

    /** ffmpeg wants a dot whatever the locale: 1500 → "1.500". */
    private fun seconds(ms: Long): String = "%.3f".format(Locale.ROOT, ms.coerceAtLeast(0) / 1000.0)

    /**
     * Rounds down to an even number, never below 2: 302.4 gives 302 and 1.5 gives 2.
     */
    private fun even(v: Double): Int = (v.toInt() / 2 * 2).coerceAtLeast(2)
}
