package notification

/** What the server notification's Stop and Exit actions ask of the main server screen. */
interface NotificationActions {
    /** Stop: the server stops and the connection screen opens. */
    fun onExitConfirmed()

    /** Exit: the server stops, the notifications go and the app closes. */
    fun onFinishRequested()
}
