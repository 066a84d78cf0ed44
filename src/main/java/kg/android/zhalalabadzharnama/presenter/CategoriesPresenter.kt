/*
 * Fetches the category list for the categories screen; on failure the view gets nothing.
 */
package kg.android.zhalalabadzharnama.presenter

import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.api.enqueue

class CategoriesPresenter(val view: MVPContract.CategoriesView) : MVPContract.CategoriesPresenter {

    override fun getCategories() = ApiClient.api.getCategories().enqueue({}, view::initCategories)
}
