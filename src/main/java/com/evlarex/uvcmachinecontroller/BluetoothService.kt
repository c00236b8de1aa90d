package com.evlarex.uvcmachinecontroller

import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.util.Log
import com.evlarex.uvcmachinecontroller.manager.CommandManager
import com.evlarex.uvcmachinecontroller.util.AppContext
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Tag for every log line this thread writes.
 */
private const val TAG = "BluetoothService"

const val MESSAGE_READ: Int = 0
const val MESSAGE_WRITE: Int = 1
const val MESSAGE_ERROR: Int = 2
const val MESSAGE_TOAST: Int = 3

/**
 * Thread that exchanges commands with a connected Bluetooth box over the given socket.
 *
 * @property handler message object for main ui to update data
 * @property mmSocket socket for the thread to exchange with bluetooth box
 * @property closeSocketCallback called when reading or writing fails too often
 */
class BluetoothService (
    private val handler: Handler,
    private val mmSocket: BluetoothSocket,
    private val closeSocketCallback: () -> Unit
) : Thread(){
    
    private val mmInStream: InputStream = mmSocket.inputStream

    private val mmOutStream: OutputStream = mmSocket.outputStream

    private var mmBuffer: ByteArray = ByteArray(1024) // buffer store for the stream
    private var mmPaddingBuffer: ArrayList<UByte> = arrayListOf() // collects bytes until a full command is received

    private var availableToWrite = true
    
    private var readFailCount = 0
    private var writeFailCount = 0
    /**
     * Two consecutive read failures, or two write failures, close the socket. The checks use ==,
     * so the callback fires once, when the count reaches exactly 2.
     */
    private val disconnectFailCount = 2
    
    override fun run() {
        // Keep listening to the InputStream while the socket is connected.
        while (mmSocket.isConnected) {
            // Read from the InputStream.
            Thread.sleep(100)
            val numBytes: Int = try {
                mmInStream.available()
            } catch (e : IOException) {
                Log.d(TAG, "Input stream was not available", e)
                readFailCount++
                
                if (readFailCount == disconnectFailCount) {
                    // The thread stops after asking for the socket to be closed.
                    closeSocketCallback.invoke()
                    break
                }
                continue
            }

            // The buffer is sized to the bytes available now, so one read never asks for more than
            // are already waiting.
            mmBuffer = ByteArray(numBytes) // create buffer

            if (numBytes > 0) {
                availableToWrite = true
                val numberOfByteReceived: Int = try {
                    mmInStream.read(mmBuffer)
                } catch (e: IOException) {
                    Log.d(TAG, "Input stream read failed", e)
                    readFailCount++

                    if (readFailCount == disconnectFailCount) {
                        closeSocketCallback.invoke()
                        break
                    }
                    continue
                }

                mmPaddingBuffer.addAll(mmBuffer.asUByteArray())

                // Drop bytes until the buffer starts with the "HKCT" header followed by 0.
                while (mmPaddingBuffer.size > 4 && (
                            mmPaddingBuffer[0].toInt().toChar() != 'H'
                            || mmPaddingBuffer[1].toInt().toChar() != 'K'
                            || mmPaddingBuffer[2].toInt().toChar() != 'C'
                            || mmPaddingBuffer[3].toInt().toChar() != 'T'
                            || mmPaddingBuffer[4].toInt() != 0)) {
                    mmPaddingBuffer.removeAt(0)
                }

                // A length of 0 or less means no complete command is buffered yet. The loop takes
                // out every complete command that is waiting.
                var length = CommandManager().getCmdLength(mmPaddingBuffer)
                while (length > 0) {
                    var tmpArrayList = ArrayList(mmPaddingBuffer.slice(IntRange(0, length-1)))
                    for (i in 0 until length) {
                        mmPaddingBuffer.removeAt(0)
                    }
                    var readUdpCommand = CommandManager().ByteArrayToCmd(tmpArrayList)

                    // Commands with a bad checksum are dropped, and their bytes are already gone
                    // from the buffer.
                    if (CommandManager().verifyCheckSum(readUdpCommand)) {
                        readUdpCommand.address = mmSocket.remoteDevice.address

                        // Send the obtained command to the UI activity.
                        val readMsg = handler.obtainMessage(
                            MESSAGE_READ, numberOfByteReceived, -1,
                            readUdpCommand
                        )
                        readMsg.sendToTarget()
                        // A valid reply shows the link works, so earlier write failures are
                        // cleared.
                        writeFailCount = 0
                    }
                    length = CommandManager().getCmdLength(mmPaddingBuffer)
                }
            }
            // Only reached when this pass did not continue or break, so readFailCount counts
            // consecutive failures only.
            readFailCount = 0
        }
    }

    fun write(bytes: ByteArray) {
        availableToWrite = false
        try {
            mmOutStream.write(bytes)
        } catch (e: IOException) {
            Log.e(TAG, "Error occurred when sending data", e)
            // Send a failure message back to the activity.

            val writeErrorMsg =
                handler.obtainMessage(MESSAGE_ERROR, String.format(AppContext.applicationContext().getText(R.string.bluetooth_send_cmd_fail).toString(), mmSocket.remoteDevice.name))
            writeErrorMsg.sendToTarget()

            writeFailCount++
            if (writeFailCount == disconnectFailCount) {
                closeSocketCallback.invoke()
            }
            return
        }

        // Share the sent message with the UI activity.
        val writtenMsg = handler.obtainMessage(
            MESSAGE_WRITE, -1, -1, bytes)
        writtenMsg.sendToTarget()
    }
}
