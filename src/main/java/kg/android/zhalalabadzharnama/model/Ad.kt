/*
 * One ad from the server; Gson maps fields such as mainImage to main_image.
 */
package kg.android.zhalalabadzharnama.model

data class Ad(
    val id: Int, val text: String, val price: Int, val currency: String, val category: Int,
    val isActive: Boolean, val mainImage: String?, val phone1: String?, val phone2: String?,
    val whatsapp: String?, val images: List<String>?
)
