/*
 * Bound, writable property reference to one HomeFragment's imgWarning field; get and set read and
 * write that field on the fragment passed in.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HomeFragmentSetWarningClosure(fragment: HomeFragment) : MutablePropertyReference0Impl(
    fragment,
    HomeFragment::class.java,
    "imgWarning",
    "getImgWarning()Landroid/widget/ImageView;",
    0
) {

    override fun get(): Any {
        return (this.receiver as HomeFragment).imgWarning
    }

    /**
     * Anything other than a non-null ImageView fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as HomeFragment).imgWarning = value as ImageView

    }
}
