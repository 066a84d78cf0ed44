/*
 * Fetches one ad by id and hands it to the view; a failure is ignored.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue

class AdDetailsPresenter(val view: MVPContract.AdDetailsView) : MVPContract.AdDetailsPresenter {

    override fun getAd(id: String) = ApiClient.api.getAd(id).enqueue({}, view::setAd)
}
