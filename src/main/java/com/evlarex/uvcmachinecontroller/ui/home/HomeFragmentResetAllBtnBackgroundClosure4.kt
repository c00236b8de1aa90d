/*
 * Bound, writable property reference to one HomeFragment's btn4 field; get and set read and write
 * that field on the fragment passed in.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import android.widget.Button
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HomeFragmentResetAllBtnBackgroundClosure4(fragment: HomeFragment) : MutablePropertyReference0Impl(
    fragment,
    HomeFragment::class.java,
    "btn4",
    "getBtn4()Landroid/widget/Button;",
    0
) {

    override fun get(): Any {
        return (this.receiver as HomeFragment).btn4
    }

    /**
     * Anything other than a non-null Button fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as HomeFragment).btn4 = value as Button

    }
}
