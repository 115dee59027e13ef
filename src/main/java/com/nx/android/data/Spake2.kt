package com.nx.android.data

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SPAKE2 over the Ed25519 group, with the point arithmetic done in BigInteger.
 *
 * Both sides only derive the same key if they used the same password.
 *
 * Flow (both sides):
 *   1. own msg = `Spake2(...).message`, 32 bytes;
 *   2. receive the peer's 32-byte message;
 *   3. `finish(peerMsg)`: both sides obtain the same key when the passwords match.
 */
class Spake2(
    private val alice: Boolean,
    private val myName: ByteArray,
    private val theirName: ByteArray,
    password: ByteArray,
    random: SecureRandom = SecureRandom(),
) {
    /**
     * Hashed once; both the password scalar and the transcript use this digest.
     */
    private val passwordHash = sha512(password)
    private val privateKey: BigInteger
    private val passwordScalar: BigInteger

    /** own message for the peer — always exactly 32 bytes */
    val message: ByteArray

    init {
        // 64 random bytes reduced mod L give a scalar with negligible bias.
        val r = ByteArray(64).also(random::nextBytes)
        // cofactor mitigation: multiples of 8 in the scalar
        privateKey = leInt(r).mod(L).shiftLeft(3)
        passwordScalar = run {
            val w = leInt(passwordHash).mod(L)
            // w + n·L ≡ 0 (mod 8) — candidates are spaced L apart
            val adjust = (0..7).first { (w + L * BigInteger.valueOf(it.toLong()) and SEVEN).signum() == 0 }
            w + L * BigInteger.valueOf(adjust.toLong())
        }
        // Alice blinds with M and Bob with N, so each side's message carries its own blinding
        // point.
        val pw = mul(if (alice) M else N, passwordScalar)
        message = encode(add(mul(B, privateKey), pw))
    }

    /** raw 64-byte key: SHA-512 over names, both messages, the shared point and the password hash */
    fun finish(theirMessage: ByteArray): ByteArray {
        // Checked before decode so a wrong length gets its own message rather than the off-curve
        // one.
        require(theirMessage.size == 32) { "SPAKE2 message must be 32 bytes" }
        val theirPoint = decode(theirMessage)
            ?: throw IllegalArgumentException("SPAKE2 peer point is not on the curve")
        val mine = if (alice) N else M
        // Removes the peer's blinding (N for Alice's peer, M for Bob's); it cancels only when both
        // sides used the same passwordScalar.
        val unblinded = add(theirPoint, neg(mul(mine, passwordScalar)))
        val sharedKey = encode(mul(unblinded, privateKey))
        val transcript = MessageDigest.getInstance("SHA-512")
        // The transcript is always ordered Alice first, so both sides hash identical input.
        if (alice) {
            transcript.put(myName); transcript.put(theirName)
            transcript.put(message); transcript.put(theirMessage)
        } else {
            transcript.put(theirName); transcript.put(myName)
            transcript.put(theirMessage); transcript.put(message)
        }
        transcript.put(sharedKey)
        transcript.put(passwordHash)
        return transcript.digest()
    }

    /** u64 little-endian length prefix, then the bytes */
    private fun MessageDigest.put(b: ByteArray) {
        var len = b.size.toLong()
        // Example: a 32-byte array is prefixed with 0x20 and seven zero bytes, so adjacent fields
        // can't shift into one another.
        repeat(8) { update((len and 0xff).toByte()); len = len shr 8 }
        update(b)
    }

    // ---------- Ed25519 point arithmetic (affine coordinates) ----------

    data class Point(val x: BigInteger, val y: BigInteger)

    companion object {
        val P = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
        val L = BigInteger.ONE.shiftLeft(252) +
                BigInteger("27742317777372353535851937790883648493")
        private val SEVEN = BigInteger.valueOf(7)
        val D = (-BigInteger.valueOf(121665) *
                BigInteger.valueOf(121666).modInverse(P)).mod(P)
        /**
         * 2^((p-1)/4) is a square root of -1 mod p.
         */
        private val SQRT_M1 = BigInteger.valueOf(2)
            .modPow((P - BigInteger.ONE).shiftRight(2), P)

        // group generator and the SPAKE2 blinding points M, N
        val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE)
        /**
         * A constant that doesn't decode fails the `!!` when the companion initialises.
         */
        val B = decode(hex("5866666666666666666666666666666666666666666666666666666666666666"))!!
        val M = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!
        val N = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!

        fun sha512(b: ByteArray) = MessageDigest.getInstance("SHA-512").digest(b)

        /** LE bytes → BigInteger */
        fun leInt(b: ByteArray) = BigInteger(1, b.reversedArray())

        /**
         * Expects an even-length string; an odd trailing digit is dropped.
         */
        fun hex(s: String) = ByteArray(s.length / 2) {
            s.substring(2 * it, 2 * it + 2).toInt(16).toByte()
        }

        // twisted Edwards (a = -1), complete addition law
        fun add(p1: Point, p2: Point): Point {
            // t is shared by both denominators, 1 + t and 1 - t.
            val t = (D * p1.x * p2.x * p1.y * p2.y).mod(P)
            val x = (p1.x * p2.y + p1.y * p2.x) * (BigInteger.ONE + t).modInverse(P)
            val y = (p1.y * p2.y + p1.x * p2.x) *
                    (BigInteger.ONE - t).mod(P).modInverse(P)
            return Point(x.mod(P), y.mod(P))
        }

        fun neg(p: Point) = Point(p.x.negate().mod(P), p.y)

        /**
         * Double-and-add from the top bit; k = 0 returns IDENTITY.
         */
        fun mul(p: Point, k: BigInteger): Point {
            var r = IDENTITY
            for (i in k.bitLength() - 1 downTo 0) {
                r = add(r, r)
                if (k.testBit(i)) r = add(r, p)
            }
            return r
        }

        fun encode(p: Point): ByteArray {
            val out = ByteArray(32)
            // Reversing the big-endian bytes gives little-endian; shorter values leave the top
            // bytes zero. y < P < 2^255, so bit 7 of byte 31 is free for the x parity.
            val y = p.y.toByteArray().reversedArray()
            System.arraycopy(y, 0, out, 0, minOf(32, y.size))
            // little-endian y; the parity of x goes into the top bit of the last byte
            if (p.x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
            return out
        }

        /** null if the bytes do not encode a curve point (invalid-point protection) */
        fun decode(b: ByteArray): Point? {
            if (b.size != 32) return null
            val sign = (b[31].toInt() shr 7) and 1
            // Works on a copy so the caller's array keeps its sign bit.
            val ybytes = b.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }
            val y = leInt(ybytes)
            // Rejects non-canonical y encodings.
            if (y >= P) return null
            val y2 = y * y % P
            // From -x² + y² = 1 + d·x²·y²: x² = (y² - 1)/(d·y² + 1).
            val u = (y2 - BigInteger.ONE).mod(P)
            val v = (D * y2 + BigInteger.ONE).mod(P)
            // sqrt(u/v): (u/v)^((p+3)/8) with the SQRT_M1 correction
            var x = (u * v.modInverse(P)).modPow((P + BigInteger.valueOf(3)).shiftRight(3), P)
            // If the candidate squares to -u/v, multiplying by SQRT_M1 fixes it; otherwise there
            // is no root and the bytes are not a point.
            if ((x * x - u * v.modInverse(P)).mod(P).signum() != 0) {
                x = x * SQRT_M1 % P
                if ((x * x - u * v.modInverse(P)).mod(P).signum() != 0) return null
            }
            // x = 0 has no odd form, so a set sign bit is non-canonical.
            if (x.signum() == 0 && sign == 1) return null
            // P is odd, so P - x has the opposite parity.
            if (x.testBit(0) != (sign == 1)) x = P - x
            return Point(x, y)
        }
    }
}
