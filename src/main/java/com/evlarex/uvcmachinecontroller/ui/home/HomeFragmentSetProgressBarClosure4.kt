/*
 * Bound, writable property reference to one HomeFragment's txtProgress field; get and set read and
 * write that field on the fragment passed in.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HomeFragmentSetProgressBarClosure4(fragment: HomeFragment) : MutablePropertyReference0Impl(
    fragment,
    HomeFragment::class.java,
    "txtProgress",
    "getTxtProgress()Landroid/widget/TextView;",
    0
) {

    override fun get(): Any {
        return (this.receiver as HomeFragment).txtProgress
    }

    /**
     * Anything other than a non-null TextView fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as HomeFragment).txtProgress = value as TextView

    }
}
