/*
 * Groups the view and presenter interfaces for each screen. A view creates its presenter and calls
 * a get method. The presenter answers by calling one of the view's set or init methods once the
 * server replies, and ApiClient posts those callbacks to the main looper.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.model.Ad
import kg.android.zhalalabadzharnama.model.AdsResponse
import kg.android.zhalalabadzharnama.model.Advertise
import kg.android.zhalalabadzharnama.model.Category
import kg.android.zhalalabadzharnama.model.CreateAd
import kg.android.zhalalabadzharnama.model.FCMCreate

interface MVPContract {

    interface MainView { fun setPhone(phone: String) }
    interface MainPresenter { fun getPhone() }

    /**
     * Each of getAllAds, getSearchedAds and getSortedAds has its own init callback here, while a
     * failure of any of them goes to the single setAdsFailed.
     */
    interface ClientMainView {
        fun initAllAds(adsResponse: AdsResponse)
        fun initCategories(categories: ArrayList<Category>)
        fun initSearchedAds(adsResponse: AdsResponse)
        fun initSortedAds(adsResponse: AdsResponse)
        fun setAdsFailed()
    }

    interface ClientMainPresenter {
        fun getCategories()
        fun getAllAds(page: Int)
        fun getSearchedAds(search: String, page: Int)
        fun getSortedAds(sort: String, page: Int)
        fun createFCM(fcmCreate: FCMCreate)
    }

    interface CategoriesView { fun initCategories(categories: ArrayList<Category>) }
    interface CategoriesPresenter { fun getCategories() }

    interface CategoryAdsView {
        fun initAds(adsResponse: AdsResponse)
        fun setAdsFailed()
    }
    interface CategoryAdsPresenter { fun getCategoryAds(id: String, page: Int) }

    interface AdDetailsView { fun setAd(ad: Ad) }
    interface AdDetailsPresenter { fun getAd(id: String) }

    /**
     * setAdCreated and setAdCreateFailed are the two outcomes of createNewAd.
     */
    interface NewAdView {
        fun setAdvertiseInfo(advertise: Advertise)
        fun setCategories(categories: ArrayList<Category>)
        fun setAdCreated()
        fun setAdCreateFailed()
    }

    interface NewAdPresenter {
        fun getAdvertiseInfo()
        fun getCategories()
        fun createNewAd(ad: CreateAd)
    }
}
