/*
 * A frame layout that, when offered a positive height, measures itself at exactly the offered
 * width and height. With a zero height size, the original specs pass through unchanged. Every
 * layout params it generates from another set get centered gravity.
 */
package com.fyber.fairbid

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

internal class CenteredFrameLayout(context: Context) : FrameLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        if (height > 0) {
            val matchMeasureSpecWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val matchMeasureSpecHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            super.onMeasure(matchMeasureSpecWidth, matchMeasureSpecHeight)
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): ViewGroup.LayoutParams =
        (super.generateLayoutParams(lp) as FrameLayout.LayoutParams).apply {
            gravity = Gravity.CENTER
        }
}
