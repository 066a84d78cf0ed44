/*
 * Shows the client home screen: a horizontal strip of categories and a two-column grid of ads
 * loaded page by page through ClientMainPresenter, which calls back into initCategories,
 * initAllAds, initSearchedAds and initSortedAds. The fields nextPage, isAsc, isDesc, isSearched
 * and search hold the listing state. Pull-to-refresh, a search submit, a sort choice and a
 * category tap each reset nextPage to 1 and choose which feed the scroll listener keeps paging.
 * onCreateView must run before the other members, because it builds the drawer toggle, the
 * adapter, the grid layout manager and the presenter that they use. Drawer entries open other
 * fragments in main_frame, and the Firebase instance token is sent with the notification
 * preference each time the view is created and each time the switch is tapped.
 */
package kg.android.zhalalabadzharnama.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.miguelcatalan.materialsearchview.MaterialSearchView

import java.util.ArrayList

import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.adapter.AdsAdapter
import kg.android.zhalalabadzharnama.adapter.CategoriesAdapter
import kg.android.zhalalabadzharnama.model.AdsResponse
import kg.android.zhalalabadzharnama.model.Category
import kg.android.zhalalabadzharnama.model.FCMCreate
import kg.android.zhalalabadzharnama.presenter.ClientMainPresenter
import kg.android.zhalalabadzharnama.presenter.MVPContract
import kg.android.zhalalabadzharnama.utils.PreferencesManager

class ClientMainFragment : Fragment(), MVPContract.ClientMainView {

