/*
 * Derives a profile identity for an input device. forDevice collects peer pads, the device's
 * joystick axis ranges and whether its descriptor is blank or shared, then passes these to
 * resolve. resolve returns either a temporary key tied to the runtime device id or a persistent
 * key hashed from the descriptor, ids and capability signature.
 */
package com.nx.android.input

import android.view.InputDevice
import java.security.MessageDigest

object PadProfileKey {
    fun forDevice(device: InputDevice, peers: Collection<InputDevice>? = null): PadProfileIdentity {
        // With no peers given, every reported device id is looked up, and ids whose device is not
        // found are dropped.
        val candidates = peers ?: InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
        val physicalPadCandidates = candidates.filter {
            // Counts as a physical pad only if it is non-virtual and has every bit of the gamepad
            // or joystick source; the device itself matches, so a count above 1 means another pad
            // shares its descriptor.
            !it.isVirtual &&
                ((it.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (it.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        }
        val axes = device.motionRanges
            .filter { range -> range.isFromSource(InputDevice.SOURCE_JOYSTICK) }
            .map { range ->
                PadAxisCapability(
                    axis = range.axis,
                    source = range.source,
                    min = range.min,
                    max = range.max,
                    flat = range.flat,
                    fuzz = range.fuzz,
                )
            }
        return resolve(
            descriptor = device.descriptor,
            vendorId = device.vendorId,
            productId = device.productId,
            axes = axes.map { it.axis },
            deviceId = device.id,
            // A blank or shared descriptor cannot identify this pad on its own.
            ambiguous = device.descriptor.isBlank() ||
                physicalPadCandidates.count { it.descriptor == device.descriptor } > 1,
            capabilitySignature = capabilitySignature(device.sources, axes),
        )
    }

    /**
     * The default signature is the distinct sorted axis ids, so axes [1, 0, 1] give "0,1";
     * forDevice passes a hashed signature instead.
     */
    fun resolve(
        descriptor: String?,
        vendorId: Int,
        productId: Int,
        axes: Collection<Int>,
        deviceId: Int,
        ambiguous: Boolean,
        capabilitySignature: String = axes.distinct().sorted().joinToString(","),
    ): PadProfileIdentity {
        // Both ids must be non-zero; hex formatting turns vendor 1118 and product 654 into
        // "model:45e:28e:<signature>".
        val modelKey = if (vendorId != 0 && productId != 0) {
            "model:${vendorId.toString(16)}:${productId.toString(16)}:$capabilitySignature"
        } else {
            null
        }
        // This key depends on the runtime device id, so it is not persistent.
        if (descriptor.isNullOrBlank() || ambiguous) {
            return PadProfileIdentity(
                key = "temporary:$deviceId",
                persistent = false,
                capabilitySignature = capabilitySignature,
                modelTemplateKey = modelKey,
                requiresConfirmation = descriptor.isNullOrBlank() || ambiguous,
            )
        }
        // After the check above, descriptor is non-null here; trimming keeps surrounding
        // whitespace out of the key.
        val source = "${descriptor.trim()}|$vendorId|$productId|$capabilitySignature"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // Sixteen digest bytes become 32 hex characters; masking and padding make byte 0x0a read
        // "0a".
        val keySuffix = digest.take(16).joinToString("") {
            (it.toInt() and 0xff).toString(16).padStart(2, '0')
        }
        return PadProfileIdentity(
            key = "device:$keySuffix",
            persistent = true,
            capabilitySignature = capabilitySignature,
            modelTemplateKey = modelKey,
            requiresConfirmation = false,
        )
    }

    // Hashes the device sources and the sorted axis ranges (raw float bits) into a short hex signature.
    internal fun capabilitySignature(
        sources: Int,
        axes: Collection<PadAxisCapability>,
    ): String {
        val source = buildString {
            append(sources.toUInt().toString(16))
            // Sorting makes the signature independent of the order in which ranges are reported.
            axes.sortedWith(compareBy(PadAxisCapability::axis, PadAxisCapability::source)).forEach { axis ->
                append('|').append(axis.axis).append(':').append(axis.source.toUInt().toString(16))
                // Unsigned hex of raw bits avoids minus signs: 1.0f gives "3f800000" and -1.0f
                // gives "bf800000".
                append(':').append(axis.min.toRawBits().toUInt().toString(16))
                append(':').append(axis.max.toRawBits().toUInt().toString(16))
                append(':').append(axis.flat.toRawBits().toUInt().toString(16))
                append(':').append(axis.fuzz.toRawBits().toUInt().toString(16))
            }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // Twelve bytes give a 24-character signature.
        return digest.take(12).joinToString("") {
            (it.toInt() and 0xff).toString(16).padStart(2, '0')
        }
    }
}
