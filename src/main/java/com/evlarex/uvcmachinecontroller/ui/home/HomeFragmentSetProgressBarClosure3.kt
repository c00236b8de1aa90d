/*
 * Bound, writable property reference to one HomeFragment's progressBar field; get and set read and
 * write that field on the fragment passed to the constructor.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import android.widget.ProgressBar
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HomeFragmentSetProgressBarClosure3(fragment: HomeFragment) : MutablePropertyReference0Impl(
    fragment,
    HomeFragment::class.java,
    "progressBar",
    "getProgressBar()Landroid/widget/ProgressBar;",
    0
) {

    override fun get(): Any {
        return (this.receiver as HomeFragment).progressBar
    }

    /**
     * Anything other than a non-null ProgressBar fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as HomeFragment).progressBar = value as ProgressBar

    }
}
