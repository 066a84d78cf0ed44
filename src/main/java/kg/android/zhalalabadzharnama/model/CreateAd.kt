/*
 * An ad to upload, holding its fields and local photo files, which NewAdPresenter sends as
 * multipart.
 */
package kg.android.zhalalabadzharnama.model

import java.io.File

data class CreateAd(
    val id: Int?, val text: String, val price: Int, val currency: String, val category: Int,
    val isActive: Boolean, val mainImage: File, val phone1: String, val phone2: String,
    val whatsapp: String, val images: ArrayList<File>
)
