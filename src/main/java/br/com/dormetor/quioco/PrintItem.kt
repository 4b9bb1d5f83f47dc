/*
 * Holds one file to print with its kind, display name, page count and an optional thumbnail.
 */
package br.com.dormetor.quioco

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.util.UUID

/**
 * The id defaults to a new random UUID, so two items built from the same file are unequal unless
 * the id is passed or copied.
 */
data class PrintItem(
    val id: String = UUID.randomUUID().toString(),
    val file: File,
    val kind: ItemKind,
    val name: String,
    val pageCount: Int,
    val thumbnail: ImageBitmap?,
)
