/*
 * Binds slider pages by loading each entry's paramb into a rounded image with Glide and attaching
 * the shared NoOpClickListener.instance to it. The adapter has no activity, so Glide's context
 * comes from the parent group saved in onCreateViewHolder.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.makeramen.roundedimageview.RoundedImageView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

class SliderAdapter(val items: ArrayList<DataDetails>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set before any bind, since RecyclerView creates a holder before binding it.
     */
    lateinit var parentViewGroup: ViewGroup

    inner class SliderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val slideImage: RoundedImageView = itemView.findViewById(R.id.ivImageSlide)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sliderHolder = holder as SliderHolder
        // A failed load shows img_no_data. Disk caching keeps both the source and the decoded
        // images for pages that come back.
        Glide
            .with(parentViewGroup.context)
            .load(items[position].paramb)
            .error(R.drawable.img_no_data)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(sliderHolder.slideImage)
        // One listener instance serves every page.
        sliderHolder.slideImage.setOnClickListener(NoOpClickListener.instance)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        this.parentViewGroup = parent
        return SliderHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_slider_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
