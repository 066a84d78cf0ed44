/*
 * Drives the app through Robolectric the way a user would, against a local AdsServer started for
 * each test. start points ApiClient at the server, builds MainActivity and waits for the first
 * page of all ads. The tests then tap views, read the AdsAdapter's list and check what the server
 * recorded. Server replies come in on other threads and are posted to the paused main looper, so
 * waitFor keeps idling it until a condition holds or ten seconds pass.
 */
package kg.android.zhalalabadzharnama

import adsserver.AdsServer
import `in`.mayanknagwanshi.imagepicker.ImageSelectActivity
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.miguelcatalan.materialsearchview.MaterialSearchView
import java.io.File
import java.time.Duration
import kg.android.zhalalabadzharnama.adapter.AdsAdapter
import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.utils.PreferencesManager
import kg.android.zhalalabadzharnama.view.*
import kotlinx.android.synthetic.main.activity_new_ad.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** The app used as a user uses it: MainActivity started against the ads server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    // JUnit builds a new instance for each test, so each test gets a fresh server along with its
    // recorded devices, ads and media.
    private val server = AdsServer()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // This must come before the activity is built, because setting baseUrl rebuilds
        // ApiClient.api, which the presenters read on each call.
        ApiClient.baseUrl = server.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Ids 1, 2 and 3 are the first page of all ads, so every test starts with the main list
        // loaded.
        waitFor { ids() == listOf(1, 2, 3) }
    }

    @After
    fun stop() = server.stop()

    // Runs the tasks already posted to the main looper, including Retrofit callbacks.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper take the server's answers until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        do {
            idle()
            if (done()) return
            // Gives the network threads time to answer before the next check.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        fail("timed out")
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    // Since screens are added rather than replaced, this is the fragment added last, the one on
    // top.
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.main_frame)

    // This is the adapter's own list, so ids show exactly what the main screen holds.
    private fun ads() = (view<RecyclerView>(R.id.client_main_recyclerview).adapter as AdsAdapter).list

    private fun ids() = ads().map { it.id }

    private fun header(id: Int) = view<NavigationView>(R.id.main_nav_view).getHeaderView(0).findViewById<View>(id)

    // Triggers the toolbar menu item as if it had been tapped.
    private fun toolbarItem(id: Int) = view<Toolbar>(R.id.client_main_toolbar).menu.performIdentifierAction(id, 0)

    private fun back() {
        activity.onBackPressed()
        idle()
    }

    private fun clickItem(list: RecyclerView, position: Int) {
        // The row exists only once its page has arrived and been laid out.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Scrolls down to the bottom once the page that came last is laid out, as a user sees it. */
    private fun scrollToBottom() {
        val scroll = view<NestedScrollView>(R.id.main_nestedscroll)
        waitFor { !scroll.isLayoutRequested }
        // Going to the top first makes the jump to the bottom a real change of position even if
        // the view is already there, so a new scroll event is reported.
        scroll.scrollTo(0, 0)
        scroll.scrollTo(0, 100000)
    }

    private fun sortBy(id: Int) {
        toolbarItem(R.id.action_sort)
        // The sort dialog is the latest one shown, and id picks its ascending or descending
        // option.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    private fun clickAlertOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun startShowsMainScreenAndRegistersDevice() {
        assertTrue(top() is ClientMainFragment)
        assertEquals("Жарнамалар", view<Toolbar>(R.id.client_main_toolbar).title)
        // Registration is sent after start, and the server keeps it with snake_case keys as Gson
        // names them.
        waitFor { server.devices.isNotEmpty() }
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        assertEquals(token, server.devices[0]["registration_id"].asString)
        // Active, because the notification flag is on by default.
        assertTrue(server.devices[0]["active"].asBoolean)
    }

    @Test
    fun browseAppendsPagesUntilTheLastAndRefreshStartsOverWithAllAds() {
        scrollToBottom()
        // Pages come in sizes three, three and two: 3, then 6, then 8 ads.
        waitFor { ads().size == 6 }
        scrollToBottom()
        waitFor { ads().size == 8 }
        scrollToBottom() // past the last page nothing more is asked for
        // The progress bar is gone once no page request is pending.
        waitFor { view<ProgressBar>(R.id.page_progress).visibility == View.GONE }
        assertEquals((1..8).toList(), ids())

        sortBy(R.id.sort_bottom_desc)
        // Sorting starts over from page one, and the three highest prices belong to ids 5, 7 and
        // 2.
        waitFor { ids() == listOf(5, 7, 2) }
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it does
        // what a pull-to-refresh gesture does.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(view(R.id.client_main_swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh drops the sort and reloads page one of all ads.
        waitFor { ids() == listOf(1, 2, 3) }
        scrollToBottom()
        waitFor { ids() == (1..6).toList() }
    }

    @Test
    fun searchListsOnlyMatchingAdsPageByPage() {
        toolbarItem(R.id.action_search)
        val searchView = view<MaterialSearchView>(R.id.search_view)
        assertEquals(View.VISIBLE, searchView.visibility)
        val field = searchView.getChildAt(0) as EditText
        field.setText("велосипед")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Only ids 1, 4 and 6 match on the first page of results, and submitting closes the search
        // view.
        waitFor { ids() == listOf(1, 4, 6) }
        assertEquals(View.GONE, searchView.visibility)
        scrollToBottom()
        // The next page of the same search adds id 8.
        waitFor { ids() == listOf(1, 4, 6, 8) }
    }

    @Test
    fun sortOrdersByPricePageByPage() {
        val prices = listOf(4000, 9000, 12000, 15000, 20000, 25000, 30000, 50000)
        scrollToBottom() // the sort comes before this page of all ads is answered
        sortBy(R.id.sort_bottom_asc)
        // The sort cancels the all-ads page that the scroll requested, so that page never mixes
        // with the sorted list; the first three prices are 4000, 9000 and 12000.
        waitFor { ads().map { it.price } == prices.take(3) }
        scrollToBottom()
        waitFor { ads().map { it.price } == prices.take(6) }
        sortBy(R.id.sort_bottom_desc)
        // A new sort starts over: 50000, 30000 and 25000.
        waitFor { ads().map { it.price } == prices.reversed().take(3) }
    }

    private fun assertCategoryAdsOpened() {
        val fragment = top() as CategoryAdsFragment
        val list = view<RecyclerView>(R.id.category_ads_recyclerview)
        waitFor {
            // Scrolling on each poll fires onScrolled, which loads the next page once the grid is
            // at its end.
            list.scrollBy(0, 1000)
            // The first category holds ids 1, 4, 6 and 8.
            fragment.adsAdapter.list.map { it.id } == listOf(1, 4, 6, 8)
        }
    }

    @Test
    fun categoriesOpenTheirAdsFromStripAndDrawer() {
        clickItem(view(R.id.main_categories_recyclerview), 0)
        assertCategoryAdsOpened()
        // Back pops the added category screen, which leaves the main screen on top.
        back()
        assertTrue(top() is ClientMainFragment)

        // The drawer's categories item opens the full category list.
        header(R.id.categories_layout).performClick()
        idle()
        val list = view<RecyclerView>(R.id.categories_recyclerview)
        clickItem(list, 0)
        assertCategoryAdsOpened()
        back()
        // This time back returns to the category list it was opened from.
        assertTrue(top() is CategoriesFragment)
    }

    @Test
    fun tappingAnAdShowsItsDetails() {
        clickItem(view(R.id.client_main_recyclerview), 0)
        assertTrue(top() is AdDetailsFragment)
        // The details arrive after a request of their own.
        waitFor { view<TextView>(R.id.details_text).text.toString() == "Велосипед сатылат, жаңы" }
        assertEquals("9000 som", view<TextView>(R.id.details_price).text.toString())
        // setAd joins the two phones and the prefixed WhatsApp number with line breaks.
        assertEquals("0555111111\n0777111111\nWhatsApp: 0555111111", view<TextView>(R.id.details_phones).text.toString())
        // There is one image view per photo: the main image and the extra ones.
        assertEquals(2, view<LinearLayout>(R.id.details_images).childCount)
    }

    @Test
    fun notificationSwitchStoresFlagAndRegistersAgain() {
        val switch = header(R.id.notification_switch) as Switch
        assertTrue(switch.isChecked)
        // Switching off stores the flag and sends a new registration with active false.
        switch.performClick()
        assertFalse(PreferencesManager(activity).notif)
        waitFor { server.devices.lastOrNull()?.get("active")?.asBoolean == false }
    }

    @Test
    fun drawerItemsOpenCoveringScreensThatBackLeaves() {
        val drawer = view<DrawerLayout>(R.id.main_drawerlayout)
        // Opening and closing the drawer are animated; running computeScroll and idling 50 ms at a
        // time, 20 times, lets the animation finish.
        fun settle() = repeat(20) {
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // The home button opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        settle()
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        header(R.id.close_drawer_img).performClick()
        settle()
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))

        val screens = mapOf(
            R.id.for_ad_layout to AddFragment::class.java, R.id.categories_layout to CategoriesFragment::class.java,
            R.id.about_layout to AboutUsFragment::class.java, R.id.developers_layout to DevelopersFragment::class.java
        )
        for ((item, screen) in screens) {
            header(item).performClick()
            idle()
            assertTrue(screen.isInstance(top()))
            // The covering screen's root is clickable, so it takes taps itself instead of passing
            // them to any view beneath it.
            assertTrue(top()!!.requireView().isClickable)
            back()
            assertTrue(top() is ClientMainFragment)
        }
        val main = top()
        header(R.id.all_ads_layout).performClick()
        idle()
        // All ads puts a new main screen in place, which loads page one again.
        assertNotSame(main, top())
        waitFor { ids() == listOf(1, 2, 3) }
    }

    @Test
    fun shareOffersTheStoreLinkAsPlainText() {
        header(R.id.share_layout).performClick()
        // Robolectric records the started intent instead of launching it.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals(
            "https://play.google.com/store/apps/details?id=kg.android.zhalalabadzharnama",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun whatsappBannerOpensTheChatOnlyWithAStoredNumber() {
        // The number comes from the server and is set through MainActivity.setPhone.
        waitFor { view<TextView>(R.id.add_whatsapp_textview).text.toString() == "996555123456" }
        view<View>(R.id.add_layout).performClick()
        // The banner first asks for confirmation in an alert.
        clickAlertOk()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=996555123456"), chat.data)

        // Without a stored number, OK starts nothing and the alert closes.
        PreferencesManager(activity).phone = null
        view<View>(R.id.add_layout).performClick()
        clickAlertOk()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    private fun openNewAdForm(): NewAdActivity {
        header(R.id.for_ad_layout).performClick()
        idle()
        view<View>(R.id.add_button).performClick()
        // The form is built from the recorded intent, because Robolectric does not start it.
        val form = Robolectric.buildActivity(NewAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Four entries in the category spinner and a non-empty helper text show that both of the
        // form's requests were answered.
        waitFor { form.newad_category.count == 4 && form.newad_helper_text.text.isNotEmpty() }
        return form
    }

    @Test
    fun newAdIsCheckedThenUploadedWithItsPhotoAsNotActive() {
        val form = openNewAdForm()
        assertEquals("Жарнамаңыз модератор текшергенден кийин жарыяланат.", form.newad_helper_text.text.toString())
        assertEquals("Электроника", form.newad_category.getItemAtPosition(3))
        // Each press checks the next missing field and reports it in a toast: description first,
        // then price, then category.
        form.create_ad_button.performClick()
        assertEquals("Сүрөттөлүш бөлүгүн толтуруңуз!", ShadowToast.getTextOfLatestToast())
        form.newad_desc.setText("Ноутбук HP")
        form.newad_phone1.setText("0555000000")
        // This is above Int.MAX_VALUE (2147483647), the type of CreateAd.price.
        form.newad_price.setText("99999999999")
        form.create_ad_button.performClick()
        assertEquals("Бааны туура жазыңыз!", ShadowToast.getTextOfLatestToast())
        form.newad_price.setText("40000")
        form.create_ad_button.performClick()
        assertEquals("Категория тандаңыз!", ShadowToast.getTextOfLatestToast())
        form.newad_category.setSelection(3)

        form.newad_main_image.performClick()
        // The photo slot opens a dialog whose add_photo button starts the image picker for a
        // result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_photo).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImageSelectActivity::class.java, pick.intent).setup().get()
        // The picker itself asks for content with ACTION_GET_CONTENT.
        val gallery = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val photo = Uri.fromFile(File("stubs/server/media/photo.png"))
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(photo))
        // The picker's result is handed back to the form, as the system would do on return.
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        form.create_ad_button.performClick()
        // The alert that follows a successful upload appears along with the new ad on the server.
        waitFor { server.ads.size == 10 && ShadowAlertDialog.getLatestAlertDialog() != null }
        val ad = server.ads.last()
        assertEquals("Ноутбук HP", ad["text"].asString)
        assertEquals(40000, ad["price"].asInt)
        assertEquals("som", ad["currency"].asString)
        assertEquals(3, ad["category"].asInt)
        // The form sends new ads with isActive false.
        assertFalse(ad["is_active"].asBoolean)
        // The main_image path names a stored file with content, so the photo part was uploaded.
        assertTrue(server.media[ad["main_image"].asString]!!.isNotEmpty())
        clickAlertOk()
        // OK on the success alert closes the form.
        assertTrue(form.isFinishing)
    }

    @Test
    fun newAdThatTheServerCannotTakeGivesTheErrorToast() {
        val form = openNewAdForm()
        form.newad_desc.setText("Ноутбук HP")
        form.newad_phone1.setText("0555000000")
        form.newad_category.setSelection(1)
        // With the server down the upload fails and reaches setAdCreateFailed through onError.
        server.stop()
        form.create_ad_button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка сервера!" }
        // The form stays open so the entries can be sent again.
        assertFalse(form.isFinishing)
    }
}
