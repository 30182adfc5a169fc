package com.base.utilities

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.provider.MediaStore
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * Saves, prints and shares the image shown in an ImageView (the book's QR code). Each takes a null
 * bitmap, the result of getBitmap before the image has loaded, and then does nothing.
 */
object ImageUtils {

    /**
     * Null while the view shows no bitmap. Picasso's drawable is a BitmapDrawable.
     */
    fun getBitmap(imageView: ImageView): Bitmap? = (imageView.drawable as? BitmapDrawable)?.bitmap

    /**
     * Adds the bitmap to the device's pictures, named by title. Returns the new image's URI, or
     * null when it could not be saved.
     */
    fun saveImage(contentResolver: ContentResolver, bitmap: Bitmap?, title: String, activity: AppCompatActivity): String? {
        bitmap ?: return null
        return MediaStore.Images.Media.insertImage(contentResolver, bitmap, title, title)
    }

    /**
     * Hands the bitmap to the system print dialog as a one-page photo. Uses the framework's
     * android.print, since androidx.print is not among the app's libraries.
     */
    fun printImage(bitmap: Bitmap?, title: String, activity: AppCompatActivity) {
        bitmap ?: return
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(title, BitmapPrintAdapter(activity, bitmap, title), null)
    }

    /**
     * Shares the bitmap through the chooser. It is saved to the device's pictures first, so other
     * apps can read it by its MediaStore URI.
     */
    fun shareImage(bitmap: Bitmap?, title: String, activity: AppCompatActivity) {
        val imageUrl = saveImage(activity.contentResolver, bitmap, title, activity) ?: return
        val intent = Intent(Intent.ACTION_SEND)
        // MediaStore stores inserted bitmaps as JPEG.
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl))
        activity.startActivity(Intent.createChooser(intent, title))
    }

    /**
     * Prints the bitmap alone on one page, scaled to fit inside the margins and centred.
     */
    private class BitmapPrintAdapter(
        private val context: Context,
        private val bitmap: Bitmap,
        private val title: String
    ) : PrintDocumentAdapter() {

        private var attributes: PrintAttributes? = null

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            attributes = newAttributes
            val info = PrintDocumentInfo.Builder(title)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            callback.onLayoutFinished(info, newAttributes != oldAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            val document = PrintedPdfDocument(context, attributes!!)
            try {
                val page = document.startPage(0)
                val content = page.info.contentRect
                val scale = min(content.width().toFloat() / bitmap.width, content.height().toFloat() / bitmap.height)
                val matrix = Matrix()
                matrix.postScale(scale, scale)
                matrix.postTranslate(
                    content.left + (content.width() - bitmap.width * scale) / 2,
                    content.top + (content.height() - bitmap.height * scale) / 2
                )
                page.canvas.drawBitmap(bitmap, matrix, null)
                document.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: IOException) {
                callback.onWriteFailed(e.message)
            } finally {
                document.close()
            }
        }
    }
}
