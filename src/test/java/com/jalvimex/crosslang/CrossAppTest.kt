/*
 * Holds Robolectric tests of the application class and two helpers the other tests use.
 * writePackage writes a version line followed by PNG bytes into a file under filesDir/config.
 * waitFor pumps the main looper until a condition holds. The tests check that onCreate creates
 * server_channel, and they walk the runtime through installing, app lookup, and starting, reusing
 * and stopping servers.
 */
package com.jalvimex.crosslang

import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Writes package [name], with a PNG icon, into config/[dir] for the stand-in. */
fun CrossApp.writePackage(dir: String, name: String, version: String) {
    val icon = ByteArrayOutputStream()
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon)
    // The file holds the version text, a newline and then the PNG bytes. mkdirs first creates the
    // folder chain, for example config/servers/a.
    File(filesDir, "config/$dir").apply { mkdirs() }.resolve(name).writeBytes("$version\n".toByteArray() + icon.toByteArray())
}

/** Runs the main looper until [done], for about two seconds at most. */
fun waitFor(done: () -> Boolean): Boolean {
    repeat(100) {
        // Each round advances the looper clock by 10 ms and then sleeps 10 ms of real time so
        // background work can post back. After 100 failed checks it returns false, and callers
        // assert on that result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
class CrossAppTest {
    private val app = RuntimeEnvironment.getApplication() as CrossApp

    @Test
    fun startRegistersServerChannel() {
        assertSame(app, CrossApp.crossApp)
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.deleteNotificationChannel("server_channel")
        // The channel is deleted first, so its presence afterwards shows that this onCreate run,
        // at SDK_INT 26, created it.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        app.onCreate()
        assertNotNull(manager.getNotificationChannel("server_channel"))
    }

    @Test
    fun runtimeAndServerRules() {
        app.initStorage()
        app.downloadShell(false)
        app.writePackage("servers/a", "alpha", "1.0")
        val install = arrayOf("install-webapp", "alpha", "--version=1.0")
        assertEquals(1, app.RunCrossShellCommand(install))
        assertNull(app.getServer("alpha"))
        assertNotEquals(0L, app.getGC())
        assertEquals(0, app.RunCrossShellCommand(install))
        app.writePackage("apps", "beta", "1.0")
        assertNull(app.getAppSimple("gamma"))
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // This file has a version line but no image bytes. With invalid image data disallowed, the
        // app still loads but its image is null.
        File(app.filesDir, "config/apps/d").writeText("1\n")
        assertNull(app.getAppSimple("d")!!.image)

        val alpha = app.addServer("alpha")!!
        assertNotEquals(0, alpha.getPort())
        // Adding a server that is already running returns the same object, even with the extra
        // argument 1.
        assertSame(alpha, app.addServer("alpha", 1))
        app.removeServer("alpha")
        assertEquals(0, alpha.getPort())
        assertNull(app.getServer("alpha"))
        val sites = listOf(app.addServer("alpha")!!, app.addServer("beta")!!)
        // unloadCrossLang leaves every earlier server reporting port 0, just as removeServer does
        // for one server.
        app.unloadCrossLang()
        assertEquals(listOf(0, 0), sites.map { it.getPort() })
    }
}
