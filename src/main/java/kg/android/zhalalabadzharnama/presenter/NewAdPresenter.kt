/*
 * Serves the new ad form: it loads the advertising text and the categories, and it uploads a
 * filled CreateAd, telling the view whether it was created or failed.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue
import kg.android.zhalalabadzharnama.model.CreateAd
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class NewAdPresenter(val view: MVPContract.NewAdView) : MVPContract.NewAdPresenter {

    override fun getAdvertiseInfo() = ApiClient.api.getAdvertise().enqueue({}, view::setAdvertiseInfo)

    override fun getCategories() = ApiClient.api.getCategories().enqueue({}, view::setCategories)

    /** Sends the ad's fields and its picked photos (an empty slot is no file) in one multipart request. */
    override fun createNewAd(ad: CreateAd) {
        // Each value is sent as its toString() text, so price 40000 becomes "40000" and isActive
        // false becomes "false".
        val fields = mapOf(
            "text" to ad.text, "price" to ad.price, "currency" to ad.currency, "category" to ad.category,
            "is_active" to ad.isActive, "phone1" to ad.phone1, "phone2" to ad.phone2, "whatsapp" to ad.whatsapp
        ).mapValues { it.value.toString().toRequestBody() }
        // The main image goes first under main_image, then each extra photo under images; any slot
        // whose File is not an existing file is dropped.
        val files = (listOf("main_image" to ad.mainImage) + ad.images.map { "images" to it })
            .filter { it.second.isFile }
            .map { (name, file) ->
                MultipartBody.Part.createFormData(name, file.name, file.asRequestBody("image/jpeg".toMediaType()))
            }
        ApiClient.api.createAd(fields, files).enqueue(view::setAdCreateFailed) { view.setAdCreated() }
    }
}
