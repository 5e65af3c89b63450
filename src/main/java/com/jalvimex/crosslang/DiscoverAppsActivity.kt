/*
 * Lets the user search package servers, page through the results and install or uninstall entries
 * from the list. Server names, search results and uninstalling come from native methods, while
 * installing runs a shell command through CrossApp. The chosen server and page number are local
 * vars shared by the spinner listener, the paging buttons and the search lambda. Each search
 * clears the list, runs the native query on the IO dispatcher and then binds a SearchResultAdapter
 * on the main thread. The adapter's click callback picks an action from the row's installState,
 * runs it off the main thread, then updates that state and asks the row to redraw.
 */
package com.jalvimex.crosslang

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvimex.crosslang.databinding.ActivityDiscoverAppsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoverAppsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDiscoverAppsBinding

    external fun enumerateServers(): ArrayList<String>
    external fun doSearch(server: String, query: String, page: Int): ArrayList<SearchResult>
    external fun uninstallPackage(name: String)

    /**
     * Returns false when CrossApp.crossApp is null or the command exits nonzero. For example, name
     * "notes" and version "2" give the arguments install-webapp, notes, --version=2.
     */
    fun installPackage(name: String, version: String) : Boolean {
        val crossApp = CrossApp.crossApp
        return crossApp != null && crossApp.RunCrossShellCommand(arrayOf("install-webapp", name, "--version=${version}"))==0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        binding = ActivityDiscoverAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root by the system bar insets so content drawn edge to edge is not hidden under
        // the bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Server spinner
        val servers = enumerateServers()
        // With no server at all, searches go to the empty name and find nothing.
        var server = servers.getOrElse(0) { "" }
        // Page numbers start at 1, and the Prev button keeps them from going lower.
        var page = 1
        binding.spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, servers)
        binding.spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // This only changes the server for the next search. Results already on screen stay
                // until a button is pressed.
                server = servers[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
                // NOOP
            }
        }

        // Search display
        binding.searchRecyler.layoutManager = LinearLayoutManager(this)
        // Server, page and query are copied before launching, so changes made while the native
        // search runs do not alter that request. Clearing the adapter empties the list while
        // waiting.
        val search = {
            binding.searchRecyler.adapter = null
            val serverName = server
            val pageNo = page
            val query = binding.searchBox.text.toString()
            lifecycleScope.launch(Dispatchers.Main) {
                // doSearch is native and may block, so it runs on the IO dispatcher.
                val searchResults = withContext(Dispatchers.IO) {
                    doSearch(serverName, query, pageNo)
                }

                withContext (Dispatchers.Main){
                    binding.searchRecyler.adapter = SearchResultAdapter(searchResults) {searchResult,refreshCallback ->
                        when(searchResult.installState){
                            // State 0 installs the row's name and version. On success the row
                            // becomes state 1, which the uninstall branch handles. On failure the
                            // state is left unchanged and nothing is shown.
                            0 -> {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    val installOk: Boolean = withContext(Dispatchers.IO) {
                                        installPackage(searchResult.name,searchResult.version)
                                    }
                                    withContext (Dispatchers.Main){
                                        if(installOk){
                                            searchResult.installState = 1
                                            refreshCallback()
                                        }
                                    }
                                }
                            }

                            // State 1 asks for confirmation first. After uninstallPackage returns,
                            // the row is set to 0 without any check, because the native call
                            // returns nothing.
                            1 -> {
                                val name = searchResult.name
                                // Show confirm dialog
                                AlertDialog.Builder(this@DiscoverAppsActivity)
                                    .setTitle("Uninstall")
                                    .setMessage("Are you sure you want to uninstall $name?")
                                    .setPositiveButton("Yes") { _, _ ->
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            withContext(Dispatchers.IO) {
                                                uninstallPackage(name)
                                            }
                                            withContext(Dispatchers.Main){
                                                searchResult.installState = 0
                                                refreshCallback()
                                            }
                                        }
                                    }
                                    .setNegativeButton("No") { _, _ -> }
                                    .show()

                            }

                            // State 2 takes the same install path as state 0. Any other state
                            // matches no branch, so a click on it does nothing.
                            2 -> {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    val installOk: Boolean = withContext(Dispatchers.IO) {
                                        installPackage(searchResult.name,searchResult.version)
                                    }
                                    withContext (Dispatchers.Main){
                                        if(installOk){
                                            searchResult.installState = 1
                                            refreshCallback()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A new search always restarts at page 1.
        binding.searchButton.setOnClickListener {
            // Go to page 1
            page = 1
            binding.pageNo.text = page.toString()
            search()
        }
        binding.prevButton.setOnClickListener {
            // Decrements first and then clamps, so Prev on page 1 goes 1 to 0 to 1 and searches
            // page 1 again.
            if (--page <= 1) {
                page = 1
            }
            binding.pageNo.text = page.toString()
            search()
        }
        binding.nextButton.setOnClickListener {
            // There is no upper bound here, so Next keeps asking doSearch for higher pages
            // whatever the previous page returned.
            binding.pageNo.text = (++page).toString()
            search()
        }

    }

}
