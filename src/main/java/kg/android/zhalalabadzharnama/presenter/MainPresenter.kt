/*
 * Fetches the advertising info and passes its phone on only when the server sends one.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue

class MainPresenter(val view: MVPContract.MainView) : MVPContract.MainPresenter {

    override fun getPhone() = ApiClient.api.getAdvertise().enqueue({}) { it.phone?.let(view::setPhone) }
}
