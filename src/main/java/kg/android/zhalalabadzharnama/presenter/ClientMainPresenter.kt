/*
 * Loads the main screen's data: categories, pages of all, searched or sorted ads, and the push
 * registration. Only ad list requests go through load, so at most one of them is pending and a
 * newer one cancels it. Category and registration calls run on their own.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue
import kg.android.zhalalabadzharnama.model.AdsResponse
import kg.android.zhalalabadzharnama.model.FCMCreate
import retrofit2.Call

class ClientMainPresenter(val view: MVPContract.ClientMainView) : MVPContract.ClientMainPresenter {

    private var adsCall: Call<AdsResponse>? = null

    /** Cancels the ads request still on its way, so a page asked for before a change of mode is never shown. */
    private fun Call<AdsResponse>.load(onSuccess: (AdsResponse) -> Unit) {
        adsCall?.cancel()
        adsCall = this
        // A canceled call still ends in onError, so this check keeps a cancel made on purpose from
        // being shown as a failure.
        enqueue({ if (!isCanceled) view.setAdsFailed() }, onSuccess)
    }

    override fun getCategories() = ApiClient.api.getCategories().enqueue({}, view::initCategories)

    override fun getAllAds(page: Int) = ApiClient.api.getAds(page).load(view::initAllAds)

    override fun getSearchedAds(search: String, page: Int) =
        ApiClient.api.getAds(page, search = search).load(view::initSearchedAds)

    override fun getSortedAds(sort: String, page: Int) =
        ApiClient.api.getAds(page, sort = sort).load(view::initSortedAds)

    override fun createFCM(fcmCreate: FCMCreate) = ApiClient.api.createFCM(fcmCreate).enqueue({}) {}
}
