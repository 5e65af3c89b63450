/*
 * Gives typed access to the views of the activity_discover_apps layout. inflate builds the layout
 * detached and casts its root to LinearLayout. Each property then looks up its view by id once,
 * while the object is constructed.
 */
package com.jalvimex.crosslang.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvimex.crosslang.R

/**
 * Written by hand: the view binding that Android's build generates from
 * res/layout/activity_discover_apps.xml.
 */
class ActivityDiscoverAppsBinding private constructor(val root: LinearLayout) {
    val spinner: Spinner = root.findViewById(R.id.spinner)
    val searchBox: EditText = root.findViewById(R.id.searchBox)
    val searchButton: Button = root.findViewById(R.id.searchButton)
    val prevButton: Button = root.findViewById(R.id.prevButton)
    val pageNo: TextView = root.findViewById(R.id.pageNo)
    val nextButton: Button = root.findViewById(R.id.nextButton)
    val searchRecyler: RecyclerView = root.findViewById(R.id.searchRecyler)

    companion object {
        // Instances come only from here, since the constructor is private. The root has no parent,
        // so the caller has to attach it itself, for example with setContentView(binding.root).
        fun inflate(inflater: LayoutInflater) =
            ActivityDiscoverAppsBinding(inflater.inflate(R.layout.activity_discover_apps, null, false) as LinearLayout)
    }
}
