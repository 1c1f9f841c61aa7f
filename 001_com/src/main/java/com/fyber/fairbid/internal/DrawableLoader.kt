/*
 * Returns an image drawable at once and fills it in later: loadPreSized creates an empty
 * LoadableBitmapDrawable, hands the fetch to the executor and returns the placeholder straight
 * away. On the worker thread, downloadAndDecode opens a URL stream for http/https or a
 * content-resolver stream for any other scheme, then decodes it. It posts the bitmap to the main
 * handler so the drawable is updated on the main thread. The completion callback runs on the
 * worker thread and gets the bitmap or null.
 */
package com.fyber.fairbid.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import com.fyber.fairbid.LoadableBitmapDrawable
import java.net.URL
import java.util.concurrent.ExecutorService

object DrawableLoader {

    /**
     * Create a drawable that starts as an empty placeholder, and downloads an image in the background.
     *
     * For "http" and "https" URIs, the image is downloaded, and decoded.
     *
     * For other URIs, the image is read as an InputStream, and decoded.
     *
     * @param context The context to use for fetching images
     * @param uri The URI to the icon image
     * @param executor An Executor, used to download/decode image in the background
     * @param mainHandler A Handler to be executed in the main thread.
     * @param onFinishedCallback Optional callback to be invoked when the download finishes
     *
     * @return A Drawable associated with the [uri] (initially a placeholder)
     * */
    fun load(
        context: Context,
        uri: Uri,
        executor: ExecutorService,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)? = null
    ): Drawable =
        loadPreSized(
            context = context,
            uri = uri,
            width = 0,
            height = 0,
            executor = executor,
            mainHandler = mainHandler,
            onFinishedCallback = onFinishedCallback
        )

    /**
     * Same as [load], but using custom sizes.
     *
     * @param width The requested width of the drawable
     * @param height The requested height of the drawable
     */
    fun loadPreSized(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int,
        executor: ExecutorService,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)? = null
    ): Drawable {
        // This same instance is updated later, so callers must keep using it rather than expect a
        // new drawable.
        val bitmapDrawable = LoadableBitmapDrawable(width, height)

        Logger.debug("DrawableLoader - load requested [uri=$uri size=${width}x${height} scheme=${uri.scheme}] — placeholder returned, downloading off-thread")
        // Opening and decoding run on the executor, so this method does no network or disk I/O
        // itself.
        executor.execute {
            downloadAndDecode(uri, context, mainHandler, onFinishedCallback, bitmapDrawable)
        }

        return bitmapDrawable
    }

    private fun downloadAndDecode(
        uri: Uri,
        context: Context,
        mainHandler: Handler,
        onFinishedCallback: ((Bitmap?) -> Unit)?,
        bitmapDrawable: LoadableBitmapDrawable
    ) {
        Logger.debug("DrawableLoader - download started [uri=$uri]")
        val bitmap = try {
            // A null scheme, as in a relative URI, also goes to the content-resolver branch.
            when (uri.scheme) {
                "http", "https" -> {
                    URL(uri.toString()).openStream()
                }
                else -> {
                    context.contentResolver.openInputStream(uri)
                }
            }?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (exception: Exception) {
            Logger.debug(
                "DrawableLoader - download/decode failed [uri=$uri]",
                exception
            )
            null
        }

        // The result is also null when openInputStream returns null or decodeStream cannot decode
        // the data, and the placeholder is then left as it is.
        if (bitmap != null) {
            Logger.debug("DrawableLoader - decoded [uri=$uri bitmap=${bitmap.width}x${bitmap.height}] — posting swap to main")
            mainHandler.post {
                applyBitmap(bitmapDrawable, context, bitmap)
            }
        } else {
            Logger.warn("DrawableLoader - no bitmap, icon stays empty [uri=$uri]")
        }

        // This runs on the worker thread right after posting, so the callback can fire before the
        // bitmap has been applied on the main thread.
        onFinishedCallback?.invoke(bitmap)
    }

    private fun applyBitmap(
        bitmapDrawable: LoadableBitmapDrawable,
        context: Context,
        bitmap: Bitmap
    ) {
        bitmapDrawable.setBitmap(context.resources, bitmap)
    }
}
