package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ChatNode

/** One turn's grouped rows for the ledger. */
internal data class LedgerTurn(val turn: Int, val nodes: List<ChatNode>, val rows: List<LedgerRow>)
