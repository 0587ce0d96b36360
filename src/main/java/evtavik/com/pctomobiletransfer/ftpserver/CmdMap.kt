package evtavik.com.pctomobiletransfer.ftpserver

/**
 * One entry of FtpCmd's command table: the command word and the class that runs it.
 */
class CmdMap(val name: String, val command: Class<out FtpCmd>)
