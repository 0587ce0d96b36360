/*
 * Handles APPE by passing the command's parameter to the shared store routine with append set to
 * true.
 */
package evtavik.com.pctomobiletransfer.ftpserver

internal class CmdAPPE internal constructor(sessionThread: SessionThread?, input: String) :
    CmdAbstractStore(sessionThread, CmdAPPE::class.java.toString()) {
    private val input: String

    init {
        this.input = input
    }

    override suspend fun execute() {
        doStorOrAppe(FtpCmd.getParameter(input), true)
    }
}
