/*
 * Shows one SearchResult per row: its name, its version and an action label chosen from
 * installState. A tap hands the result and that row's refresh closure to onClick, so the caller
 * can change installState and redraw just that row.
 */
package com.jalvimex.crosslang

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Each row shows one SearchResult and what a tap does; onClick gets the result and a row redraw.
 */
class SearchResultAdapter(
    var results: List<SearchResult>,
    val onClick: (SearchResult, () -> Unit) -> Unit,
) : RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder>() {

    inner class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvVersion: TextView = itemView.findViewById(R.id.tvVersion)
        val tvAction: TextView = itemView.findViewById(R.id.tvAction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        return SearchResultViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        val result = results[position]
        // The closure reads the result's fields when it is called, not when it is built. If
        // onClick sets installState from 0 to 1 and then calls it, the label turns from Install to
        // Uninstall.
        val refresh = {
            holder.tvName.text = result.name
            holder.tvVersion.text = result.version
            holder.tvAction.text = when (result.installState) {
                1 -> "Uninstall"
                2 -> "Update"
                else -> "Install"
            }
        }
        refresh()
        holder.itemView.setOnClickListener { onClick(result, refresh) }
    }

    override fun getItemCount() = results.size
}
