package interfaces

/** What the banner of the main server screen asks of it. */
interface MainServerInterface {
    /** Opens the premium screen, home staying behind. */
    fun openUpgradeScreen()
}
