/*
 * Inflates an icon-and-label layout, fills the label with func and the icon with resId at
 * construction, and exposes the root view and a click hook.
 */
package com.calritra.vest01.view

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calritra.vest01.R

class FunctionView(
        private val context: Context,
        private val func: String,
        @DrawableRes private val resId: Int) {

    private val itemView: View by lazy {
        // With a null parent, the layout's root layout params are ignored until a container adds
        // the view.
        LayoutInflater.from(context).inflate(R.layout.function_view, null)
    }
    private val mTvFunction: TextView by lazy {
        itemView.findViewById<TextView>(R.id.tv_function)
    }
    private val mIvIcon: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.iv_icon)
    }

    /**
     * Touching the lazy fields here forces inflation at construction, so view is always populated.
     */
    init {
        mTvFunction.text = func
        mIvIcon.setImageResource(resId)
    }

    val view: View get() = itemView

    fun setOnClickListener(listener: View.OnClickListener) {
        itemView.setOnClickListener(listener)
    }

}
