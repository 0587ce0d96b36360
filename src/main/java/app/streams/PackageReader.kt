/*
 * Reads a length-prefixed version, then parses the rest of the stream as a protobuf package
 * fragment with the built-in extensions registered, but only if the version is at least
 * VersionNumber.current. The stream is closed either way.
 */
package app.streams

import java.io.InputStream

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.PackageFragment
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf

import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

/***
 * Read a package from this stream and close it.
 */
fun InputStream.readPackage(): Pair<PackageFragment?, VersionNumber> {
    use { inStream ->
        val version = VersionNumber.readVersion(inStream)
        // An older version gives null contents, still paired with the version that was read.
        val files = if (version.isCompatibleWithCurrent()) readContents(inStream) else null
        return asPackage(files, version)
    }
}

private fun readContents(stream: InputStream): PackageFragment {
    val registry = ExtensionRegistryLite.newInstance()
    BuiltInsProtoBuf.registerAllExtensions(registry)
    return PackageFragment.parseFrom(stream, registry)
}

private fun asPackage(contents: PackageFragment?, version: VersionNumber): Pair<PackageFragment?, VersionNumber> {
    return contents to version
}
