@file:JvmName("BluetoothServiceKt")

package com.evlarex.uvcmachinecontroller

private const val TAG = "BluetoothService"

const val MESSAGE_READ: Int = 0
const val MESSAGE_WRITE: Int = 1
const val MESSAGE_ERROR: Int = 2
const val MESSAGE_TOAST: Int = 3
