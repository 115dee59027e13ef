/*
 * Holds a pad profile's key, persistence flag, capability signature and model template.
 */
package com.nx.android.input

data class PadProfileIdentity(
    val key: String,
    val persistent: Boolean,
    val capabilitySignature: String,
    val modelTemplateKey: String?,
    val requiresConfirmation: Boolean,
)
