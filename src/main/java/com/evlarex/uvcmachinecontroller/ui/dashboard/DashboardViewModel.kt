/*
 * Exposes a read-only wait message; the dashboard observes it only as a signal to redraw its log.
 */
package com.evlarex.uvcmachinecontroller.ui.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DashboardViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "Please wait message\n"
    }
    val text: LiveData<String> = _text
}