    lateinit var rootView: View
    /**
     * Set in onAttach. Later code casts it to Activity and FragmentActivity, so the host has to be
     * a FragmentActivity.
     */
    lateinit var mContext: Context
    lateinit var clientMainPresenter: MVPContract.ClientMainPresenter
    lateinit var adsAdapter: AdsAdapter
    /**
     * Page number to request next. It starts at 1 and is taken from each response's next link. It
     * becomes 0 once a response has no next link, which stops further paging.
     */
    var nextPage: Int = 1
    lateinit var mToggle: ActionBarDrawerToggle
    /**
     * The handlers in this class switch on at most one of isAsc, isDesc and isSearched at a time.
     * When all are false, the scroll listener pages the unfiltered feed.
     */
    var isAsc: Boolean = false
    var isDesc: Boolean = false
    var isSearched: Boolean = false
    /**
     * The last submitted query, sent again with each later page of search results.
     */
    var search: String = ""
    /**
     * Created in initAdsAdapter. The scroll listener reads its item counts to decide when to load
     * more.
     */
    lateinit var layoutManager: GridLayoutManager

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_client_main, container, false)
        val toolbar = rootView.findViewById<Toolbar>(R.id.client_main_toolbar)
        toolbar.title = "Жарнамалар"

        // The token request completes asynchronously. Its callback uses clientMainPresenter, which
        // is assigned further down in this method.
        getDeviceToken()
        // Makes the fragment receive onCreateOptionsMenu, which binds the search menu item to the
        // search view inside rootView.
        setHasOptionsMenu(true)
        (requireActivity() as AppCompatActivity).setSupportActionBar(rootView.findViewById(R.id.client_main_toolbar))
        (requireActivity() as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Builds mToggle, which onOptionsItemSelected relies on, so this call has to come before
        // any menu item can be selected.
        initSideNavView()
        val sideView = rootView.findViewById<NavigationView>(R.id.main_nav_view).getHeaderView(0)
        val pref = PreferencesManager(mContext)
        // The switch shows the stored preference when the view opens.
        sideView.findViewById<Switch>(R.id.notification_switch).isChecked = pref.notif
        rootView.findViewById<SwipeRefreshLayout>(R.id.client_main_swipe)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {

                    // A refresh goes back to the unfiltered first page and clears every mode flag.
                    // The spinner is hidden right away instead of waiting for the response.
                    nextPage = 1
                    clientMainPresenter.getAllAds(nextPage)
                    adsAdapter.clearAds()
                    isAsc = false
                    isDesc = false
                    isSearched = false
                    rootView.findViewById<SwipeRefreshLayout>(R.id.client_main_swipe).isRefreshing =
                        false
                }

            })
        sideView.findViewById<Switch>(R.id.notification_switch).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The switch has already changed state when the click arrives. The new value is
                // stored first, so getDeviceToken sends the registration with the updated flag.
                if (sideView.findViewById<Switch>(R.id.notification_switch).isChecked) {
                    pref.notif = true
                    getDeviceToken()
                } else {
                    pref.notif = false
                    getDeviceToken()
                }
            }
        })

        // The presenter and the adapter have to exist before getAllAds, because the response is
        // delivered to initAllAds, which fills adsAdapter.
        clientMainPresenter = ClientMainPresenter(this)
        clientMainPresenter.getCategories()
        initAdsAdapter()
        clientMainPresenter.getAllAds(nextPage)

        rootView.findViewById<TextView>(R.id.add_whatsapp_textview).text = pref.phone

        rootView.findViewById<ConstraintLayout>(R.id.add_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showInfoAlert()
            }

        })
        rootView.findViewById<MaterialSearchView>(R.id.search_view)
            .setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
                // A new query clears the grid, sets search mode and starts again at page 1. The
                // query is kept in search so later pages use it too.
                override fun onQueryTextSubmit(query: String): Boolean {
                    isAsc = false
                    isDesc = false
                    isSearched = true
                    search = query
                    nextPage = 1
                    adsAdapter.clearAds()
                    clientMainPresenter.getSearchedAds(query, nextPage)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {

                    return false
                }

            })
        rootView.findViewById<NestedScrollView>(R.id.main_nestedscroll)
            .setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                if (v!!.getChildAt(v.childCount - 1) != null) {
                    // Checks that the view has reached the bottom while scrolling down. For
                    // example, with content 3000 px tall and a view 1200 px tall, scrollY 1800 or
                    // more counts as the bottom.
                    if (scrollY >= v.getChildAt(v.childCount - 1)
                            .measuredHeight - v.measuredHeight && scrollY > oldScrollY
                    ) {
                        val visibleItemCount = layoutManager.childCount
                        val totalItemsCount = layoutManager.itemCount
                        val firstVisibleItemPosition =
                            layoutManager.findFirstVisibleItemPosition()
                        // Example: 4 children in the layout manager, first visible position 6 and
                        // 10 items makes 4 + 6 >= 10, so the next page is requested. Once nextPage
                        // is 0 the last page is in and nothing more is asked for.
                        if (nextPage != 0 && visibleItemCount + firstVisibleItemPosition >= totalItemsCount) {
                            // Search mode is checked before the sort modes. Each branch shows the
                            // page spinner and asks for nextPage in the current mode.
                            if (isSearched) {
                                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility =
                                    View.VISIBLE
                                clientMainPresenter.getSearchedAds(search, nextPage)
                            } else if (isAsc) {
                                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility =
                                    View.VISIBLE
                                clientMainPresenter.getSortedAds("asc", nextPage)
                            } else if (isDesc) {
                                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility =
                                    View.VISIBLE
                                clientMainPresenter.getSortedAds("desc", nextPage)
                            } else {
                                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility =
                                    View.VISIBLE
                                clientMainPresenter.getAllAds(nextPage)
                            }
                        }
                    }

                }
            }

        return rootView
    }

    private fun initAdsAdapter() {
        // Tapping an ad opens AdDetailsFragment with the ad's id, as a string, under the key
        // "adId".
        adsAdapter = AdsAdapter(mContext, ArrayList()) {
            val bundle = Bundle()
            bundle.putString("adId", it.id.toString())
            val adDetailsFragment = AdDetailsFragment()
            adDetailsFragment.arguments = bundle
            addFragment(adDetailsFragment)
        }
        layoutManager = GridLayoutManager(mContext, 2)
        rootView.findViewById<RecyclerView>(R.id.client_main_recyclerview).layoutManager =
            layoutManager
        rootView.findViewById<RecyclerView>(R.id.client_main_recyclerview).adapter = adsAdapter

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.action_search)
        // Connects the toolbar's search item to the MaterialSearchView, so tapping the item opens
        // the search field.
        rootView.findViewById<MaterialSearchView>(R.id.search_view).setMenuItem(item)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The sort item opens the bottom sheet but does not return here, so the item still goes on
        // to mToggle and to super.
        if (item.itemId == R.id.action_sort) {
            initSortBottomSheet()
        }
        // mToggle handles the home button, which opens or closes the drawer.
        if (mToggle.onOptionsItemSelected(item)) return true
        return super.onOptionsItemSelected(item)
    }

    private fun initSideNavView() {
        val activity = mContext as Activity
        // Links the drawer to the action bar's home button that onCreateView enabled. syncState
        // sets the indicator to match the drawer's current state.
        mToggle = ActionBarDrawerToggle(
            activity,
            rootView.findViewById(R.id.main_drawerlayout),
            R.string.open_text,
            R.string.close_text
        )
        rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout).addDrawerListener(mToggle)
        mToggle.syncState()
        val headerView = rootView.findViewById<NavigationView>(R.id.main_nav_view).getHeaderView(0)
        headerView.findViewById<ImageView>(R.id.close_drawer_img)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)
                }

            })
        // Each drawer entry closes the drawer with animation before it opens its screen.
        headerView.findViewById<ConstraintLayout>(R.id.for_ad_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)
                    addFragment(AddFragment())
                }

            })
        headerView.findViewById<ConstraintLayout>(R.id.categories_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)
                    addFragment(CategoriesFragment())
                }

            })
        headerView.findViewById<ConstraintLayout>(R.id.all_ads_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)

                    // "All ads" goes through replaceFragment with a new ClientMainFragment,
                    // instead of stacking one on top.
                    replaceFragment(ClientMainFragment())
                }

            })
        headerView.findViewById<ConstraintLayout>(R.id.about_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)
                    addFragment(AboutUsFragment())
                }

            })
        headerView.findViewById<ConstraintLayout>(R.id.developers_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)
                    addFragment(DevelopersFragment())
                }

            })
        headerView.findViewById<ConstraintLayout>(R.id.share_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    rootView.findViewById<DrawerLayout>(R.id.main_drawerlayout)
                        .closeDrawer(Gravity.LEFT, true)
                    shareAppLink()
                }

            })
    }

    /**
     * Adds the fragment over this one in main_frame and records the step on the back stack, so
     * Back removes it and shows this screen again.
     */
    private fun addFragment(fragment: Fragment) {
        (mContext as FragmentActivity).supportFragmentManager.beginTransaction()
            .add(R.id.main_frame, fragment).addToBackStack(null).commit()
    }

    /**
     * Opens the system chooser to share the app's store link as plain text.
     */
    private fun shareAppLink() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=kg.android.zhalalabadzharnama"
        )
        startActivity(
            Intent.createChooser(
                sharingIntent,
                getString(R.string.share_app_text)
            )
        )
    }

    /**
     * The fragment's class name serves as the back-stack name. If an entry with that name exists,
     * the stack is popped back to it. Otherwise the fragment replaces the contents of main_frame
     * without a back-stack entry.
     */
    private fun replaceFragment(newfragment: Fragment) {
        val backStateName = newfragment.javaClass.name
        val manager = requireFragmentManager()

        // With flags 0, the named entry itself stays and only the entries above it are removed.
        // Entries added by addFragment have no name, so they never match here.
        val fragmentPopped = manager.popBackStackImmediate(backStateName, 0)

        if (!fragmentPopped) {
            val ft = manager.beginTransaction()
            ft.replace(R.id.main_frame, newfragment)
            ft.commit()
        }
    }

    private fun initSortBottomSheet() {
        // The view is inflated without a parent because the BottomSheetDialog becomes its
        // container.
        @SuppressLint("InflateParams") val view =
            layoutInflater.inflate(R.layout.sort_bottom_sheet, null)

        val dialog = BottomSheetDialog(mContext)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.sort_bottom_asc).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Each sort choice clears the grid, switches to that sort mode only and loads its
                // page 1.
                nextPage = 1
                isAsc = true
                isDesc = false
                adsAdapter.clearAds()
                isSearched = false
                clientMainPresenter.getSortedAds("asc", nextPage)
                dialog.dismiss()
            }
        })
        view.findViewById<TextView>(R.id.sort_bottom_desc).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                nextPage = 1
                isAsc = false
                isDesc = true
                adsAdapter.clearAds()
                isSearched = false
                clientMainPresenter.getSortedAds("desc", nextPage)
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Fetches the Firebase instance token and registers it through the presenter, together with
     * the current notification preference.
     */
    private fun getDeviceToken() {
        val instanceId = FirebaseInstanceId.getInstance()

        instanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                // On failure the error is only logged and no registration is sent.
                if (!task.isSuccessful) {
                    Log.w("ContentValues", "getInstanceId failed", task.exception)
                    return
                }

                val token = task.result?.token
                val pref = PreferencesManager(mContext)
                // Sends the token with fixed "user" and "android" values and the current notif
                // flag.
                val fcmCreate = FCMCreate("user", "user", pref.notif, token.toString(), "android")
                clientMainPresenter.createFCM(fcmCreate)
            }

        })

    }

    /**
     * Gets each page of the unfiltered feed. It appends the results and advances nextPage from the
     * response's next link.
     */
    override fun initAllAds(adsResponse: AdsResponse) {
        if (adsResponse.next != null) {
            // Takes the text after the last '='. For example, a next link ending in "page=3" gives
            // "3". Text that is not a number makes toInt throw.
            val page = adsResponse.next!!.substringAfterLast('=')

            // Skips repeated responses. If two scroll events both asked for page 2, the first
            // response ending in "=3" sets nextPage to 3, and the second fails 3 > 3 and is
            // dropped. The spinners are hidden only when a page is accepted.
            if (page.toInt() > nextPage) {
                nextPage = page.toInt()
                adsAdapter.addNewAds(adsResponse.results)
                adsAdapter.notifyDataSetChanged()
                rootView.findViewById<ProgressBar>(R.id.ads_progress).visibility = View.GONE
                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE
            }

        } else {
            // No next link means this is the last page, and nextPage 0 stops further requests.
            nextPage = 0
            // Appends the last page only while the adapter holds fewer items than the total. For
            // example, count 25 with 20 items shown adds the rest, but a repeated final response
            // arriving at 25 items is skipped.
            if (adsResponse.count != adsAdapter.itemCount) {
                adsAdapter.addNewAds(adsResponse.results)
                adsAdapter.notifyDataSetChanged()
            }
            rootView.findViewById<ProgressBar>(R.id.ads_progress).visibility = View.GONE
            rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE

        }


    }

    /**
     * Fills the horizontal category strip. Tapping a category resets the listing state and swaps
     * in CategoryAdsFragment, with the category id under "id".
     */
    override fun initCategories(categories: ArrayList<Category>) {
        val categoriesAdapter = CategoriesAdapter(mContext, categories) {
            val categoryAdsFragment = CategoryAdsFragment()
            val bundle = Bundle()
            bundle.putString("id", it.id.toString())
            categoryAdsFragment.arguments = bundle
            isSearched = false
            isAsc = false
            isDesc = false
            nextPage = 1
            // Uses replace, not add, and records it on the back stack so Back returns to this
            // screen.
            requireFragmentManager().beginTransaction()
                .replace(R.id.main_frame, categoryAdsFragment).addToBackStack(null).commit()
        }
        rootView.findViewById<RecyclerView>(R.id.main_categories_recyclerview).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rootView.findViewById<RecyclerView>(R.id.main_categories_recyclerview).adapter =
            categoriesAdapter


    }

    /**
     * Handles search pages the same way initAllAds handles the unfiltered feed, including the
     * duplicate guard and the last-page rule.
     */
    override fun initSearchedAds(adsResponse: AdsResponse) {
        if (adsResponse.next != null) {
            val page = adsResponse.next!!.substringAfterLast('=')

            if (page.toInt() > nextPage) {
                nextPage = page.toInt()
                adsAdapter.addNewAds(adsResponse.results)
                adsAdapter.notifyDataSetChanged()
                rootView.findViewById<ProgressBar>(R.id.ads_progress).visibility = View.GONE
                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE
            }

        } else {
            nextPage = 0
            if (adsResponse.count != adsAdapter.itemCount) {
                adsAdapter.addNewAds(adsResponse.results)
                adsAdapter.notifyDataSetChanged()
            }
            rootView.findViewById<ProgressBar>(R.id.ads_progress).visibility = View.GONE
            rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE

        }

    }

    /**
     * Handles sorted pages the same way initAllAds does, for both asc and desc.
     */
    override fun initSortedAds(adsResponse: AdsResponse) {
        if (adsResponse.next != null) {
            val page = adsResponse.next!!.substringAfterLast('=')

            if (page.toInt() > nextPage) {
                nextPage = page.toInt()
                adsAdapter.addNewAds(adsResponse.results)
                adsAdapter.notifyDataSetChanged()
                rootView.findViewById<ProgressBar>(R.id.ads_progress).visibility = View.GONE
                rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE
            }

        } else {
            nextPage = 0
            if (adsResponse.count != adsAdapter.itemCount) {
                adsAdapter.addNewAds(adsResponse.results)
                adsAdapter.notifyDataSetChanged()
            }
            rootView.findViewById<ProgressBar>(R.id.ads_progress).visibility = View.GONE
            rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE

        }

    }

    /**
     * Hides only the paging spinner. The first-load spinner ads_progress is left as it is.
     */
    override fun setAdsFailed() {
        rootView.findViewById<ProgressBar>(R.id.page_progress).visibility = View.GONE
    }

    /**
     * Explains how to post an ad. OK opens a WhatsApp chat with the stored phone number, when one
     * is stored.
     */
    private fun showInfoAlert() {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("Эскертүү!")
        builder.setMessage("Жарыя берүү үчүн What's App номерге жарыяңызды жөнөтүңүз. Сиздин жарыяңыз жарнама акысын төлөгөндөн кийин чыгарылат!")
        builder.setPositiveButton("OK", object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                val pref = PreferencesManager(mContext)
                if(pref.phone != null) {
                    val uri =
                        Uri.parse("https://api.whatsapp.com/send?phone=${pref.phone}")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
                // The dialog is dismissed whether or not a phone number was found.
                di!!.dismiss()
            }

        })
        builder.setCancelable(true)
        builder.show()
    }
}
