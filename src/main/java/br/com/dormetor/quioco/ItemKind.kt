/*
 * Two kinds of item: images and PDF documents.
 */
package br.com.dormetor.quioco

enum class ItemKind { IMAGE, PDF }
