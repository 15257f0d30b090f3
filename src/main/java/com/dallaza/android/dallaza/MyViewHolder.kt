/*
 * Displays one file as a card showing its name and an image preview, with share and open buttons
 * that hand the file to other apps. The listeners are attached once in init when the holder is
 * created. They read imageFile, which bind replaces whenever the holder is reused for another row,
 * so a tap acts on the file most recently bound. Both buttons wrap the file in a FileProvider URI
 * whose authority is the package name plus ".fileprovider" and grant the receiving app read
 * permission.
 */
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

    private val textView: TextView = itemView.findViewById(R.id.text)
    private val imageView: ImageView = itemView.findViewById(R.id.image)
    /**
     * Null until bind runs; both click handlers dereference it with !!, so they rely on bind
     * having happened first.
     */
    private var imageFile: File? = null

    fun bind(file: File){
        textView.text = file.name
        imageView.setImageURI(Uri.parse(file.absolutePath))
        imageFile = file.absoluteFile
    }


    /**
     * Property initializers above run before this block in declaration order, so imageView is
     * already set when the listeners capture it.
     */
    init {
        val shareButton = itemView.findViewById<ImageView>(R.id.action_share)
        val openButton = itemView.findViewById<ImageView>(R.id.action_open)
        shareButton.setOnClickListener {
            val imageUri = FileProvider.getUriForFile(imageView.context, imageView.context.packageName + ".fileprovider", imageFile!!)

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            sendIntent.type = "image/*"
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Wrapping the intent in a chooser asks the user to pick the target app each time,
            // titled with the send_to string.
            imageView.context.startActivity(Intent.createChooser(sendIntent, imageView.context.resources.getText(R.string.send_to)))
        }
        openButton.setOnClickListener {
            val openIntent = Intent()
            openIntent.action = Intent.ACTION_VIEW
            openIntent.setDataAndType(FileProvider.getUriForFile(imageView.context, imageView.context.packageName + ".fileprovider", imageFile!!), "image/*")
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            imageView.context.startActivity(openIntent)
        }
    }
}
