package interfaces

/** The screen that runs the FTP service, as NetworkChangeCallback and HomeFragment are handed it. */
interface ServiceInterface {
    fun startFtpService()
    fun stopFtpService()
    fun restartFtpService()
}
