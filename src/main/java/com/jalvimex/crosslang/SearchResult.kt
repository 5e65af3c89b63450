package com.jalvimex.crosslang

/**
 * installState: 0 not installed, 1 installed at this version, 2 installed at another version.
 */
data class SearchResult(
    val name: String,
    val version: String,
    var installState: Int,
)
