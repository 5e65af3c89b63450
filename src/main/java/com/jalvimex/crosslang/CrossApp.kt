/*
 * Loads the native crosslang library, keeps a process-wide reference to itself in the companion,
 * and owns one native handle plus a list of web sites built from it. onCreate stores the reference
 * and initializes the runtime with the files directory. The handle is created lazily by
 * loadCrossLang, and a zero handle means not loaded; getServer triggers that load, but addServer
 * does not. addServer returns an existing site by name or creates one against the handle, and
 * unloadCrossLang closes every site before destroying the handle.
 */
package com.jalvimex.crosslang

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

class CrossApp : Application() {
    /**
     * Zero means no native handle exists yet or it has been destroyed.
     */
    private var crossLangHandle : Long = 0

    companion object {
        /**
         * Set in onCreate, so it stays null before the application starts.
         */
        var crossApp : CrossApp? = null
        init {
            // Runs when the companion is initialized, so the library is loaded before any external
            // function of this class is called.
            System.loadLibrary("crosslang")
        }
    }
    data class AppDataBasic(
        val name: String,
        val version: String,
        val image: Bitmap?,
    )
    /**
     * Carries raw image bytes from the native side; getAppSimple decodes them into a Bitmap.
     */
    data class AppDataBasicInternal(
        val name: String,
        val version: String,
        val imageData: ByteArray,
    )
    /**
     * Holds at most one site per name, because addServer returns an existing match instead of
     * adding another.
     */
    private val crosslang_websites = ArrayList<CrossLangWebSite>()

    external fun initStorage()
    @Suppress("KotlinJniMissingFunction")
    external fun downloadShell(update: Boolean)
    private external fun run_cross_shell_command(hndl: Long, args: Array<String>) : Int
    private external fun get_app_simple(name: String) : AppDataBasicInternal?
    private external fun gc_init() : Long
    private external fun rt_init(path: String)
    private external fun gc_destroy(hndl: Long)
    external fun getConfigDir() : String

    override fun onCreate() {
        super.onCreate()
        crossApp = this
        // Runs on each process start, before any handle is created.
        rt_init(filesDir.toString())
        // The server_channel notification channel is registered on API 26 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                "server_channel",
                "Server Notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            (this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        unloadCrossLang()
    }

    // Returns 1 when the runtime has not been loaded
    fun RunCrossShellCommand(args:Array<String>) : Int {
        if(crossLangHandle == 0L) return 1
        return run_cross_shell_command(crossLangHandle, args)
    }

    fun getAppSimple(name: String) : AppDataBasic? {
        val internalData = get_app_simple(name) ?: return null
        // decodeByteArray returns null for bytes it cannot decode, so the returned image may be
        // null.
        val bitmap = BitmapFactory.decodeByteArray(internalData.imageData,0,internalData.imageData.size)
        return AppDataBasic(internalData.name, internalData.version, bitmap)
    }

    fun loadCrossLang() {
        // Repeated calls keep the existing handle instead of creating a second one.
        if(crossLangHandle != 0L) return
        crossLangHandle = gc_init()
    }

    fun getGC() : Long{
        return crossLangHandle
    }

    fun unloadCrossLang() {
        // Sites are closed first, while the handle they were created from still exists.
        clear()
        if(crossLangHandle != 0L) gc_destroy(crossLangHandle)
        crossLangHandle = 0
    }

    fun clear() {
        for(v in crosslang_websites) {
            v.close()
        }
        crosslang_websites.clear()
    }

    /**
     * Loads the runtime on demand, and returns null if gc_init still yields 0.
     */
    fun getServer(name: String) : CrossLangWebSite? {
        if(crossLangHandle==0L){
            loadCrossLang()
        }
        if(crossLangHandle==0L){
            return null
        }

        for(v in crosslang_websites){
            if(v.getName() == name) {
                return v
            }
        }
        return null
    }

    /**
     * Does not load the runtime itself, so it returns null until loadCrossLang or getServer has
     * produced a handle.
     */
    fun addServer(name: String, port:Int = 0, allowOthers:Boolean = true) : CrossLangWebSite? {
        if(crossLangHandle==0L){
            return null
        }

        // For an existing name, the port and allowOthers arguments are ignored.
        for(v in crosslang_websites){
            if(v.getName() == name) {
                return v
            }
        }

        val new_cl = CrossLangWebSite()
        new_cl.create(crossLangHandle, name, port, allowOthers)
        crosslang_websites.add(new_cl)
        return new_cl
    }
    fun removeServer(name: String) {
        // Does nothing when no site has the given name.
        for(v in crosslang_websites){
            if(v.getName() == name) {
                v.close()
                crosslang_websites.remove(v)
                // Stopping right after remove avoids a ConcurrentModificationException from
                // continuing the for loop over the changed ArrayList.
                break
            }
        }
    }
}
