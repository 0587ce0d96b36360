package evtavik.com.pctomobiletransfer.ftpserver

internal class CmdFEAT(sessionThread: SessionThread?, input: String?) :
    FtpCmd(sessionThread!!, input.toString()) {
    /**
     * Lists the extensions this server has (RFC 2389), one per line with a leading space.
     */
    override suspend fun execute() {
        sessionThread.writeString(
            "211-Features:\r\n UTF8\r\n SIZE\r\n MDTM\r\n MFMT\r\n REST STREAM\r\n211 End\r\n"
        )
    }
}
