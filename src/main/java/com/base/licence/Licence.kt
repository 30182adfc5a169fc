/*
 * Holds whether the user has a licence; null means not known.
 */
package com.base.licence

data class Licence(
    val hasLicense : Boolean? = null
)
