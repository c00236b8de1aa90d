/*
 * Checks that AppTool.getQueryMap maps a parameter with an empty value, or with no equals sign, to
 * an empty string.
 */
package com.evlarex.uvcmachinecontroller

import com.evlarex.uvcmachinecontroller.util.AppTool
import org.junit.Assert.assertEquals
import org.junit.Test

class AppToolTest {
    @Test
    fun aQueryParameterWithNoValueIsMappedToEmpty() {
        assertEquals(mapOf("a" to "1", "b" to "", "c" to ""), AppTool.getQueryMap("uvc://machine?a=1&b=&c"))
    }
}
