/*
 * Answers NOOP with a 200 reply and changes no session state.
 */
package evtavik.com.pctomobiletransfer.ftpserver

internal class CmdNOOP(sessionThread: SessionThread?, input: String?) :
    FtpCmd(sessionThread!!, input.toString()) {
    override suspend fun execute() {
        sessionThread.writeString("200 NOOP ok\r\n")
    }
}
