package com.example.commoncodelibrary.activities

import evtavik.com.pctomobiletransfer.R

/**
 * Plays the tutorial video named by the extra "VIDEO_ID": a full link is shown as it is, a bare
 * video id on its video page.
 */
class TutorialActivity : ActivityWebView() {

    override fun pageTitle(): String = getString(R.string.tutorial_title)

    override fun pageUrl(): String {
        val video = intent.getStringExtra("VIDEO_ID") ?: ""
        return if (video.startsWith("http")) video else "https://www.youtube.com/watch?v=$video"
    }
}
