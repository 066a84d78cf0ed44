package kg.android.zhalalabadzharnama.api

import android.os.Handler
import android.os.Looper
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    /** The ads server's address, on this machine; the host that runs the app may point it elsewhere. */
    var baseUrl = "http://127.0.0.1:8000/"
        set(value) {
            field = value
            api = create(value)
        }

    var api = create(baseUrl)
        private set

    private fun create(url: String): ApiService = Retrofit.Builder().baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .callbackExecutor(Handler(Looper.getMainLooper())::post)
        .build().create(ApiService::class.java)
}

/** Enqueues the call: [onSuccess] gets the body of a successful response, [onError] is called otherwise. */
fun <T> Call<T>.enqueue(onError: () -> Unit, onSuccess: (T) -> Unit) = enqueue(object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        if (response.isSuccessful && body != null) onSuccess(body) else onError()
    }

    override fun onFailure(call: Call<T>, t: Throwable) = onError()
})
