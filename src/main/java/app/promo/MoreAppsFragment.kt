/*
 * Builds a cross-promotion screen that lists other apps in a RecyclerView, choosing which apps to
 * show from an id passed in by the host. The newInstance factory stores that id in the fragment
 * arguments. onCreateView reads it into appPackage and then calls setupRecyclerView, which picks
 * one of the build…List methods. Each build method assembles an ordered list from per-app
 * create…Model helpers; these fill MoreAppsModel from string and drawable resources and pass a
 * label chosen by a top flag. The finished list goes to MoreAppsAdapter, which draws the rows.
 */
package app.promo

import adapter.MoreAppsAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.commoncodelibrary.model.MoreAppsModel
import databinding.MoreAppsBinding
import evtavik.com.pctomobiletransfer.R.drawable as Drawables
import evtavik.com.pctomobiletransfer.R.string as Strings

class MoreAppsFragment : Fragment() {
    /**
     * This default is always replaced in onCreateView, before setupRecyclerView reads it, by
     * whatever the arguments hold.
     */
    private var appPackage: String = "com.call_for_help"
    private lateinit var binding: MoreAppsBinding
    /**
     * A new list is built on every setupRecyclerView call, so a recreated view never shows entries
     * twice; that same list object is given to the adapter.
     */
    private lateinit var moreAppsModels: MutableList<MoreAppsModel>

    companion object Factory {

        // The id is stored under the key "appname", the key onCreateView reads. An instance made
        // without this factory has no arguments, so requireArguments there throws
        // IllegalStateException.
        fun newInstance (appName : String): MoreAppsFragment{

            val moreAppsFragment = MoreAppsFragment()

            val b = Bundle()
            b.putString("appname", appName)
            moreAppsFragment.arguments = b
            return moreAppsFragment
        }
    }

    // Entries that are not on top get the literal string "null" as label.
    private fun getTopLabel(top: Boolean): String{

        return if (top) {
            resources.getString(Strings.topLabel)
        } else {
            "null"
        }
    }


    /**
     * This makes the same true/false choice as getTopLabel but reads a different resource. The
     * create methods for apps with a hard-coded package id use this one; those whose package comes
     * from a string resource use getTopLabel.
     */
    private fun getDefaultTopLabel(top: Boolean): String{
        return if(top) resources.getString(Strings.defaultTopLabel) else  "null"
    }

    /**
     * Takes no flag, so this entry always carries the top label. Only the PC-to-mobile list
     * includes it, as that list's second top-labelled entry.
     */
    private fun createTopAppModel(): MoreAppsModel {
      return  MoreAppsModel(resources.getString(Strings.topLabel),
                      resources.getString(Strings.topAppTitle),
                      Drawables.topAppIcon,
                      resources.getString(Strings.topAppDescription),
                      getString(Strings.topAppPackage),
            3,
            "")
    }


    private fun setupRecyclerView(){

        moreAppsModels = ArrayList()

        // There is no else branch. An id that matches none of these, including the text "null"
        // from a missing argument, leaves the list empty, and the RecyclerView shows no rows. Some
        // ids share a list: "com.facialauthenticator" gets the same seven entries as
        // "com.ipphonecamera", and "com.pscandroid" gets the same eleven as
        // "evtavik.com.pctomobiletransfer".
        when(appPackage){

            "com.vision_enhancer" -> moreAppsModels.addAll(buildVisionEnhancerList())
            "com.senior_safety_phone" -> moreAppsModels.addAll(buildSeniorSafetyList())
            "com.call_for_help" -> moreAppsModels.addAll(buildCallForHelpList())
            "evtavik.com.pctomobiletransfer" -> moreAppsModels.addAll(buildPcToMobileList())
            "com.ipphonecamera" -> moreAppsModels.addAll(buildIpPhoneList())
            "com.facialauthenticator" -> moreAppsModels.addAll(buildIpPhoneList())
            "com.ip_camera_monitor" -> moreAppsModels.addAll(buildIpCameraList())
            "com.screencast" -> moreAppsModels.addAll(buildScreencastList())
            "com.medical_reminder" -> moreAppsModels.addAll(buildMedicalReminderList())
            "com.pscandroid" -> moreAppsModels.addAll(buildPcToMobileList())
        }

        // This reads binding, so it must run after the inflate in onCreateView.
        val recyclerView = binding.recyclerView
        recyclerView.layoutManager  =  LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = MoreAppsAdapter(requireContext(), moreAppsModels)
    }

