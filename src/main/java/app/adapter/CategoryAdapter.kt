/*
 * Lists categories. Each row shows an image that Glide loads from paramc, with the name paramb,
 * and a tap on the card goes to a CategoryClickListener. onCreateViewHolder saves the parent group
 * so that binding can give Glide its context.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

class CategoryAdapter(
    val activity: Activity,
    val items: ArrayList<DataDetails>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * RecyclerView always creates a holder before binding it, so this is set before
     * onBindViewHolder reads it.
     */
    lateinit var parentViewGroup: ViewGroup

    inner class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = itemView.findViewById(R.id.ivCategoryImage)
        val nameText: TextView = itemView.findViewById(R.id.tvCategoryName)
        val cardView: CardView = itemView.findViewById(R.id.cvCat)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val categoryHolder = holder as CategoryHolder
        // Glide shows img_no_data when the load fails and caches both the fetched data and the
        // decoded image on disk.
        Glide
            .with(parentViewGroup.context)
            .load(items[position].paramc)
            .error(R.drawable.img_no_data)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(categoryHolder.image)
        categoryHolder.nameText.text = items[position].paramb
        // The listener keeps the position from this bind.
        categoryHolder.cardView.setOnClickListener(
            CategoryClickListener(
                this,
                position
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        parentViewGroup = parent
        return CategoryHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_category,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
