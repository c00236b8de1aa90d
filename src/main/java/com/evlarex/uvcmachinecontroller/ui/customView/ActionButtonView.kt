/*
 * A compound view that inflates view_action_button into itself and fills its label and image from
 * the value and src XML attributes of the ActionButtonOptionsView styleable. Both are read once at
 * construction, and the class has no setter to change them later.
 */
package com.evlarex.uvcmachinecontroller.ui.customView

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evlarex.uvcmachinecontroller.R

class ActionButtonView constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val mValue: TextView
    private val mImage: ImageView

    init {
        //get values from the attributes xml and assign them to variables/view
        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.ActionButtonOptionsView,
            0, 0
        )
        // Either attribute may be missing, in which case null is passed on and the label or image
        // is left empty.
        val text: String? = attributes.getString(R.styleable.ActionButtonOptionsView_value)
        val image: Drawable? = attributes.getDrawable(R.styleable.ActionButtonOptionsView_src)
        // The TypedArray is recycled only after both values are read, because it must not be used
        // after recycle.
        attributes.recycle()

        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.view_action_button, this@ActionButtonView, true
        )

        //assign the subview to the class variable
        mValue = findViewById(R.id.txt_action_name)
        mValue.text = text

        mImage = findViewById(R.id.btn_action_background)
        mImage.setImageDrawable(image)
    }
}
