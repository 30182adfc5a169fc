/*
 * Page-turn directions that BookPageTurned records.
 */
package com.base.statistics

enum class Direction {
    BACKWARD, FORWARD
}
