package com.cynoren.dshmobile.ui.screens.main

/**
 * One page of search results, plus whether more results are available.
 */
data class SearchResultSet(val items: List<SearchHit>, val hasMore: Boolean)
