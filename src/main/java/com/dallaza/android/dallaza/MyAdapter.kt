/*
 * Feeds a fixed list of files to a RecyclerView. Each row inflates cell_cards into a MyViewHolder,
 * and binding position n hands list[n] to that holder, which displays the file and acts on it.
 */
package com.dallaza.android.dallaza

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.io.File

class MyAdapter(private val list: List<File>) : RecyclerView.Adapter<MyViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val inflatedView = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_cards, viewGroup, false)
        return MyViewHolder(inflatedView)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
