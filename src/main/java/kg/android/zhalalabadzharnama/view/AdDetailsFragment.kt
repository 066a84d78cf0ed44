/*
 * Shows one ad's text, price, phones and photos. onCreateView inflates the view and starts the
 * request, and setAd fills that same rootView once the ad arrives. A failed request leaves the
 * screen empty.
 */
package kg.android.zhalalabadzharnama.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.model.Ad
import kg.android.zhalalabadzharnama.presenter.AdDetailsPresenter
import kg.android.zhalalabadzharnama.presenter.MVPContract

/** One ad, loaded by the id that comes as a string under "adId". */
class AdDetailsFragment : Fragment(), MVPContract.AdDetailsView {

    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_ad_details, container, false)
        AdDetailsPresenter(this).getAd(requireArguments().getString("adId")!!)
        return rootView
    }

    override fun setAd(ad: Ad) {
        rootView.findViewById<TextView>(R.id.details_text).text = ad.text
        rootView.findViewById<TextView>(R.id.details_price).text = "${ad.price} ${ad.currency}"
        rootView.findViewById<TextView>(R.id.details_phones).text =
            listOf(ad.phone1, ad.phone2, ad.whatsapp?.takeIf { it.isNotEmpty() }?.let { "WhatsApp: $it" })
                .filter { !it.isNullOrEmpty() }.joinToString("\n")
        val images = rootView.findViewById<LinearLayout>(R.id.details_images)
        // 200 dp in pixels, for example 400 px on a screen of density 2.0; each photo gets a
        // square of that size.
        val size = (200 * rootView.resources.displayMetrics.density).toInt()
        // The main image comes first if there is one, then the extra images in their order.
        for (url in listOfNotNull(ad.mainImage) + ad.images.orEmpty()) {
            val image = ImageView(rootView.context)
            images.addView(image, size, size)
            Glide.with(rootView).load(url).into(image)
        }
    }
}
