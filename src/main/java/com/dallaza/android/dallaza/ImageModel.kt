/*
 * Pairs an image drawable id with a string resource id for one slide.
 */
package com.dallaza.android.dallaza

class ImageModel {

    var imageDrawable: Int = 0

    var imageText: Int = 0
}
