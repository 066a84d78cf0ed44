package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue
import kg.android.zhalalabadzharnama.model.FCMCreate

class ClientMainPresenter(val view: MVPContract.ClientMainView) : MVPContract.ClientMainPresenter {

    override fun getCategories() = ApiClient.api.getCategories().enqueue({}, view::initCategories)

    override fun getAllAds(page: Int) = ApiClient.api.getAds(page).enqueue(view::setAdsFailed, view::initAllAds)

    override fun getSearchedAds(search: String, page: Int) =
        ApiClient.api.getAds(page, search = search).enqueue(view::setAdsFailed, view::initSearchedAds)

    override fun getSortedAds(sort: String, page: Int) =
        ApiClient.api.getAds(page, sort = sort).enqueue(view::setAdsFailed, view::initSortedAds)

    override fun createFCM(fcmCreate: FCMCreate) = ApiClient.api.createFCM(fcmCreate).enqueue({}) {}
}
