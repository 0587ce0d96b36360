/*
 * Reports whether AppUtils.hasExternalStorage finds external storage: 250 if it does, else 502,
 * which ends with a bare newline rather than CRLF.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import app.main.AppUtils

class CmdISSDMOUNTED(sessionThread: SessionThread?, input: String?) : FtpCmd(sessionThread!!,input.toString()){
    override suspend fun execute() {
        Log.d("CmdISSDMOUNTED", "run: CmdTest")

        if(AppUtils.hasExternalStorage()){
            sessionThread.writeString("250 SD Card Available\r\n")
        }else{
            sessionThread.writeString("502 Command not recognized\n")
        }

    }
}
