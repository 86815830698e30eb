package com.elnotra.parent

import android.content.Context
import android.hardware.usb.UsbDevice

// SKELETON: being written (issue 9).
class OtgAdbActivator(private val context: Context) {
    class AdbTarget(val device: UsbDevice)
    fun findAdbTarget(): AdbTarget? = null
    fun activateOverOtg(onProgress: (String) -> Unit, onDone: (Boolean, String) -> Unit) = onDone(false, "")
}
