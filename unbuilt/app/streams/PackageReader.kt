package app.streams

import java.io.InputStream

import model.PackageData

import registry.ParserRegistry

/***
 * Read a package from this stream and close it.
 */
fun InputStream.readPackage(): Pair<PackageData?, VersionNumber> {
    use { inStream ->
        val version = VersionNumber.readVersion(inStream)
        val files = if (version.isCompatibleWithCurrent()) readContents(inStream) else null
        return asPackage(files, version)
    }
}

private fun readContents(stream: InputStream): PackageData {
    val registry = ParserRegistry.newInstance()
    RegistrySetup.registerAll(registry)
    return PackageData.parseFrom(stream, registry)
}

private fun asPackage(contents: PackageData?, version: VersionNumber): Pair<PackageData?, VersionNumber> {
    return contents to version
}
