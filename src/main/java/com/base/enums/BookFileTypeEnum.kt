/*
 * Names the file formats a book can be classified as, plus UNKNOWN.
 */
package com.base.enums

enum class BookFileTypeEnum {
    UNKNOWN, ZIP, EPUB, PDF
}
