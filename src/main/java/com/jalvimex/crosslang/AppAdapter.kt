/*
 * Shows each App as a row in a RecyclerView, filling image, title, version and port from the list
 * entry. Tapping the options text opens a popup menu, and each item click goes to that entry's
 * menu callback with the chosen item id. The port text is then redrawn from the entry, and a port
 * of 0 is shown as N/A.
 */
package com.jalvimex.crosslang

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AppAdapter(var apps: List<App>) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val tvAppTitle: TextView = itemView.findViewById(R.id.tvAppTitle)
        val tvAppVersion: TextView = itemView.findViewById(R.id.tvAppVersion)
        val tvAppOptions: TextView = itemView.findViewById(R.id.tvAppOptions)
        var tvAppPort: TextView = itemView.findViewById(R.id.tvAppPort)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return AppViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.ivImage.setImageBitmap(apps[position].info.image)
        holder.tvAppTitle.text = apps[position].info.name
        holder.tvAppVersion.text = apps[position].info.version
        // A port of 8080 shows "8080", while 0 shows "N/A".
        holder.tvAppPort.text = if(apps[position].port==0) "N/A" else apps[position].port.toString()

        holder.tvAppOptions.setOnClickListener{
            // The popup is anchored to the tapped options view.
            val popupMenu = PopupMenu(holder.itemView.context, it)
            popupMenu.menuInflater.inflate(R.menu.app_options, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { item ->
                val ret = apps[position].menu(apps[position], item.itemId)
                // The menu action may have started or stopped the server, so refresh the port
                holder.tvAppPort.text = if(apps[position].port==0) "N/A" else apps[position].port.toString()
                // Returning the callback's result tells the PopupMenu whether the click was
                // handled.
                ret
            }
            popupMenu.show()
        }
    }

    override fun getItemCount() = apps.size
}
