package validation

/** True for a dotted IPv4 address such as "192.168.1.5": four numbers from 0 to 255. */
fun String?.isIpv4(): Boolean {
    val parts = this?.split(".") ?: return false
    return parts.size == 4 && parts.all { it.length in 1..3 && (it.toIntOrNull() ?: -1) in 0..255 }
}
