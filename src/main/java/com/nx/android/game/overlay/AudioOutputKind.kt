/*
 * Four categories that audioOutputKind sorts Android playback device types into; unlisted types
 * get null.
 */
package com.nx.android.game.overlay

enum class AudioOutputKind { SPEAKER, WIRED, BLUETOOTH, EXTERNAL }
