/*
 * Answers ABOR with a 226 success reply and takes no other action.
 */
package evtavik.com.pctomobiletransfer.ftpserver

internal class CmdABOR(
    sessionThread: SessionThread?,
    input: String
) : FtpCmd(sessionThread!!, CmdABOR::class.java.toString()) {
    override suspend fun execute() {
        sessionThread.writeString("226 Abort Successful\r\n")
    }
}
