/*
 * Declares the Retrofit calls to the ads server: paged ad lists, single ads, categories, the
 * advertising info, push registration and ad upload. Paths are relative to ApiClient.baseUrl, and
 * responses are parsed by its Gson with snake_case names.
 */
package kg.android.zhalalabadzharnama.api

import kg.android.zhalalabadzharnama.model.Ad
import kg.android.zhalalabadzharnama.model.AdsResponse
import kg.android.zhalalabadzharnama.model.Advertise
import kg.android.zhalalabadzharnama.model.Category
import kg.android.zhalalabadzharnama.model.FCMCreate
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /** A page of active ads, narrowed by a search text or a category and ordered by price ("asc"/"desc"). */
    @GET("ads/")
    fun getAds(
        @Query("page") page: Int, @Query("search") search: String? = null,
        @Query("sort") sort: String? = null, @Query("category") category: String? = null
    ): Call<AdsResponse>

    @GET("ads/{id}/")
    fun getAd(@Path("id") id: String): Call<Ad>

    @GET("categories/")
    fun getCategories(): Call<ArrayList<Category>>

    @GET("advertise/")
    fun getAdvertise(): Call<Advertise>

    @POST("fcm/")
    fun createFCM(@Body fcmCreate: FCMCreate): Call<Unit>

    @Multipart
    @POST("ads/")
    fun createAd(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<MultipartBody.Part>
    ): Call<Ad>
}
