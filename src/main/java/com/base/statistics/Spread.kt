/*
 * Spread values that BookPageTurned records with each page turn.
 */
package com.base.statistics

enum class Spread {
    SINGLE, DOUBLE
}
