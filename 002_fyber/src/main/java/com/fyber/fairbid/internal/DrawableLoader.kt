/*
 * Starts an image fetch for a Uri off the calling thread and returns a placeholder drawable at
 * once. loadPreSized creates the placeholder, queues downloadBitmap on the given executor and
 * returns. downloadBitmap opens and decodes the stream on that executor thread, then posts
 * applyBitmap to the main handler so the placeholder is filled on the handler's thread. The
 * optional callback receives the decoded bitmap, or null, from the executor thread.
 */
package com.fyber.fairbid.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import com.fyber.fairbid.PlaceholderDrawable
import java.net.URL
import java.util.concurrent.ExecutorService

/**
 * Loads images off the calling thread. A PlaceholderDrawable is returned right away and the
 * decoded bitmap is swapped into it on the main thread once the download completes.
 */
internal object DrawableLoader {
    /**
     * Same as loadPreSized with a placeholder sized 0x0.
     */
    fun load(
        context: Context,
        uri: Uri,
        executor: ExecutorService,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)? = null
    ): Drawable = loadPreSized(context, uri, 0, 0, executor, mainHandler, onFinishedCallback)

    fun loadPreSized(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int,
        executor: ExecutorService,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)? = null
    ): Drawable {
        // This exact instance is passed to the worker, so the later swap reaches the drawable the
        // caller already holds.
        val placeholder = PlaceholderDrawable(width, height)
        Logger.debug(
            "DrawableLoader - load requested [uri=$uri size=${width}x${height} scheme=${uri.scheme}]" +
                " — placeholder returned, downloading off-thread"
        )
        executor.execute {
            downloadBitmap(uri, context, mainHandler, onFinishedCallback, placeholder)
        }
        return placeholder
    }

    private fun downloadBitmap(
        uri: Uri,
        context: Context,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)?,
        placeholder: PlaceholderDrawable
    ) {
        Logger.debug("DrawableLoader - download started [uri=$uri]")
        val bitmap = try {
            // Only http and https go through URL.openStream. Any other scheme goes to the content
            // resolver, whose stream may be null; in that case decoding is skipped and the bitmap
            // is null.
            if (uri.scheme == "http" || uri.scheme == "https") {
                URL(uri.toString()).openStream()
            } else {
                context.contentResolver.openInputStream(uri)
            }?.use(BitmapFactory::decodeStream)
        } catch (e: Exception) {
            // Any exception from opening or decoding becomes a null bitmap, so nothing is thrown
            // on the executor thread.
            Logger.debug("DrawableLoader - download/decode failed [uri=$uri]", e)
            null
        }
        if (bitmap != null) {
            Logger.debug(
                "DrawableLoader - decoded [uri=$uri bitmap=${bitmap.width}x${bitmap.height}]" +
                    " — posting swap to main"
            )
            // The swap happens on the handler's thread, so setBitmap is never called from the
            // executor.
            mainHandler.post {
                applyBitmap(placeholder, context, bitmap)
            }
        } else {
            Logger.warn("DrawableLoader - no bitmap, icon stays empty [uri=$uri]")
        }
        // This runs on the executor thread on both success and failure. It can run before the
        // posted swap has executed.
        onFinishedCallback?.invoke(bitmap)
    }

    /**
     * JvmStatic lets Java callers use DrawableLoader.applyBitmap without going through INSTANCE.
     */
    @JvmStatic
    fun applyBitmap(
        placeholder: PlaceholderDrawable,
        context: Context,
        bitmap: Bitmap
    ) {
        placeholder.setBitmap(context.resources, bitmap)
    }
}
