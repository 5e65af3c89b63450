/*
 * Wraps one native web site handle, where 0 means none: create builds it once, close destroys it
 * and resets it to 0, and getPort reports 0 without a handle.
 */
package com.jalvimex.crosslang

class CrossLangWebSite {
    var handle : Long = 0
    private var name : String = ""

    private external fun website_create(gc: Long, name:String, port: Int, allowOthers: Boolean) : Long
    private external fun website_destroy(handle: Long)
    private external fun website_getport(handle: Long) : Int

    fun create(gc: Long, name:String, port: Int, allowOthers: Boolean) {
        // A second create on an open site is ignored and leaves the name unchanged.
        if(handle!=0L) return
        this.name = name
        handle = website_create(gc, name, port, allowOthers)
    }

    fun close() {
        // Repeated close calls do nothing after the first.
        if(handle==0L) return
        website_destroy(handle)
        handle = 0
    }

    fun getName() : String {
        return name
    }

    fun setName(name: String) {
        this.name = name
    }

    fun getPort() : Int{
        if(handle==0L) return 0
        return website_getport(handle)
    }
}
