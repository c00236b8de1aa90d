@file:JvmName("CommandManagerKt")

package com.evlarex.uvcmachinecontroller.manager

const val CMD_VERSION:Byte = 0x01.toByte()
const val CMD_START:Byte = 0x02.toByte()
const val CMD_START_WITH_INDEX:Byte = 0x03.toByte()
const val CMD_STOP:Byte = 0x04.toByte()
const val CMD_GET_STATE:Byte = 0x05.toByte()
const val CMD_BUTTON_SETTING:Byte = 0x06.toByte()
const val CMD_BUTTON_FACTORY_RESET:Byte = 0x07.toByte()
const val CMD_CHANGE_BT_NAME:Byte = 0x08.toByte()
const val CMD_CHANGE_BT_PW:Byte = 0x09.toByte()
const val CMD_CHANGE_SPEAKER_VOLUME:Byte = 0x0A.toByte()
const val CMD_GET_BUTTON_SETTING:Byte = 0x0B.toByte()
const val CMD_MOTION_SENSOR_SWITCHER:Byte = 0xF1.toByte()
const val CMD_UVC_SWITCHER:Byte = 0xF2.toByte()

internal const val TAG = "CommandManger"
