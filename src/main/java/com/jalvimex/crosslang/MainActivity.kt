/*
 * Runs the launcher screen. onCreate calls CrossApp's initStorage, downloadShell(false) and
 * loadCrossLang once, in that order, and then wires the Discover button. onResume rebuilds the
 * whole list each time the screen comes back, so changes made in Discover show up. Each row is an
 * App made from a name in the apps folder, its getAppSimple result and the port of any running
 * server.
 */
package com.jalvimex.crosslang

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * The launcher: prepares the runtime, lists the installed apps and their ports, opens Discover.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var appList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! throws if CrossApp.crossApp has not been set before this activity is created.
        val crossApp = CrossApp.crossApp!!
        crossApp.initStorage()
        crossApp.downloadShell(false)
        crossApp.loadCrossLang()

        appList = findViewById(R.id.appList)
        appList.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.discoverButton).setOnClickListener {
            startActivity(Intent(this, DiscoverAppsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        val crossApp = CrossApp.crossApp!!
        // One handler is shared by every row. It returns true only for the two server items. The
        // App's port becomes 0 after a stop, or after a start when addServer returns null.
        val menu: MenuClicked = { app, itemId ->
            when (itemId) {
                R.id.startServer -> {
                    app.port = crossApp.addServer(app.name)?.getPort() ?: 0
                    true
                }
                R.id.stopServer -> {
                    crossApp.removeServer(app.name)
                    app.port = 0
                    true
                }
                else -> false
            }
        }
        // list() gives null when the folder is missing, so orEmpty yields no rows. Sorting puts
        // alpha before beta, and mapNotNull drops names that getAppSimple cannot read.
        val names = File(crossApp.getConfigDir(), "apps").list().orEmpty().sorted()
        appList.adapter = AppAdapter(names.mapNotNull { name ->
            crossApp.getAppSimple(name)?.let { App(name, it, menu, crossApp.getServer(name)?.getPort() ?: 0) }
        })
    }
}
