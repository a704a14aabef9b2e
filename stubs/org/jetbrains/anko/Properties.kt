// Stand-in for the Anko view properties the app sets: backgroundDrawable, imageBitmap, backgroundColor.
package org.jetbrains.anko

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

@Suppress("DEPRECATION")
var View.backgroundDrawable: Drawable?
    get() = background
    set(value) = setBackgroundDrawable(value)

/**
 * Anko's no-getter properties throw its own AnkoException, not UnsupportedOperationException.
 */
var ImageView.imageBitmap: Bitmap?
    get() = throw UnsupportedOperationException("'ImageView.imageBitmap' has no getter")
    set(value) = setImageBitmap(value)

var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("'View.backgroundColor' has no getter")
    set(value) = setBackgroundColor(value)
