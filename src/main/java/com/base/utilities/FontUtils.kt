/*
 * Loads typefaces from asset paths and keeps each one in a companion-level map for the life of the
 * process, so a path is read from assets once and later calls return the same Typeface.
 */
package com.base.utilities

import android.content.Context
import android.graphics.Typeface

class FontUtils {
    companion object {
        private val _typefaceCache = HashMap<String, Typeface>()

        val FONT_FOLDER = "fonts/"
        /**
         * Paths are relative to the assets root, e.g. this one resolves to
         * "fonts/JosefinSans-Bold.ttf".
         */
        val JOSEFIN_SANS_BOLD = FONT_FOLDER + "JosefinSans-Bold.ttf"
        val JOSEFIN_SANS_REGULAR = FONT_FOLDER + "JosefinSans-Regular.ttf"
        val JOSEFIN_SANS_LIGHT = FONT_FOLDER + "JosefinSans-Light.ttf"


        fun getTypeface(fontLocation: String, context: Context): Typeface {
            var typeFace: Typeface
            // Keys are the exact path strings, so two spellings of one file create two cache
            // entries.
            if (_typefaceCache.containsKey(fontLocation)) {
                typeFace = _typefaceCache[fontLocation]!!
            } else {
                typeFace = Typeface.createFromAsset(context.assets,
                        fontLocation)
                _typefaceCache.put(fontLocation, typeFace)
            }
            return typeFace
        }


    }

}
