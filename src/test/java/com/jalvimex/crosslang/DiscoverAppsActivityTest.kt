/*
 * Drives the Discover screen the way a user would. The screen is opened by clicking the main
 * screen's Discover button and then launching the captured intent. Packages written under
 * config/servers/<server> are what search finds, and those under config/apps count as installed.
 * The tests cover choosing a server, paging through ten results at a time, install, update,
 * uninstall behind a confirm dialog, and the case with no servers at all.
 */
package com.jalvimex.crosslang

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiscoverAppsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as CrossApp

    /** Opens Discover from the main screen. */
    private val screen by lazy {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.discoverButton).performClick()
        // The Discover activity receives the exact intent the button started, after MainActivity's
        // own setup has run.
        Robolectric.buildActivity(DiscoverAppsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun <T : View> view(id: Int): T = screen.findViewById(id)

    private fun click(id: Int) = view<View>(id).performClick()

    private fun results(): List<String> {
        val list = view<RecyclerView>(R.id.searchRecyler)
        // The adapter may be set only after the search finishes, so this waits for it. Reading the
        // names from the adapter does not depend on which rows have been laid out.
        assertTrue(waitFor { list.adapter != null })
        return (list.adapter as SearchResultAdapter).results.map { it.name }
    }

    private fun search(text: String = ""): List<String> {
        view<EditText>(R.id.searchBox).setText(text)
        click(R.id.searchButton)
        return results()
    }

    private fun row(i: Int): View {
        val list = view<RecyclerView>(R.id.searchRecyler)
        // childCount counts only rows that are laid out, so this waits until row i exists.
        assertTrue(waitFor { list.childCount > i })
        return list.getChildAt(i)
    }

    private fun action(i: Int) = row(i).findViewById<TextView>(R.id.tvAction).text.toString()

    @Test
    fun searchShowsChosenServersMatches() {
        app.writePackage("servers/a", "bee", "1")
        for (name in listOf("bat", "cow", "abba")) app.writePackage("servers/b", name, "1")
        val spinner = view<Spinner>(R.id.spinner)
        // The spinner lists the server folders, a and then b.
        assertEquals(listOf("a", "b"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Only names on server b that contain "b" match, in sorted order: abba and bat. cow does
        // not match, and bee is skipped because it is on server a.
        assertEquals(listOf("abba", "bat"), search("b"))
    }

    @Test
    fun nextAndPrevChangePage() {
        for (i in 10..21) app.writePackage("servers/a", "p$i", "1")
        // With twelve packages and ten per page, page 1 shows p10 to p19 and page 2 shows p20 and
        // p21.
        assertEquals((10..19).map { "p$it" }, search())
        click(R.id.nextButton)
        assertEquals(listOf("p20", "p21"), results())
        assertEquals("2", view<TextView>(R.id.pageNo).text)
        // Going back twice checks that prev on page 1 stays on page 1.
        for (times in 1..2) {
            click(R.id.prevButton)
            assertEquals("p10", results()[0])
            assertEquals("1", view<TextView>(R.id.pageNo).text)
        }
    }

    @Test
    fun tapInstallsOrUpdates() {
        app.writePackage("servers/a", "new", "1.0")
        app.writePackage("servers/a", "old", "2.0")
        search()
        // Row 0 is "new", which is not installed, so a tap installs it and relabels the row
        // without a new search.
        row(0).performClick()
        assertTrue(waitFor { action(0) == "Uninstall" })
        // Installing old at 1.0 while the server offers 2.0 gives installState 2, which is shown
        // as Update.
        app.writePackage("apps", "old", "1.0")
        search()
        assertEquals("Update", action(1))
        // While the runtime is unloaded, the tap must leave the row unchanged. After loadCrossLang
        // the same tap updates old to 2.0.
        app.unloadCrossLang()
        row(1).performClick()
        assertFalse(waitFor { action(1) != "Update" })
        app.loadCrossLang()
        row(1).performClick()
        assertTrue(waitFor { action(1) == "Uninstall" })
        assertEquals(listOf("1.0", "2.0"), listOf("new", "old").map { app.getAppSimple(it)?.version })
    }

    @Test
    fun tapUninstallsAfterYes() {
        app.writePackage("servers/a", "app", "1.0")
        app.writePackage("apps", "app", "1.0")
        search()
        // A tap on an installed row opens a confirm dialog. The negative button keeps the app; the
        // positive button removes it and the label goes back to Install.
        row(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        assertFalse(waitFor { action(0) != "Uninstall" })
        assertNotNull(app.getAppSimple("app"))
        row(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { action(0) == "Install" })
        assertNull(app.getAppSimple("app"))
    }

    @Test
    fun opensWithNoServer() {
        // With no server folders the spinner is empty, and a search still sets an empty adapter.
        assertEquals(0, view<Spinner>(R.id.spinner).count)
        assertEquals(emptyList<String>(), search())
    }
}
