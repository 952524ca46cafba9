/*
 * Holds one strong SecureRandom for overwriting arrays with random values. Each copy helper
 * returns a fresh copy and, when clobber is true, then overwrites the source array so that only
 * the copy keeps the original data.
 */
package app.common

import java.security.SecureRandom

@JvmField
val random: SecureRandom = SecureRandom.getInstanceStrong()

fun ByteArray?.fillBytes(): ByteArray? {
    if (this != null) random.nextBytes(this)

    return this
}

fun ByteArray.copyBytes(clobber: Boolean): ByteArray =
    copyOf().apply {
        if (clobber) this@copyBytes.fillBytes()
    }

fun CharArray?.fillChars(): CharArray? {
    if (this != null)
        for (n in indices)
            // nextInt(0xffff) yields 0 to 0xfffe, so the char 0xffff is never written.
            this[n] = random.nextInt(0xffff).toChar()
    return this
}

fun CharArray.copyChars(clobber: Boolean): CharArray =
    copyOf().apply {
        if (clobber) this@copyChars.fillChars()
    }

fun IntArray?.fillInts(): IntArray? {
    this?.indices?.forEach { this[it] = random.nextInt() }
    return this
}

fun IntArray.copyInts(clobber: Boolean): IntArray =
    copyOf().apply {
        if (clobber) this@copyInts.fillInts()
    }
