package com.dallaza.android.dallaza

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import java.io.File

class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val textViewView: TextView = itemView.findViewById(R.id.text)
    private val imageView: ImageView = itemView.findViewById(R.id.image)
    /**
     * Null until bind() runs. The click listeners read it when tapped, not when created, so a
     * recycled holder always acts on the file it last bound.
     */
    private var imageFile: File? = null

    fun bind(myObject: File){
        textViewView.text = myObject.name
        imageView.setImageURI(Uri.parse(myObject.absolutePath))
        // Must stay in step with the image shown above; both buttons use this file.
        imageFile = myObject.absoluteFile
    }


    init {
        val button1 = itemView.findViewById<ImageView>(R.id.action_share)
        val button2 = itemView.findViewById<ImageView>(R.id.action_open)
        button1.setOnClickListener {
            val imageUri = FileProvider.getUriForFile(imageView.context, imageView.context.packageName + ".fileprovider", imageFile!!)

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            sendIntent.type = "image/*"
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            imageView.context.startActivity(Intent.createChooser(sendIntent, imageView.context.resources.getText(R.string.send_to)))
        }
        // Opens the same file in any app that handles images.
        button2.setOnClickListener {
            val openIntent = Intent()
            openIntent.action = Intent.ACTION_VIEW
            openIntent.setDataAndType(FileProvider.getUriForFile(imageView.context, imageView.context.packageName + ".fileprovider", imageFile!!), "image/*")
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            imageView.context.startActivity(openIntent)
        }
    }
}
