/*
 * Binds a list of Ad objects to item_ad cards and reports taps through onClick. The adapter keeps
 * the list it was given and changes it in place, so a caller holding the same list sees every page
 * added or cleared. addNewAds leaves notifying to the caller, while clearAds notifies by itself.
 */
package kg.android.zhalalabadzharnama.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.model.Ad

class AdsAdapter(val context: Context, val list: ArrayList<Ad>, val onClick: (Ad) -> Unit) :
    RecyclerView.Adapter<AdsAdapter.ViewHolder>() {

    /**
     * Looks up the three views once per holder, so binding only has to set their content.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.ad_image)
        val price: TextView = view.findViewById(R.id.ad_price)
        val text: TextView = view.findViewById(R.id.ad_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ad, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ad = list[position]
        // For price 9000 and currency "som" this shows "9000 som".
        holder.price.text = "${ad.price} ${ad.currency}"
        holder.text.text = ad.text
        Glide.with(context).load(ad.mainImage).placeholder(R.drawable.add_placeholder).into(holder.image)
        holder.itemView.setOnClickListener { onClick(ad) }
    }

    /** Appends a page; the caller notifies the change. */
    fun addNewAds(ads: List<Ad>) {
        list.addAll(ads)
    }

    fun clearAds() {
        list.clear()
        notifyDataSetChanged()
    }
}
