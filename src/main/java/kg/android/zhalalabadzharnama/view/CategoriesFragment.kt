/*
 * Lists all categories and opens a category's ads on tap. The request starts in onCreateView, and
 * initCategories builds the list once the categories arrive. The ads screen is added over this one
 * in main_frame and put on the back stack, so back removes it and this list shows again as it was.
 */
package kg.android.zhalalabadzharnama.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.adapter.CategoriesAdapter
import kg.android.zhalalabadzharnama.model.Category
import kg.android.zhalalabadzharnama.presenter.CategoriesPresenter
import kg.android.zhalalabadzharnama.presenter.MVPContract

class CategoriesFragment : Fragment(), MVPContract.CategoriesView {

    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_categories, container, false)
        CategoriesPresenter(this).getCategories()
        return rootView
    }

    /** Tapping a category opens its ads on top of this list, passing the id as a string under "id". */
    override fun initCategories(categories: ArrayList<Category>) {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.categories_recyclerview)
        // The layout manager and adapter are set only here, after the data has arrived; until then
        // the list stays empty.
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        recyclerView.adapter = CategoriesAdapter(rootView.context, categories) {
            val categoryAdsFragment = CategoryAdsFragment()
            val bundle = Bundle()
            // CategoryAdsFragment reads this key with getString("id")!!, so it must be present.
            bundle.putString("id", it.id.toString())
            categoryAdsFragment.arguments = bundle
            parentFragmentManager.beginTransaction()
                .add(R.id.main_frame, categoryAdsFragment).addToBackStack(null).commit()
        }
    }
}
