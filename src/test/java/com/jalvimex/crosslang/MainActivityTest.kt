/*
 * Tests the launcher screen. main lazily writes two installed apps, alpha 1.0 and beta 2.0, before
 * starting MainActivity, so that onResume lists them. row waits until both rows are laid out. One
 * test reads each row's title, version and port and checks the Discover intent; the other opens a
 * row's popup menu and fires start and then stop.
 */
package com.jalvimex.crosslang

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as CrossApp
    private val main by lazy {
        app.writePackage("apps", "alpha", "1.0")
        app.writePackage("apps", "beta", "2.0")
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun row(i: Int): View {
        val list = main.findViewById<RecyclerView>(R.id.appList)
        assertTrue(waitFor { list.childCount == 2 })
        return list.getChildAt(i)
    }

    @Test
    fun listsInstalledAppsAndOpensDiscover() {
        val shown = (0..1).map { i ->
            listOf(R.id.tvAppTitle, R.id.tvAppVersion, R.id.tvAppPort).joinToString(" ") { row(i).findViewById<TextView>(it).text }
        }
        // The port reads N/A while no server runs, since the App's port is then 0.
        assertEquals(listOf("alpha 1.0 N/A", "beta 2.0 N/A"), shown)
        main.findViewById<View>(R.id.discoverButton).performClick()
        assertEquals(DiscoverAppsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun optionsMenuStartsAndStopsServer() {
        val port = row(0).findViewById<TextView>(R.id.tvAppPort)
        for (item in listOf(R.id.startServer, R.id.stopServer)) {
            row(0).findViewById<View>(R.id.tvAppOptions).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // The listener is called directly on the latest popup and must return true for both
            // items, as MainActivity's handler does.
            assertTrue(shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item)))
            // The displayed port must match the one getServer reports, without another onResume.
            // After the stop it falls back to N/A.
            if (item == R.id.startServer) assertEquals(app.getServer("alpha")!!.getPort().toString(), port.text)
        }
        assertEquals("N/A", port.text)
    }
}
