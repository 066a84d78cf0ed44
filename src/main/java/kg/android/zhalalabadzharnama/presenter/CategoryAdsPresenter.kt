/*
 * Requests one page of a category's ads; the page goes to initAds and any failure goes to
 * setAdsFailed.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue

class CategoryAdsPresenter(val view: MVPContract.CategoryAdsView) : MVPContract.CategoryAdsPresenter {

    override fun getCategoryAds(id: String, page: Int) =
        ApiClient.api.getAds(page, category = id).enqueue(view::setAdsFailed, view::initAds)
}
