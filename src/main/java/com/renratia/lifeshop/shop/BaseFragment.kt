package com.renratia.lifeshop.shop

import androidx.fragment.app.Fragment

/**
 * Base of the shop's fragments; each names the tag it logs with.
 */
abstract class BaseFragment : Fragment() {
    abstract fun logtag(): String
}
