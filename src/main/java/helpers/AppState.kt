package helpers

/** 1 while the connection screen was opened from the main server screen, so Back returns there. */
object AppState {
    @JvmField
    var state = 0
}
