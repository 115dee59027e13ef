/*
 * Implements the client side of adb's wireless debugging: pairing a host with a pairing code, then
 * running one shell command over the TLS data channel. Both pair and exec open their own TLS 1.3
 * connection through context(), which always presents the certificate built from the same RSA key
 * held for the object's lifetime. Pairing frames use the small version/type/length packet format,
 * while the data channel uses 24-byte little-endian adb message headers. The companion object
 * holds the wire helpers, HKDF, the adb public-key encoding and a hand-built DER certificate, all
 * usable without an instance.
 */
package com.nx.android.data

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.Provider
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager

// Minimal adb client over TLS:
//   - pairing: SPAKE2 over a TLS 1.3 connection, keyed by the exported keying
//     material with label "adb-label\u0000"; afterwards AES-128-GCM with an
//     incrementing little-endian nonce, key = HKDF-SHA256(km,
//     info="adb pairing_auth aes-128-gcm key").
//   - data: CNXN, answered by STLS; upgrade to TLS 1.3, wait for CNXN, then
//     open one "exec:" stream and collect its output.
//
// The client certificate is a simple self-signed one (RSA, CN=nx2android).

class AdbWire(
    private val key: RSAPrivateCrtKey,
    private val tls: Tls,
    private val name: String = "nx2a@phone"
) {
    /**
     * Built once per instance from the constructor key; context() hands this same certificate to
     * every handshake, so the paired identity stays tied to the key rather than to the call.
     */
    private val cert = selfSignedCert(key)

    // --- pairing --------------------------------------------------------

    fun pair(host: String, port: Int, code: String, timeoutMs: Int = 15000) {
        // The handshake is finished before the keying material is exported, so both ends derive
        // the same 64 bytes from this exact TLS session.
        tlsSocket(host, port, timeoutMs).use { s ->
            val km = tls.exportKeyingMaterial(s, EXPORTER_LABEL, 64)

            // The SPAKE2 password is the pairing code followed by the exported keying material, so
            // a matching code only succeeds inside this same TLS session.
            val spake = Spake2(
                true, "adb pair client\u0000".toByteArray(), "adb pair server\u0000"
                    .toByteArray(), code.toByteArray() + km
            )
            val out = s.outputStream
            val inp = DataInputStream(s.inputStream)
            // The client writes its SPAKE2 message before reading the server's; readPacket rejects
            // any reply whose type is not SPAKE2_MSG.
            writePacket(out, SPAKE2_MSG, spake.message)
            val theirMsg = readPacket(inp, SPAKE2_MSG)
            val keyMat = spake.finish(theirMsg)
            val cipher = PairingCipher(keyMat)

            // A closed connection or a reply that does not decrypt both mean
            // the pairing code was rejected.
            val peer = ByteArray(8192)
            // The 8192-byte buffer keeps byte 0 as zero and the key plus name from offset 1,
            // zero-padded; with the 524-byte key blob base64-encoded to 700 characters the payload
            // fits easily. After encryption it is 8208 bytes, inside readPacket's 16384 limit.
            val payload = (androidPublicKey(key) + " " + name).toByteArray()
            System.arraycopy(payload, 0, peer, 1, payload.size)
            writePacket(out, PEER_INFO, cipher.encrypt(peer))
            // An EOF here means the server closed instead of replying, which is reported as a
            // rejected code.
            val response = try {
                readPacket(inp, PEER_INFO)
            } catch (_: EOFException) {
                throw PairingRejected()
            }
            // The decrypted peer info is discarded; only whether GCM authentication succeeds
            // matters, since a wrong code yields a different key and the tag check fails.
            runCatching { cipher.decrypt(response) }.onFailure { throw PairingRejected() }
        }
    }

    /**
     * Thrown by pair for both rejection signals, separate from IOExceptions raised by framing or
     * network errors.
     */
    class PairingRejected : Exception("pairing code rejected")

    // --- data channel ---------------------------------------------------

    fun exec(host: String, port: Int, command: String, timeoutMs: Int = 15000): String {
        /**
         * The connect timeout and the read timeout both use timeoutMs, so a silent adbd fails each
         * read after that long rather than hanging.
         */
        val sock = java.net.Socket()
        sock.connect(java.net.InetSocketAddress(host, port), timeoutMs)
        sock.soTimeout = timeoutMs
        return sock.use { raw ->
            val inRaw = DataInputStream(raw.getInputStream())
            // The plain-text CNXN carries the "host::" banner; a TLS-enabled adbd must answer it
            // with STLS before anything else.
            writeMsg(raw.getOutputStream(), CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
            val reply = readMsg(inRaw)
            if (reply.cmd != STLS) {
                throw IOException("adbd answered ${cmdName(reply.cmd)}, not STLS (not a TLS port?)")
            }
            // Echoing STLS tells adbd the client will switch to TLS on this same socket.
            writeMsg(raw.getOutputStream(), STLS, STLS_VERSION, 0, ByteArray(0))

            // Inside this block, tls names this socket and shadows the Tls constructor property;
            // autoClose true means closing it also closes raw.
            val tls = context().socketFactory.createSocket(raw, host, port, true) as SSLSocket
            tls.useClientMode = true
            tls.enabledProtocols = arrayOf("TLSv1.3")
            tls.startHandshake()
            val din = DataInputStream(tls.inputStream)
            val out = tls.outputStream

            // Messages before CNXN are skipped, and AUTH aborts because a TLS peer only asks for
            // it when the key was never paired.
            var tlsReply = readMsg(din)
            while (tlsReply.cmd != CNXN) {
                if (tlsReply.cmd == AUTH) throw IOException("adbd asked for AUTH: this key is not paired")
                tlsReply = readMsg(din)
            }
            // The stream uses local id 1 and remote id 0 in OPEN; adbd's first OKAY supplies the
            // remote id in arg0.
            val localId = 1
            val request = "exec:$command\u0000".toByteArray()
            writeMsg(out, OPEN, localId, 0, request)
            val output = ByteArrayOutputStream()
            var remoteId = 0
            while (true) {
                val m = readMsg(din)
                when (m.cmd) {
                    // Each WRTE must be acknowledged with OKAY (our id, their id from arg0), or
                    // adbd stops sending further data.
                    WRTE -> {
                        output.write(m.data)
                        writeMsg(out, OKAY, localId, m.arg0, ByteArray(0))
                    }

                    // CLSE ends the stream; a CLSE is echoed only if an OKAY has given a remote
                    // id. Commands other than WRTE, CLSE and OKAY are ignored.
                    CLSE -> {
                        if (remoteId != 0) writeMsg(out, CLSE, localId, remoteId, ByteArray(0))
                        break
                    }

                    OKAY -> remoteId = m.arg0
                }
            }
            // All collected bytes are decoded together, so a UTF-8 character split across two WRTE
            // packets still decodes correctly.
            output.toString(Charsets.UTF_8)
        }
    }

    // --- internals ------------------------------------------------------

    private fun context(): SSLContext {
        // The key manager answers every client-alias query with "adb" and returns the single
        // self-signed certificate and key; server methods return null because these contexts only
        // act as clients.
        val km = object : X509ExtendedKeyManager() {
            override fun getClientAliases(t: String?, i: Array<Principal>?) = arrayOf("adb")
            override fun chooseClientAlias(t: Array<String>?, i: Array<Principal>?, s: Socket?) = "adb"
            override fun getCertificateChain(a: String?) = arrayOf(cert)
            override fun getPrivateKey(a: String?) = key
            override fun getServerAliases(t: String?, i: Array<Principal>?): Array<String>? = null
            override fun chooseServerAlias(t: String?, i: Array<Principal>?, s: Socket?): String? = null
            override fun chooseEngineClientAlias(t: Array<String>, i: Array<Principal>, e: SSLEngine) = "adb"
        }
        // adbd presents a self-signed certificate, so it is not verified here.
        val trustAll = object : X509TrustManager {
            // Both checks accept any chain, so peer identity rests on pairing and the SPAKE2
            // exchange rather than on the TLS certificate.
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        // A fresh context is made per call, using the provider supplied through Tls.
        val ctx = SSLContext.getInstance("TLSv1.3", tls.provider)
        ctx.init(arrayOf<KeyManager>(km), arrayOf<TrustManager>(trustAll), null)
        return ctx
    }

    /**
     * Opens a TCP connection with the given timeout and wraps it in a client TLS 1.3 socket whose
     * handshake is already complete; closing the returned socket also closes the TCP one.
     */
    private fun tlsSocket(host: String, port: Int, timeoutMs: Int): SSLSocket {
        val sock = java.net.Socket()
        sock.connect(java.net.InetSocketAddress(host, port), timeoutMs)
        sock.soTimeout = timeoutMs
        val s = context().socketFactory.createSocket(sock, host, port, true) as SSLSocket
        s.useClientMode = true
        s.enabledProtocols = arrayOf("TLSv1.3")
        s.startHandshake()
        return s
    }

    /**
     * One decoded adb message: command, the two arguments and the payload; checksum and magic are
     * not kept.
     */
    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /**
     * Per-session AES-128-GCM with separate send and receive counters, so the first message in
     * each direction uses nonce 0.
     */
    private class PairingCipher(keyMat: ByteArray) {
        private val key = SecretKeySpec(
            hkdf(
                keyMat, "adb pairing_auth aes-128-gcm key".toByteArray(),
                16
            ), "AES"
        )
        /**
         * Each counter increments after use; a reused PairingCipher continues from its previous
         * position rather than restarting.
         */
        private var encSeq = 0L
        private var decSeq = 0L
        /**
         * The counter goes into the first 8 of 12 bytes, little-endian, with the rest zero; seq 1
         * gives 01 followed by eleven zero bytes.
         */
        private fun nonce(seq: Long) = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(seq).array()

        fun encrypt(b: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(encSeq++)))
            return c.doFinal(b)
        }

        fun decrypt(b: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(decSeq++)))
            return c.doFinal(b)
        }
    }

    /**
     * Shared wire constants and helpers; none of them touch instance state.
     */
    companion object {
        private const val EXPORTER_LABEL = "adb-label\u0000"
        private const val SPAKE2_MSG: Byte = 0
        private const val PEER_INFO: Byte = 1
        private val CNXN = 0x4e584e43
        private val AUTH = 0x48545541
        private val OPEN = 0x4e45504f
        private val OKAY = 0x59414b4f
        private val CLSE = 0x45534c43
        private val WRTE = 0x45545257

        // TLS upgrade command that adbd sends in reply to CNXN.
        private val STLS = 0x534c5453
        private val STLS_VERSION = 0x01000000

        /**
         * Turns a command word back into its four characters by writing it little-endian, for
         * error messages.
         */
        private fun cmdName(c: Int): String =
            String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(c).array())
        private const val VERSION = 0x01000001
        private const val MAX_DATA = 1048576

        /**
         * Pairing header: version byte 1, type byte, then a 4-byte length in ByteBuffer's default
         * big-endian order.
         */
        private fun writePacket(out: OutputStream, type: Byte, payload: ByteArray) {
            out.write(ByteBuffer.allocate(6).put(1).put(type).putInt(payload.size).array())
            out.write(payload)
            out.flush()
        }

        /**
         * Rejects a wrong version or type, an empty payload, or more than 16384 bytes, before
         * allocating the buffer.
         */
        private fun readPacket(inp: DataInputStream, type: Byte): ByteArray {
            val v = inp.readUnsignedByte()
            val t = inp.readUnsignedByte()
            val len = inp.readInt()
            if (v != 1 || t.toByte() != type || len <= 0 || len > 16384) {
                throw IOException("bad pairing packet ($v, $t, $len)")
            }
            return ByteArray(len).also { inp.readFully(it) }
        }

        /**
         * Header is six little-endian ints: command, arg0, arg1, length, the sum of unsigned
         * payload bytes, and the bitwise inverse of the command; an empty payload gives a checksum
         * of 0.
         */
        private fun writeMsg(out: OutputStream, cmd: Int, arg0: Int, arg1: Int, data: ByteArray) {
            val checksum = data.sumOf { it.toInt() and 0xff }
            val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            h.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size).putInt(checksum)
                .putInt(cmd.inv())
            out.write(h.array())
            out.write(data)
            out.flush()
        }

        /**
         * Only the first four header ints are decoded; the length may be 0, and anything above
         * MAX_DATA is refused before allocation.
         */
        private fun readMsg(inp: DataInputStream): Msg {
            val h = ByteArray(24)
            inp.readFully(h)
            val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = b.int
            val arg0 = b.int
            val arg1 = b.int
            val len = b.int
            if (len < 0 || len > MAX_DATA) throw IOException("bad adb message length $len")
            return Msg(cmd, arg0, arg1, ByteArray(len).also { inp.readFully(it) })
        }

        // HKDF-SHA256 (RFC 5869) with an all-zero salt.
        fun hkdf(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
            // Extract step keys HMAC with 32 zero bytes to get the PRK; expand chains T(i) =
            // HMAC(T(i-1) | info | i). For length 16, one 32-byte block is produced and cut to 16.
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
            val prk = mac.doFinal(ikm)
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            val out = ByteArrayOutputStream()
            var t = ByteArray(0)
            var i = 1
            while (out.size() < length) {
                mac.update(t)
                mac.update(info)
                mac.update(i.toByte())
                t = mac.doFinal()
                out.write(t)
                i++
            }
            return out.toByteArray().copyOf(length)
        }

        // --- key + certificate ------------------------------------------

        fun newKey(): RSAPrivateCrtKey =
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
                .generateKeyPair().private as RSAPrivateCrtKey

        /**
         * Parses a PKCS#8 encoding such as the one returned by PrivateKey.encoded, so a key from
         * newKey can be stored and reloaded.
         */
        fun loadKey(pkcs8: ByteArray): RSAPrivateCrtKey =
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) as RSAPrivateCrtKey

        // adb's RSA public key blob: word count, n0inv, modulus, rr and
        // exponent, little-endian, base64-encoded.
        fun androidPublicKey(k: RSAPrivateCrtKey): String {
            // Assumes a 2048-bit modulus, as newKey produces. n0inv is -n⁻¹ mod 2³², and rr is
            // 2⁴⁰⁹⁶ mod n. The 524 bytes are 4 + 4 + 256 + 256 + 4.
            val n = k.modulus
            val words = 64 // 2048 bits / 32
            val radix = BigInteger.ONE.shiftLeft(32)
            val n0inv = n.mod(radix).modInverse(radix).negate().mod(radix)
            val rr = BigInteger.ONE.shiftLeft(words * 64).mod(n)
            val buf = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(words).putInt(n0inv.toInt())
            buf.put(n.toLittleEndian(words * 4))
            buf.put(rr.toLittleEndian(words * 4))
            buf.putInt(k.publicExponent.toInt())
            return Base64.getEncoder().encodeToString(buf.array())
        }

        /**
         * Reverses the big-endian two's-complement bytes; a 2048-bit modulus gives 257 bytes with
         * a leading zero, which falls past size and is dropped. Shorter values are zero-padded at
         * the high end.
         */
        private fun BigInteger.toLittleEndian(size: Int): ByteArray {
            val be = toByteArray()
            val out = ByteArray(size)
            for (i in 0 until minOf(size, be.size)) out[i] = be[be.size - 1 - i]
            return out
        }

        // A minimal DER X.509 v3 certificate, self-signed with SHA256withRSA.
        fun selfSignedCert(k: RSAPrivateCrtKey): X509Certificate {
            // Builds the certificate signed by its own key. algId appears both inside tbs and
            // before the signature, issuer and subject are the same name, and pub.encoded supplies
            // the complete public-key structure.
            val pub = KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(k.modulus, k.publicExponent))
            val algId = der(
                0x30, der(0x06, oid(1, 2, 840, 113549, 1, 1, 11)) + byteArrayOf(
                    0x05,
                    0
                )
            )
            val name = der(0x30, der(0x31, der(0x30, der(0x06, oid(2, 5, 4, 3)) + der(0x0C, "nx2android".toByteArray()))))
            val now = System.currentTimeMillis()
            // Valid from one day before now until about ten years after, so small clock
            // differences do not make the certificate not-yet-valid.
            val validity = der(
                0x30, utc(Date(now - 86_400_000L)) + utc(Date(now + 10L * 365 * 86_400_000L))
            )
            // The explicit [0] field holds version 2, meaning v3, followed by serial number 1.
            val tbs = der(
                0x30, der(0xA0, der(0x02, byteArrayOf(2))) + der(0x02, byteArrayOf(1)) +
                    algId + name + validity + name + pub.encoded
            )
            val sig = Signature.getInstance("SHA256withRSA")
                .apply { initSign(k); update(tbs) }.sign()
            // The signature is wrapped as a BIT STRING whose first content byte 0 states that no
            // bits are unused.
            val cert = der(
                0x30, tbs + algId + der(
                    0x03, byteArrayOf(
                        0
                    ) + sig
                )
            )
            return java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(java.io.ByteArrayInputStream(cert)) as X509Certificate
        }

        /**
         * Years before 2050 use the two-digit yy form under tag 0x17; later years use four digits
         * under 0x18, both formatted in UTC.
         */
        private fun utc(d: Date): ByteArray {
            val year = SimpleDateFormat("yyyy", Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.format(d).toInt()
            val (tag, pattern) = if (year < 2050) 0x17 to "yyMMddHHmmss'Z'" else 0x18 to "yyyyMMddHHmmss'Z'"
            val s = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.format(d)
            return der(tag, s.toByteArray())
        }

        /**
         * The first two arcs share one byte (1, 2 gives 42); later arcs are split into 7-bit
         * groups, high group first, with 0x80 set on all but the last, so 840 becomes 0x86 0x48.
         */
        private fun oid(vararg o: Int): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(o[0] * 40 + o[1])
            for (v in o.drop(2)) {
                var x = v
                val bytes = mutableListOf(x and 0x7F)
                x = x shr 7
                while (x > 0) {
                    bytes.add(0, (x and 0x7F) or 0x80)
                    x = x shr 7
                }
                bytes.forEach(out::write)
            }
            return out.toByteArray()
        }

        /**
         * Lengths under 128 use one byte; larger ones use 0x81 to 0x83 plus that many length
         * bytes. For example, 200 becomes 81 C8 and 300 becomes 82 01 2C.
         */
        private fun der(tag: Int, content: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(tag)
            val n = content.size
            when {
                n < 128 -> out.write(n)

                n < 256 -> {
                    out.write(0x81); out.write(n)
                }

                n < 65536 -> {
                    out.write(0x82); out.write(n shr 8); out.write(n and 0xFF)
                }

                else -> {
                    out.write(0x83); out.write(n shr 16); out.write((n shr 8) and 0xFF); out.write(n and 0xFF)
                }
            }
            out.write(content)
            return out.toByteArray()
        }
    }

    /**
     * Supplies the TLS provider for every SSLContext and the RFC 5705 exporter that pair calls on
     * a handshaken socket with EXPORTER_LABEL and length 64.
     */
    interface Tls {
        val provider: Provider

        @Throws(SSLException::class)
        fun exportKeyingMaterial(socket: SSLSocket, label: String, length: Int): ByteArray
    }
}
