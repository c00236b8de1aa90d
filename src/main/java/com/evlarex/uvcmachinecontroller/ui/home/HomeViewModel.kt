/*
 * Holds a fixed string for the home screen, set once at creation and exposed read-only as
 * LiveData.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
