/*
 * Municipality record with a numeric id and a name, both optional and mutable.
 */
package com.base.models

data class Municipality (
    var id: Long? = null,
    var name: String? = null,
)
