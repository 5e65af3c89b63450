/*
 * Bundles one app's display data, menu callback and server port for listing.
 */
package com.jalvimex.crosslang

data class App(
    var name: String,
    var info: CrossApp.AppDataBasic,
    var menu: MenuClicked,
    var port: Int,
)