    /**
     * List order is display order. Every build method marks its first entry and one later entry as
     * top. It also leaves out the hard-coded entry for the first id that selects it; for example,
     * this list starts with call-for-help and never contains the vision enhancer entry itself.
     */
    private fun buildVisionEnhancerList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createCallForHelpModel(true),
            createSeniorSafetyModel(false),
            createMedicalReminderModel(false),
            createMsrModel(true),
            createContactModel(false),
            createRemoteModel(false),
            createPlainModel(false))
    }

    private fun buildSeniorSafetyList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createCallForHelpModel(true),
            createVisionEnhancerModel(false),
            createMedicalReminderModel(false),
            createMsrModel(true),
            createContactModel(false),
            createRemoteModel(false),
            createPlainModel(false))
    }

    private fun buildIpCameraList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createIpPhoneCameraModel(true),
            createPcToMobileModel(false),
            createScreencastModel(false),
            createCallForHelpModel(false),
            createSmpModel(true),
            createMsrModel(false))
    }

    private fun buildIpPhoneList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createIpCameraMonitorModel(true),
            createPcToMobileModel(false),
            createScreencastModel(false),
            createCallForHelpModel(false),
            createSmpModel(true),
            createAfmModel(false),
            createMsrModel(false))
    }

    /**
     * Unlike the other lists, this one gets its second top entry from createTopAppModel rather
     * than a true flag, and it is the longest, at eleven entries.
     */
    private fun buildPcToMobileList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createIpCameraMonitorModel(true),
            createIpPhoneCameraModel(false),
            createScreencastModel(false),
            createCallForHelpModel(false),
            createTopAppModel(),
            createAfmModel(false),
            createSmpModel(false),
            createContactModel(false),
            createPlainModel(false),
            createRemoteModel(false),
            createMsrModel(false))
    }

    private fun buildScreencastList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createIpPhoneCameraModel(true),
            createPcToMobileModel(false),
            createIpCameraMonitorModel(false),
            createCallForHelpModel(false),
            createMsrModel(true),
            createAfmModel(false),
            createSmpModel(false))
    }

    private fun buildMedicalReminderList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createCallForHelpModel(true),
            createVisionEnhancerModel(false),
            createSeniorSafetyModel(false),
            createSmpModel(true),
            createMsrModel(false),
            createAfmModel(false))
    }

    private fun buildCallForHelpList(): MutableList<MoreAppsModel> {
        return mutableListOf(
            createMedicalReminderModel(true),
            createVisionEnhancerModel(false),
            createSeniorSafetyModel(false),
            createSmpModel(true),
            createMsrModel(false),
            createAfmModel(false))
    }

    /**
     * Entries whose package name comes from a string resource pass getTopLabel and 3; those with a
     * hard-coded package id, such as createVisionEnhancerModel, pass getDefaultTopLabel and 1. The
     * last argument is a tutorial video address, or an empty string where none is given, as for
     * the remote, contact and plain entries.
     */
    private fun createAfmModel(top: Boolean): MoreAppsModel {
        return  MoreAppsModel(getTopLabel(top),
                getString(Strings.afmTitle),
                Drawables.afmIcon,
                getString(Strings.afmDescription),
                getString(Strings.afmPackage) ,
                3,
                "https://www.vendor.example/tutorials/afm/afm_tut.mp4")
    }

    private fun createRemoteModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getTopLabel(top),
                getString(Strings.remoteAppTitle),
                Drawables.remoteAppIcon,
                getString(Strings.remoteAppDescription),
                getString(Strings.remoteAppPackage),
                3,
                "")
    }

    private fun createContactModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getTopLabel(top),
                getString(Strings.contactAppTitle),
                Drawables.contactAppIcon,
                getString(Strings.contactAppDescription),
                getString(Strings.contactAppPackage),
                3,
                "")
    }

    private fun createPlainModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getTopLabel(top),
                getString(Strings.plainAppTitle),
                Drawables.plainAppIcon,
                getString(Strings.plainAppDescription),
                getString(Strings.plainAppPackage),
                3,
                "")
    }

    /**
     * This entry has no video, so the last argument is empty.
     */
    private fun createVisionEnhancerModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.visionEnhancerTitle),
                Drawables.visionEnhancerIcon,
                getString(Strings.visionEnhancerDescription),
                "com.vision_enhancer",
                1,
                "")
    }

    /**
     * The video file name is read from a string resource, so the address can vary with the
     * resource configuration. The PC-to-mobile, medical reminder, IP camera monitor and screencast
     * entries build theirs the same way.
     */
    private fun createSeniorSafetyModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.seniorSafetyTitle),
                Drawables.seniorSafetyIcon,
                getString(Strings.seniorSafetyDescription),
                "com.senior_safety_phone",
                1,
                "https://www.vendor.example/tutorials/SSP/" +
                        resources.getString(Strings.seniorSafetyVideoName) + ".mp4")
    }

    private fun createCallForHelpModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.callForHelpTitle),
                Drawables.callForHelpIcon,
                getString(Strings.callForHelpDescription),
                "com.call_for_help",
                1,
                "https://www.vendor.example/tutorials/cfh/CallForHelp.mp4")
    }

    private fun createSmpModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getTopLabel(top),
                getString(Strings.smpTitle),
                Drawables.smpIcon,
                getString(Strings.smpDescription),
                getString(Strings.smpPackage),
                3,
                "https://www.vendor.example/tutorials/smp/smp_tut.mp4")
    }

    private fun createPcToMobileModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.pcToMobileTitle),
                Drawables.pcToMobileIcon,
                getString(Strings.pcToMobileDescription),
                "evtavik.com.pctomobiletransfer",
                1,
                "https://www.vendor.example/tutorials/pctm/pctm-" +
                        getString(Strings.pcToMobileVideoName) + ".mp4")
    }


    private fun createMedicalReminderModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.medicalReminderTitle),
                Drawables.medicalReminderIcon,
                getString(Strings.medicalReminderDescription),
                "com.medical_reminder",
                1,
             "https://www.vendor.example/tutorials/mr/" +
                     resources.getString(Strings.medicalReminderVideoName) + ".mp4")
    }

    private fun createIpPhoneCameraModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.ipPhoneCameraTitle),
                Drawables.ipPhoneCameraIcon,
                getString(Strings.ipPhoneCameraDescription),
                "com.ipphonecamera",
                1,
                "https://www.vendor.example/Tutorials/IPPC/IPPC_en.mp4")
    }

    private fun createIpCameraMonitorModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.ipCameraMonitorTitle),
                Drawables.ipCameraMonitorIcon,
                getString(Strings.ipCameraMonitorDescription),
                "com.ip_camera_monitor",
                1,
                "https://www.vendor.example/tutorials/IPCM/" +
                        getString(Strings.ipCameraMonitorVideoName) + ".mp4")
    }

    /**
     * This uses the activity's getString, and requireActivity throws IllegalStateException if the
     * fragment is not attached. It is only reached from onCreateView, when the fragment is
     * attached.
     */
    private fun createScreencastModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getDefaultTopLabel(top),
                getString(Strings.screencastTitle),
                Drawables.screencastIcon,
                getString(Strings.screencastDescription),
                "com.screencast",
                1,
              "https://www.vendor.example/tutorials/sc/" +
                      requireActivity().getString(Strings.screencastVideoName) + ".mp4")
    }


    /**
     * Same shape as createSmpModel: the package comes from a resource, with getTopLabel and 3.
     */
    private fun createMsrModel(top: Boolean): MoreAppsModel{
        return  MoreAppsModel(getTopLabel(top),
                getString(Strings.msrTitle),
                Drawables.msrIcon,
                getString(Strings.msrDescription),
                getString(Strings.msrPackage),
                3,
                "https://www.vendor.example/tutorials/msr/msr_tut.mp4")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = MoreAppsBinding.inflate(layoutInflater, container, false)

        val args = requireArguments()
        // The string template turns a missing "appname" into the text "null" rather than a Kotlin
        // null. That text then falls through the when in setupRecyclerView, leaving an empty list.
        appPackage = "${args.getString("appname")}"


        // This call must follow both the inflate and the appPackage assignment, since
        // setupRecyclerView reads each.
        setupRecyclerView()

        return binding.root
    }
}
