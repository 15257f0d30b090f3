package com.dallaza.android.dallaza

/**
 * Both fields are resource IDs, read per page by SlidingImageAdapter.
 */
class ImageModel {

    var image_drawables: Int = 0

    var image_text: Int = 0
}
