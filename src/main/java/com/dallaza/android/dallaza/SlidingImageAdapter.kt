/*
 * Supplies ViewPager pages from a list of ImageModel. Each page inflates slidingimages_layout and
 * fills its title and image from the model's resource ids. The inflated view itself is the key
 * object returned by instantiateItem. That is why isViewFromObject compares the view with the
 * object directly and destroyItem casts the object back to View to remove it. No pager state is
 * saved or restored.
 */
package com.dallaza.android.dallaza

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

class SlidingImageAdapter(context: Context, private val imageModelArrayList: ArrayList<ImageModel>) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return imageModelArrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {

        // attachToRoot is false because the view is added to the container explicitly a few lines
        // below.
        val imageLayout = inflater.inflate(R.layout.slidingimages_layout, view, false)

        val title  = imageLayout.findViewById<TextView>(R.id.title_intro)
        val imageView = imageLayout
            .findViewById<ImageView>(R.id.image)

        // The Int overload of setText looks the value up as a string resource, so imageText must
        // hold a resource id rather than a number to display.
        title.setText(imageModelArrayList[position].imageText)
        imageView.setImageResource(imageModelArrayList[position].imageDrawable)

        view.addView(imageLayout, 0)

        // Returning the page view makes it the key that isViewFromObject and destroyItem receive
        // later.
        return imageLayout
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    override fun saveState(): Parcelable? {
        return null
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }


}
