package app.main

import kotlin.math.abs

object NumberCodec {

    // Custom encoding method
    fun encodeBase14(value: String): String {
        val result = StringBuilder()
        var number = abs(value.toLong())

        while (number > 0) {
            // Get the remainder when dividing by 14
            val remainder = number % 14
            result.insert(0, (65 + remainder).toInt().toChar()) // Use ASCII 'A' (65) as base
            number = (number - remainder) / 14
        }

        return result.toString()
    }

    // Converts a dotted IP address to its numeric value
    fun ipToLong(ipAddress: String): Long {
        val parts = ipAddress.split(".").toTypedArray()
        var result: Long = 0
        for (i in 3 downTo 0) {
            result = result or (parts[3 - i].toLong() shl (i * 8))
        }
        return result
    }
}
