/*
 * Shows a horizontal row of icon and count pairs for nine categories, and a pair is visible only
 * while its count is above zero. Counts come from XML attributes read once during construction or
 * from setInfo, and both paths end in update. update rewrites the text and visibility of every
 * pair and then asks for a redraw and a new layout. Child views are bound by position after the
 * layout is inflated into this view, so that layout must hold an icon and then a text view for
 * each category, in the order initialize reads them.
 */
package com.renratia.lifeshop.shop.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.InfoLabelViewModel

class ToyBoxInfoLabelView : LinearLayout {

    /**
     * Counts per category, where zero or a negative value hides the pair. Setting these fields
     * directly changes nothing on screen until update runs, and update is private, so setInfo is
     * the outside way to refresh.
     */
    var districts: Int = 0
    var locations: Int = 0
    var characters: Int = 0
    var templates: Int = 0
    var furniture: Int = 0
    var surfaceDesigns: Int = 0
    var garments: Int = 0
    var patterns: Int = 0
    var stickers: Int = 0

    /**
     * Read from attributes as a pixel size, with 12 pixels when the attribute is absent.
     */
    var fontsize: Int = 0

    /**
     * Bound in initialize, so reading them before initialize has finished throws
     * UninitializedPropertyAccessException.
     */
    lateinit var districtsView: TextView
    lateinit var locationsView: TextView
    lateinit var charactersView: TextView
    lateinit var templatesView: TextView
    lateinit var furnitureView: TextView
    lateinit var surfaceDesignsView: TextView
    lateinit var garmentsView: TextView
    lateinit var patternsView: TextView
    lateinit var stickersView: TextView

    lateinit var districtsIcon: ImageView
    lateinit var locationsIcon: ImageView
    lateinit var charactersIcon: ImageView
    lateinit var templatesIcon: ImageView
    lateinit var furnitureIcon: ImageView
    lateinit var surfaceDesignsIcon: ImageView
    lateinit var garmentsIcon: ImageView
    lateinit var patternsIcon: ImageView
    lateinit var stickersIcon: ImageView

    /**
     * The one- and two-argument constructors chain down to the three-argument one with null attrs
     * and a defStyleAttr of 0, so every constructor runs initialize.
     */
    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr, 0)
    }

    /**
     * The four-argument super constructor needs API 21, and this constructor also ends in
     * initialize.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes : Int = 0) {
        // A view created in code has null attrs, so every count keeps its default of 0 and update
        // hides all pairs.
        if (attrs != null) {
            val array = context.theme.obtainStyledAttributes(
                    attrs, R.styleable.ToyBoxInfoLabelView, defStyleAttr, 0)
            // The finally block recycles the TypedArray even if reading an attribute throws.
            try {
                districts = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_districts, 0)
                locations = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_locations, 0)
                characters = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_characters, 0)
                templates = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_templates, 0)
                furniture = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_furniture, 0)
                surfaceDesigns = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_surfaceDesigns, 0)
                garments = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_garments, 0)
                patterns = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_patterns, 0)
                stickers = array.getInteger(R.styleable.ToyBoxInfoLabelView_toybox_stickers, 0)

                fontsize = array.getDimensionPixelSize(R.styleable.ToyBoxInfoLabelView_toybox_fontsize, 12)
            } finally {
                array.recycle()
            }
        }
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot set to true adds the layout's children straight into this LinearLayout,
        // which is why getChildAt below can reach them.
        inflater.inflate(R.layout.toybox_info_label_view, this, true)

        // Category k uses child 2k for its icon and 2k+1 for its text, for example furniture with
        // k=4 uses 8 and 9. A child of another type in those slots makes the cast throw
        // ClassCastException.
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

        garmentsIcon = getChildAt(12) as ImageView
        garmentsView = getChildAt(13) as TextView

        patternsIcon = getChildAt(14) as ImageView
        patternsView = getChildAt(15) as TextView

        stickersIcon = getChildAt(16) as ImageView
        stickersView = getChildAt(17) as TextView

        // First render, so the visibility matches the attribute counts before the view is shown.
        update()
    }

    /**
     * Each block shows or hides one pair as a unit. For example, districts=3 sets the text "3" and
     * makes the pair visible, while districts=0 sets both views to GONE, so they take up no space
     * in the row.
     */
    private fun update() {
        if (districts > 0) {
            districtsView.text = "$districts"
            districtsView.visibility = VISIBLE
            districtsIcon.visibility = VISIBLE
        } else {
            districtsIcon.visibility = GONE
            districtsView.visibility = GONE
        }

        if (locations > 0) {
            locationsView.text = "$locations"
            locationsView.visibility = VISIBLE
            locationsIcon.visibility = VISIBLE
        } else {
            locationsIcon.visibility = GONE
            locationsView.visibility = GONE
        }

        if (characters > 0) {
            charactersView.text = "$characters"
            charactersView.visibility = VISIBLE
            charactersIcon.visibility = VISIBLE
        } else {
            charactersIcon.visibility = GONE
            charactersView.visibility = GONE
        }

        if (templates > 0) {
            templatesView.text = "$templates"
            templatesView.visibility = VISIBLE
            templatesIcon.visibility = VISIBLE
        } else {
            templatesIcon.visibility = GONE
            templatesView.visibility = GONE
        }

        if (furniture > 0) {
            furnitureView.text = "$furniture"
            furnitureView.visibility = VISIBLE
            furnitureIcon.visibility = VISIBLE
        } else {
            furnitureIcon.visibility = GONE
            furnitureView.visibility = GONE
        }

        if (surfaceDesigns > 0) {
            surfaceDesignsView.text = "$surfaceDesigns"
            surfaceDesignsView.visibility = VISIBLE
            surfaceDesignsIcon.visibility = VISIBLE
        } else {
            surfaceDesignsIcon.visibility = GONE
            surfaceDesignsView.visibility = GONE
        }

        if (garments > 0) {
            garmentsView.text = "$garments"
            garmentsView.visibility = VISIBLE
            garmentsIcon.visibility = VISIBLE
        } else {
            garmentsIcon.visibility = GONE
            garmentsView.visibility = GONE
        }

        if (patterns > 0) {
            patternsView.text = "$patterns"
            patternsView.visibility = VISIBLE
            patternsIcon.visibility = VISIBLE
        } else {
            patternsIcon.visibility = GONE
            patternsView.visibility = GONE
        }

        if (stickers > 0) {
            stickersView.text = "$stickers"
            stickersView.visibility = VISIBLE
            stickersIcon.visibility = VISIBLE
        } else {
            stickersIcon.visibility = GONE
            stickersView.visibility = GONE
        }

        // Hiding or showing pairs changes the width of the row, so a new layout is needed as well
        // as a redraw.
        invalidate()
        requestLayout()
    }

    /**
     * Copies counts from the model and renders them at once. Locations and templates share the
     * locations pair: locations=2 and templates=5 shows "7" beside the locations icon and hides
     * the templates pair.
     */
    fun setInfo(info: InfoLabelViewModel) {
        districts = info.districts

        // combine location views
        locations = info.locations + info.templates
        templates = 0
        // characters stay
        characters = info.characters
        furniture = info.furniture
        // surfaceDesigns is forced to 0, so that pair is always hidden after this call, whatever
        // the model holds.
        surfaceDesigns = 0
        garments = info.garments
        // pattern stays
        patterns = info.patterns
        // stickers stays
        stickers = info.stickers

        update()
    }

    companion object {
        /**
         * Evaluates to the simple class name "ToyBoxInfoLabelView".
         */
        val TAG = ToyBoxInfoLabelView::class.java.simpleName
    }
}
