/*
 * Holds a fixed string for the notifications screen; observers read it through the read-only text
 * LiveData, while _text stays private.
 */
package com.evlarex.uvcmachinecontroller.ui.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NotificationsViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text
}
