package evtavik.com.pctomobiletransfer.ftpserver

internal class CmdQUIT(sessionThread: SessionThread?, input: String?) :
    FtpCmd(sessionThread!!, input.toString()) {
    /**
     * Only replies. The client closes the connection, so the session ends through its normal
     * disconnect handling.
     */
    override suspend fun execute() {
        sessionThread.writeString("221 Goodbye\r\n")
    }
}
