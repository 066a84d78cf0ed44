/*
 * Stand-in for the image-picker library in.mayanknagwanshi.imagepicker, which no registry here serves.
 * Gallery only, as NewAdActivity asks (flag_gallery): the system's picker gives an image, which is copied
 * into the app's cache, re-encoded as JPEG when flag_compress is set, and returned as result_file_path.
 */
package `in`.mayanknagwanshi.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import java.io.File

class ImageSelectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
        } else {
            val file = File(cacheDir, "image_${System.currentTimeMillis()}.jpg")
            contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { output ->
                    if (intent.getBooleanExtra("flag_compress", false)) {
                        BitmapFactory.decodeStream(input).compress(Bitmap.CompressFormat.JPEG, 80, output)
                    } else {
                        input.copyTo(output)
                    }
                }
            }
            setResult(RESULT_OK, Intent().putExtra("result_file_path", file.path))
        }
        finish()
    }
}
