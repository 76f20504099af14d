/*
 * Gives the media3 player its renderers by asking four per-track-type factories for lists and
 * joining them into one array. Each call creates new factories and passes the player's event
 * handler with the matching listener or output. Only the audio and video builders also get the
 * context held from construction. The array holds audio renderers first, then video, text and
 * metadata.
 */
package app.renderers

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.renderers2.AudioRendererFactory
import app.renderers2.MetadataRendererFactory
import app.renderers2.TextRendererFactory
import app.renderers2.VideoRendererFactory

/**
 * The opt-in is required because this media3 renderer API is marked unstable.
 */
@OptIn(UnstableApi::class)
class AppRenderersFactory(private val context: Context) : RenderersFactory {

    override fun createRenderers(
        eventHandler: Handler,
        videoRendererEventListener: VideoRendererEventListener,
        audioRendererEventListener: AudioRendererEventListener,
        textRendererOutput: TextOutput,
        metadataRendererOutput: MetadataOutput
    ): Array<Renderer> {

        // Collects every factory's renderers in call order.
        val renderers = ArrayList<Renderer>()

        AudioRendererFactory()
            .buildRenderers(
                context,
                eventHandler,
                audioRendererEventListener
            )
            .let { renderers.addAll(it) }

        VideoRendererFactory()
            .buildRenderers(
                context,
                eventHandler,
                videoRendererEventListener
            )
            .let { renderers.addAll(it) }

        TextRendererFactory()
            .buildRenderers(
                eventHandler,
                textRendererOutput
            )
            .let { renderers.addAll(it) }

        MetadataRendererFactory()
            .buildRenderers(
                eventHandler,
                metadataRendererOutput
            )
            .let { renderers.addAll(it) }

        // The array keeps the order in which the renderers were added.
        return renderers.toTypedArray()
    }
}
