// Stand-in for the device's list of audio outputs (AudioManager.getDevices(GET_DEVICES_OUTPUTS)).
// A device numbers its outputs and names them by product; Robolectric's AudioDeviceInfoBuilder
// gives every device the id 0 and no name, so each output here gets the id and product name asked.
package com.melveto.rhinedroid.stubs

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

object AudioOutputs {
    /** Makes [outputs] (id to product name) the device's outputs, the first its speaker. */
    fun set(outputs: Map<Int, String>) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        shadowOf(manager).setOutputDevices(outputs.entries.mapIndexed { index, (id, name) ->
            AudioDeviceInfoBuilder.newBuilder()
                .setType(if (index == 0) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_USB_DEVICE)
                .build().also { device ->
                    val port = getField<Any>(device, "mPort")
                    setField(getField<Any>(port, "mHandle"), "mId", id)
                    setField(port, "mName", name)
                }
        })
    }

    /** Reads `-Doutputs=2:Speaker,9:USB DAC` (the start command's property). */
    fun parse(value: String): Map<Int, String> = value.split(',').filter(String::isNotBlank)
        .associate { entry -> entry.substringBefore(':').trim().toInt() to entry.substringAfter(':').trim() }
}
