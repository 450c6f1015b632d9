/*
 * Binds DataDetails records to search rows that show parama as text next to an icon chosen by
 * searchType. Taps go through SearchTagClickListener, with code 0 for the auto-type icon and code
 * 1 for the text.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import unnamed.SearchTagClickListener

/**
 * searchType is fixed for each adapter: 1 shows ic_search on every row, and any other value shows
 * ic_history.
 */
class SearchAdapter(val activity: Activity, val items: ArrayList<DataDetails>, val searchType: Int) : RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {
    /**
     * Nullable here, unlike in the other adapters, so reading it before any holder is created
     * gives null instead of throwing.
     */
    var parentGroup: ViewGroup? = null


    /*
    Initializing view
     */
    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var searchTypeIcon = view.findViewById(R.id.ivSearchType) as ImageView
        var searchText = view.findViewById(R.id.tvSearchText) as TextView
        var autoTypeIcon = view.findViewById(R.id.ivAutoType) as ImageView
    }


    /*
    Initializing list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        parentGroup = parent

        val searchView = LayoutInflater.from(parent.context).inflate(R.layout.list_search, parent, false)

        return SearchViewHolder(searchView)
    }


    /*
    Binding values to list
     */
    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        if (searchType == 1)
            holder.searchTypeIcon.setImageResource(R.drawable.ic_search)
        else
            holder.searchTypeIcon.setImageResource(R.drawable.ic_history)

        holder.searchText.text = items[position].parama

        // Both listeners are rebuilt on every bind, so the position they carry matches the row as
        // bound.
        holder.autoTypeIcon.setOnClickListener(SearchTagClickListener(0, position, this))

        holder.searchText.setOnClickListener(SearchTagClickListener(1, position, this))
    }


    /*
    Total items
     */
    override fun getItemCount() = items.size
}
