/*
 * A horizontal row of icon-and-count pairs that shows how many items of each content kind a pack
 * holds, with each pair hidden when its count is not positive. Counts arrive either from XML
 * attributes during construction or from setInfo, and both paths end in update, which writes the
 * numbers into the text views and sets visibility. The child views come from inflating
 * info_label_view into this layout and are found by position, so the layout's child order must
 * match the assignments in initialize. The lateinit view fields are bound only in initialize, so
 * update cannot run before it.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.InfoLabelViewModel
import com.renratia.lifeshop.model.PackType

class InfoLabelView : LinearLayout {
    lateinit var districtsView: TextView
    lateinit var districtsIcon: ImageView
    lateinit var locationsView: TextView
    lateinit var locationsIcon: ImageView
    lateinit var charactersView: TextView
    lateinit var charactersIcon: ImageView
    lateinit var templatesView: TextView
    lateinit var templatesIcon: ImageView
    lateinit var furnitureView: TextView
    lateinit var furnitureIcon: ImageView
    lateinit var surfaceDesignsView: TextView
    lateinit var surfaceDesignsIcon: ImageView
    lateinit var patternsView: TextView
    lateinit var patternsIcon: ImageView
    lateinit var garmentsView: TextView
    lateinit var garmentsIcon: ImageView
    lateinit var stickersView: TextView
    lateinit var stickersIcon: ImageView

    /**
     * The one- and two-argument constructors chain down to the three-argument one, so both code
     * construction and XML inflation reach initialize.
     */
    constructor(context: Context) : this(context, null) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    /**
     * The four-argument LinearLayout constructor exists only on API 21 and later.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Setting these counts directly does not refresh the display, because update is private and
     * runs only from initialize and setInfo.
     */
    var districts: Int = 0
    var locations: Int = 0
    var characters: Int = 0
    var templates: Int = 0
    var furniture: Int = 0
    var surfaceDesigns: Int = 0
    var patterns: Int = 0
    var garments: Int = 0
    var stickers: Int = 0
    /**
     * Pixel size from the fontsize attribute, with a default of 12 pixels when the attribute is
     * missing; it stays 0 when no attributes are supplied.
     */
    var fontsize: Int = 0

    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        if (attrs != null) {
            // Values are resolved from the XML attributes first and then from the theme's default
            // style attribute. The TypedArray must be recycled after use, which is why the reads
            // sit in try with recycle in finally.
            val array = context.theme.obtainStyledAttributes(
                    attrs, R.styleable.InfoLabelView, defStyleAttr, 0)

            try {
                // A missing attribute yields 0, which keeps that pair hidden.
                districts = array.getInteger(R.styleable.InfoLabelView_districts, 0)
                locations = array.getInteger(R.styleable.InfoLabelView_locations, 0)
                characters = array.getInteger(R.styleable.InfoLabelView_characters, 0)
                templates = array.getInteger(R.styleable.InfoLabelView_templates, 0)
                furniture = array.getInteger(R.styleable.InfoLabelView_furniture, 0)
                surfaceDesigns = array.getInteger(R.styleable.InfoLabelView_surfaceDesigns, 0)
                garments = array.getInteger(R.styleable.InfoLabelView_garments, 0)
                patterns = array.getInteger(R.styleable.InfoLabelView_patterns, 0)
                stickers = array.getInteger(R.styleable.InfoLabelView_stickers, 0)
                fontsize = array.getDimensionPixelSize(R.styleable.InfoLabelView_fontsize, 12)
            } finally {
                array.recycle()
            }
        }

        // Orientation and gravity are set on this layout, so the inflated pairs line up in one
        // row, centred vertically.
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val inflater: LayoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true the inflated content is added under this view. The casts below
        // expect eighteen direct children alternating ImageView and TextView; a different count or
        // order fails with a cast exception at construction.
        inflater.inflate(R.layout.info_label_view, this, true)

        // Children of info_label_view come in icon/count pairs
        districtsIcon = getChildAt(0) as ImageView
        districtsView = getChildAt(1) as TextView
        locationsIcon = getChildAt(2) as ImageView
        locationsView = getChildAt(3) as TextView
        charactersIcon = getChildAt(4) as ImageView
        charactersView = getChildAt(5) as TextView
        templatesIcon = getChildAt(6) as ImageView
        templatesView = getChildAt(7) as TextView
        furnitureIcon = getChildAt(8) as ImageView
        furnitureView = getChildAt(9) as TextView
        surfaceDesignsIcon = getChildAt(10) as ImageView
        surfaceDesignsView = getChildAt(11) as TextView
        // Garments take positions 12 and 13 ahead of patterns at 14 and 15, unlike the field
        // declaration order.
        garmentsIcon = getChildAt(12) as ImageView
        garmentsView = getChildAt(13) as TextView
        patternsIcon = getChildAt(14) as ImageView
        patternsView = getChildAt(15) as TextView
        stickersIcon = getChildAt(16) as ImageView
        stickersView = getChildAt(17) as TextView

        // When attrs is null all counts are still 0, so this call hides every pair.
        update()
    }

    /**
     * For each kind, a positive count is written as decimal text and both the icon and the number
     * are shown. Zero or a negative count sets both to GONE, so they take no space and the
     * remaining pairs close up.
     */
    private fun update() {
        if (districts > 0) {
            districtsView.text = "$districts"
            districtsView.visibility = View.VISIBLE
            districtsIcon.visibility = View.VISIBLE
        } else {
            districtsIcon.visibility = View.GONE
            districtsView.visibility = View.GONE
        }

        if (locations > 0) {
            locationsView.text = "$locations"
            locationsView.visibility = View.VISIBLE
            locationsIcon.visibility = View.VISIBLE
        } else {
            locationsIcon.visibility = View.GONE
            locationsView.visibility = View.GONE
        }

        if (characters > 0) {
            charactersView.text = "$characters"
            charactersView.visibility = View.VISIBLE
            charactersIcon.visibility = View.VISIBLE
        } else {
            charactersIcon.visibility = View.GONE
            charactersView.visibility = View.GONE
        }

        if (templates > 0) {
            templatesView.text = "$templates"
            templatesView.visibility = View.VISIBLE
            templatesIcon.visibility = View.VISIBLE
        } else {
            templatesIcon.visibility = View.GONE
            templatesView.visibility = View.GONE
        }

        if (furniture > 0) {
            furnitureView.text = "$furniture"
            furnitureView.visibility = View.VISIBLE
            furnitureIcon.visibility = View.VISIBLE
        } else {
            furnitureIcon.visibility = View.GONE
            furnitureView.visibility = View.GONE
        }

        if (surfaceDesigns > 0) {
            surfaceDesignsView.text = "$surfaceDesigns"
            surfaceDesignsView.visibility = View.VISIBLE
            surfaceDesignsIcon.visibility = View.VISIBLE
        } else {
            surfaceDesignsIcon.visibility = View.GONE
            surfaceDesignsView.visibility = View.GONE
        }

        if (garments > 0) {
            garmentsView.text = "$garments"
            garmentsView.visibility = View.VISIBLE
            garmentsIcon.visibility = View.VISIBLE
        } else {
            garmentsIcon.visibility = View.GONE
            garmentsView.visibility = View.GONE
        }

        if (patterns > 0) {
            patternsView.text = "$patterns"
            patternsView.visibility = View.VISIBLE
            patternsIcon.visibility = View.VISIBLE
        } else {
            patternsIcon.visibility = View.GONE
            patternsView.visibility = View.GONE
        }

        if (stickers > 0) {
            stickersView.text = "$stickers"
            stickersView.visibility = View.VISIBLE
            stickersIcon.visibility = View.VISIBLE
        } else {
            stickersIcon.visibility = View.GONE
            stickersView.visibility = View.GONE
        }

        // Visibility changes alter the row's width, so a redraw and a new layout pass are both
        // requested.
        invalidate()
        requestLayout()
    }

    /**
     * Copies counts from the model and refreshes the row. For a multipack, templates are folded
     * into the locations count and the templates pair is hidden; surface designs are hidden as
     * well. For example, locations 3 and templates 2 show a single location pair reading 5.
     */
    fun setInfo(info: InfoLabelViewModel, type: PackType) {
        if (type == PackType.multipack) {
            districts = info.districts
            locations = info.locations + info.templates
            templates = 0
            characters = info.characters
            furniture = info.furniture
            surfaceDesigns = 0
            garments = info.garments
            patterns = info.patterns
            stickers = info.stickers
        } else {
            districts = info.districts
            locations = info.locations
            characters = info.characters
            templates = info.templates
            furniture = info.furniture
            surfaceDesigns = info.surfaceDesigns
            garments = info.garments
            patterns = info.patterns
            stickers = info.stickers
        }
        update()
    }

    companion object {
        /**
         * Holds the simple class name, "InfoLabelView".
         */
        val TAG: String = InfoLabelView::class.java.simpleName
    }
}
