/*
 * Shows a category's ads in a two-column grid and loads them page by page. The first page is
 * requested at creation, and after that the scroll listener requests the next page when the grid
 * cannot scroll any further down. nextPage and loading carry the state between a request and its
 * answer: initAds moves to the next page and clears loading, while setAdsFailed only clears
 * loading.
 */
package kg.android.zhalalabadzharnama.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.adapter.AdsAdapter
import kg.android.zhalalabadzharnama.model.AdsResponse
import kg.android.zhalalabadzharnama.presenter.CategoryAdsPresenter
import kg.android.zhalalabadzharnama.presenter.MVPContract

/** The ads of the category whose id comes as a string under "id", a page more each time the list ends. */
class CategoryAdsFragment : Fragment(), MVPContract.CategoryAdsView {

    lateinit var rootView: View
    lateinit var adsAdapter: AdsAdapter
    lateinit var categoryAdsPresenter: MVPContract.CategoryAdsPresenter
    /** As on the main screen: the number after the last '=' of `next`, 0 once a page has no `next`. */
    var nextPage = 1
    /**
     * True while a page request is pending, so repeated scroll events request that page only once.
     */
    var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_category_ads, container, false)
        categoryAdsPresenter = CategoryAdsPresenter(this)
        // Tapping an ad adds its details screen on top, with the id as a string under "adId", the
        // key AdDetailsFragment reads.
        adsAdapter = AdsAdapter(rootView.context, ArrayList()) {
            val bundle = Bundle()
            bundle.putString("adId", it.id.toString())
            val adDetailsFragment = AdDetailsFragment()
            adDetailsFragment.arguments = bundle
            parentFragmentManager.beginTransaction()
                .add(R.id.main_frame, adDetailsFragment).addToBackStack(null).commit()
        }
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.category_ads_recyclerview)
        recyclerView.layoutManager = GridLayoutManager(rootView.context, 2)
        recyclerView.adapter = adsAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loading stops after a page with no next link (nextPage 0). After a failure the
                // same page is requested again on the next scroll, because the page number has not
                // changed.
                if (!loading && nextPage > 0 && !recyclerView.canScrollVertically(1)) loadNextPage()
            }
        })
        loadNextPage()
        return rootView
    }

    private fun loadNextPage() {
        loading = true
        categoryAdsPresenter.getCategoryAds(requireArguments().getString("id")!!, nextPage)
    }

    override fun initAds(adsResponse: AdsResponse) {
        nextPage = adsResponse.next?.substringAfterLast('=')?.toInt() ?: 0
        adsAdapter.addNewAds(adsResponse.results)
        adsAdapter.notifyDataSetChanged()
        loading = false
    }

    override fun setAdsFailed() {
        loading = false
    }
}
