package com.renratia.lifeshop.shop

import androidx.recyclerview.widget.PagerSnapHelper

/**
 * Snaps the map carousel to one whole map page per fling.
 */
class MapSnapHelper : PagerSnapHelper()
