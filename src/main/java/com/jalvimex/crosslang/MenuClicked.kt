package com.jalvimex.crosslang

/**
 * Handles the options menu item with the given id for an App; true when it was handled.
 */
typealias MenuClicked = (app: App, itemId: Int) -> Boolean
