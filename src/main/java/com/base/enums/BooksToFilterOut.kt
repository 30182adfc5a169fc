/*
 * Holds four fixed book ids and exposes them as a list of strings for filtering.
 */
package com.base.enums

import java.util.ArrayList

enum class BooksToFilterOut(val id: String) {

    SAGA_PA_RIDSKOLAN("c1c5d61a068f4df1aae8b3955803e764"),
    HAXMASTAREN("11189016f8fa41eebbcd3fd4cbe96487"),
    HUNDTJUVEN("544c5a1be4124e079315b92a8e29624e"),
    MONSTERBOKEN("80023d2787944cc2b911c9c18de51a4a");



    companion object {
        /**
         * Builds a new list on every access, in declaration order, so a caller changing it affects
         * no other caller.
         */
        val booksToFilter: ArrayList<String>
            get() {
                val list = ArrayList<String>()
                list.add(SAGA_PA_RIDSKOLAN.id)
                list.add(HAXMASTAREN.id)
                list.add(HUNDTJUVEN.id)
                list.add(MONSTERBOKEN.id)
                return list
            }
    }

}
