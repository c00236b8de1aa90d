/*
 * A writable property reference bound to one HomeFragment. get returns that fragment's btn1, and
 * set assigns it after casting the value to Button, so a null or non-Button value throws.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import android.widget.Button
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HomeFragmentResetAllBtnBackgroundClosure(fragment: HomeFragment) : MutablePropertyReference0Impl(fragment, HomeFragment::class.java, "btn1", "getBtn1()Landroid/widget/Button;", 0) {
    override fun set(value: Any?) {
        (this.receiver as HomeFragment).btn1 = value as Button
    }

    override fun get(): Any? {
        return (this.receiver as HomeFragment).btn1
    }
}
