package com.renratia.lifeshop.utils

import com.bumptech.glide.request.RequestOptions

/**
 * No fade and no transformation, so the loaded image matches the bounds the detail transition
 * animates from.
 */
fun shopDetailImageRequestOptions(): RequestOptions = RequestOptions().dontAnimate().dontTransform()
