package com.cynoren.dshmobile.termux

/** Which DSH action a command realises. */
enum class TermuxCommandKind {
    START,
    STOP,
    INSTALL,
}
