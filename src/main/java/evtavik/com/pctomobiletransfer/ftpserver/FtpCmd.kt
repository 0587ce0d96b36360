/*
 * Turns one line of FTP client input into a command object and runs it, and gives every command
 * shared helpers for the transfer log database and for paths under the root directory.
 * dispatchCommand takes the first word, finds it in cmdClasses and builds the matching subclass by
 * reflection, passing the session and the whole input line. It calls execute only when the session
 * is logged in or the command is USER or PASS. Subclasses read their argument with getParameter,
 * resolve it with inputPathToChrootedFile and check it with violatesChroot, and all three rely on
 * Globals.chRootDir.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.content.Context
import android.util.Log
import app.filelist.FileLog
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase
import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.util.Locale

abstract class FtpCmd(
    protected val sessionThread: SessionThread,
    logName: String
) {

    protected var context: Context? = sessionThread.context

    /**
     * Declared after context so that context is set first. context!! throws during construction if
     * the session has no context, so every command, even one refused later, needs one.
     */
    private val fileLogDatabase = FileLogDatabase.getDatabase(context!!)

    suspend fun insertLogFile(fileLog: FileLog): Long {

        // Yields 0 instead of a row id when the database or its dao is null.
        return fileLogDatabase?.dao?.insert(fileLog) ?: 0

    }


    suspend fun getRecentLogFileByName(fileName: String?): FileLog? {
        // A null fileName throws here, as in the two lookups below, while a null database or dao
        // makes the result null.
        return fileLogDatabase?.dao?.findLatestByFileName(fileName!!)

    }

    suspend fun getFailedFile(fileName: String?): FileLog? {

        return fileLogDatabase?.dao?.findPendingByFileName(fileName!!)

    }

    suspend fun getLogFile(fileName: String?): FileLog? {

        return fileLogDatabase?.dao?.findRetryableByFileName(fileName!!)

    }

    suspend fun prepareLogFile(fileLog: FileLog) {
        // Returns early, skipping the debug log, only when the database or its dao is null.
        fileLogDatabase?.dao?.insert(fileLog) ?: return

        Log.d("FtpCmd", "prepareLogFile: " + fileLog.fileName + " " + fileLog.originalFileSize + " filePath = " + fileLog.filePath)
    }


    suspend fun updateLogFile(fileLog: FileLog) {
        // The record is written by upsert, not insert, so it goes through whether or not one with
        // the same key already exists. It returns before logging only when the database or dao is
        // null.
        fileLogDatabase?.dao?.upsert(fileLog) ?: return

        Log.d("FtpCmd", "updateLogFile: " + fileLog.fileName + " " + fileLog.originalFileSize)
    }

    /**
     * Issue command to FTP client
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    abstract suspend fun execute()

    /**
     * Any of three cases counts as a violation: no root is set, the canonical path is neither the
     * root nor below it, or resolving a canonical path throws. Canonical paths resolve ".."
     * segments before the prefix check.
     */
    fun violatesChroot(file: File): Boolean {
        // Checks the canonical path of <file> to make sure it is a subdir CHROOT
        val chroot = Globals.chRootDir ?: return true
        try {
            val rootPath = chroot.canonicalPath
            val filePath = file.canonicalPath
            // The added separator stops sibling names that share a prefix from passing. With root
            // /sdcard, the file /sdcard2/a does not start with /sdcard/, so it is rejected.
            val rootPrefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
            if (filePath != rootPath && !filePath.startsWith(rootPrefix)) {
                return true
            }
        } catch (e: Exception) {
            return true
        }

        return false
    }

    companion object {
        /**
         * dispatchCommand searches this table in order. Several names map to the same class, so
         * synonyms share one implementation. Each class needs a public (SessionThread, String)
         * constructor, or dispatch answers 502.
         */
        private val cmdClasses = arrayOf(
            CmdMap("LIST", CmdLIST::class.java),
            CmdMap("STOR", CmdSTOR::class.java),
            CmdMap("APPE", CmdAPPE::class.java),
            CmdMap("MDTM", CmdMDTM::class.java),
            CmdMap("SYST", CmdSYST::class.java),
            CmdMap("TYPE", CmdTYPE::class.java),
            CmdMap("CWD", CmdCWD::class.java),
            CmdMap("PWD", CmdPWD::class.java),
            CmdMap("PASV", CmdPASV::class.java),
            CmdMap("RETR", CmdRETR::class.java),
            CmdMap("NOOP", CmdNOOP::class.java),
            CmdMap("FSIZ", CmdFSIZE::class.java),
            CmdMap("REST", CmdREST::class.java),
            CmdMap("DELE", CmdDELE::class.java),
            CmdMap("RNFR", CmdRNFR::class.java),
            CmdMap("RNTO", CmdRNTO::class.java),
            CmdMap("RMD", CmdRMD::class.java),
            CmdMap("MKD", CmdMKD::class.java),
            CmdMap("SIZE", CmdSIZE::class.java),
            CmdMap("TRQU", CmdTRQU::class.java),
            CmdMap("SVER", CmdSDVER::class.java),
            CmdMap("ISDM", CmdISSDMOUNTED::class.java),
            CmdMap("SDPR", CmdSDPER::class.java),
            CmdMap("FEAT", CmdFEAT::class.java),
            CmdMap("OPTS", CmdOPTS::class.java),
            CmdMap("PORT", CmdPORT::class.java),
            CmdMap("NLST", CmdNLST::class.java),
            CmdMap("USER", CmdUSER::class.java),
            CmdMap("PASS", CmdPASS::class.java),
            CmdMap("APIF", CmdAPPINFO::class.java),
            CmdMap("ABOR", CmdABOR::class.java),
            CmdMap("QUIT", CmdQUIT::class.java),
            CmdMap("CDUP", CmdCDUP::class.java),
            // Synonyms for commands:
            CmdMap("XCUP", CmdCDUP::class.java),
            CmdMap("XPWD", CmdPWD::class.java),
            CmdMap("XMKD", CmdMKD::class.java),
            CmdMap("XRMD", CmdRMD::class.java),
            // Command used to set time of uploaded file
            CmdMap("MFMT", CmdMFMT::class.java)
        )

        /**
         * Input is split on single spaces, and trailing empty pieces are dropped, so an empty line
         * gives 502. A leading space makes the first piece empty, so " LIST" also gives 502, while
         * "list a" matches LIST.
         */
        @Throws(IOException::class)
        suspend fun dispatchCommand(session: SessionThread, inputString: String) {
            Log.d("FtpCmd", "dispatchCommand: inputString = $inputString")
            val iCwd = inputString.split(" ").toTypedArray()
            val iCwd2 = iCwd.dropLastWhile {
                it == ""
            }.toTypedArray()
            if (iCwd2.isEmpty()) {
                session.writeString("502 Command not recognized\r\n")
                return
            }
            val command = iCwd2[0].trim().uppercase(Locale.getDefault())
            if (command.isEmpty()) {
                session.writeString("502 Command not recognized\r\n")
                return
            }
            var cmdClass: Class<*>? = null
            for (entry in cmdClasses) {
                if (command == entry.name) {
                    cmdClass = entry.command
                    break
                }
            }
            if (cmdClass == null) {
                session.writeString("502 Command not recognized\r\n")
                return
            }
            val con: Constructor<*>
            val cmd: FtpCmd
            try {
                // The command gets the whole input line, not just the argument, and pulls its
                // argument out later with getParameter. Any reflection failure is answered as an
                // unrecognised command.
                con = cmdClass.getConstructor(SessionThread::class.java, String::class.java)
                cmd = con.newInstance(session, inputString) as FtpCmd
            } catch (e: Exception) {
                session.writeString("502 Command not recognized\r\n")
                return
            }

            // This check runs after the object is built, so a command from a client that is not
            // logged in is still constructed before it is refused with 530.
            if (!session.isAuthenticated) {
                if (cmd.javaClass != CmdUSER::class.java &&
                    cmd.javaClass != CmdPASS::class.java
                ) {
                    session.writeString("530 Login first with USER and PASS\r\n")
                    return
                }
            }
            cmd.execute()
        }


        fun getParameter(input: String?): String {
            return getParameter(input, false)
        }


        // Helper method to parse the single expected parameter
        fun getParameter(input: String?, silent: Boolean): String {
            // Returns all text after the first space with trailing whitespace removed, and extra
            // leading spaces are kept. So "CWD  docs " gives " docs", and a line with no space,
            // such as "PWD", gives an empty string. silent only changes the debug log.
            Log.d("FtpCmd", "getParameter: $silent")
            if (input != null && !input.isBlank()) {
                val paramSpace = input.indexOf(' ')
                if (paramSpace != -1) {
                    return input.substring(paramSpace + 1).trimEnd()
                }
            }
            return ""
        }

        /**
         * An absolute client path is taken relative to the root, so "/Music" becomes
         * chRootDir/Music. Any other path resolves against existingPrefix. Neither branch checks
         * the result, so callers pair this with violatesChroot.
         */
        fun inputPathToChrootedFile(existingPrefix: File?, param: String): File {
            return if (param.startsWith('/'))
                File(Globals.chRootDir, param)
            else
                File(existingPrefix, param)
        }
    }
}
