package com.cynoren.dshmobile.core.wire.dto

/**
 * A file's metadata together with its body bytes.
 */
class WorkspaceFileContent(
    val absolutePath: String,
    val version: String,
    /** Declared total file size in bytes, or null if unknown. */
    val bytes: Long?,
    /** Byte offset this slice starts at. */
    val offset: Long,
    /** True iff this slice reaches (or passes) end-of-file. */
    val eof: Boolean,
    /** Bytes of the file. For a windowed slice this is exactly the
     *  returned chunk, not the whole file. */
    val data: ByteArray,
)
