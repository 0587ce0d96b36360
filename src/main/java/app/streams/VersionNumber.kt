package app.streams

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion

import java.io.DataInputStream
import java.io.InputStream

class VersionNumber(vararg numbers: Int) : BinaryVersion(*numbers) {

    /**
     * Checks whether this version is compatible with [current].
     *
     * @return True, if this version is at least [current].
     */
    fun isCompatibleWithCurrent(): Boolean { return isAtLeast(current) }

    companion object Reader {

        @JvmField
        val current = VersionNumber(1, 0, 7)

        @JvmField
        val unknown = VersionNumber()

        fun readVersion(stream: InputStream): VersionNumber {
            val dataInput = DataInputStream(stream)
            val size = dataInput.readInt()
            val numbers = (1..size).map { dataInput.readInt() }.toIntArray()
            return VersionNumber(*numbers)
        }
    }
}
