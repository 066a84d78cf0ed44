/*
 * Shows each Category's title as one row of item_category and calls onClick with that category
 * when the row is tapped.
 */
package kg.android.zhalalabadzharnama.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.model.Category

class CategoriesAdapter(val context: Context, val list: ArrayList<Category>, val onClick: (Category) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * No holder subclass is needed, because the row's root view is the TextView that binding casts
     * to.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false)) {}

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category = list[position]
        (holder.itemView as TextView).text = category.title
        // Set on every bind, so a recycled row reports the category it now shows.
        holder.itemView.setOnClickListener { onClick(category) }
    }
}
