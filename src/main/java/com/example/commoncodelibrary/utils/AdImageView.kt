package com.example.commoncodelibrary.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The image that shows a house banner in place of an ad. */
class AdImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
