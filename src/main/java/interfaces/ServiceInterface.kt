package interfaces

/** The screen that runs the FTP service, as NetworkChangeCallback is handed it. */
interface ServiceInterface
