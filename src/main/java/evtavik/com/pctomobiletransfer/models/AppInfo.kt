/*
 * Holds an optional app name and version, both mutable and nullable.
 */
package evtavik.com.pctomobiletransfer.models

data class AppInfo(var appname : String? = null, var version : String? = null)
