package com.base.views.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * Book cover in the settings book rows, inflated from the layout. Drawn as a plain image.
 */
class RoundedImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs)
