package com.base.enums

/**
 * The reader's sound setting. The reader's sound icon cycles through the constants in declaration
 * order, and value is what is stored in the shared preferences.
 */
enum class SoundAndPageFlipStateEnum(val value: Int) {
    SOUND_DISABLED(0),
    MANUAL_PAGE_FLIP(1),
    AUTOMATIC_PAGE_FLIP(2);

    companion object {
        /**
         * An unknown stored value falls back to AUTOMATIC_PAGE_FLIP, the same state as nothing
         * saved (Manager reads 2 then).
         */
        fun valueOf(value: Int): SoundAndPageFlipStateEnum =
            values().firstOrNull { it.value == value } ?: AUTOMATIC_PAGE_FLIP
    }
}
