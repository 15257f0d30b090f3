/*
 * A fragment that inflates the layout whose resource id is carried in its argument Bundle under a
 * single key.
 */
package com.dallaza.android.dallaza

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * One intro slide: shows the layout whose resource id newInstance was given.
 */
class SampleSlide : Fragment() {

    /**
     * Builds a new SampleSlide, not this instance, and puts the id into that slide's arguments,
     * which the fragment framework keeps across recreation.
     */
    fun newInstance(layoutResId: Int): SampleSlide {
        val slide = SampleSlide()
        val args = Bundle()
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId)
        slide.arguments = args
        return slide
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Relies on the arguments set by newInstance; false leaves adding the view to the fragment
        // machinery.
        return inflater.inflate(arguments!!.getInt(ARG_LAYOUT_RES_ID), container, false)
    }

    companion object {
        private const val ARG_LAYOUT_RES_ID = "layoutResId"
    }
}
