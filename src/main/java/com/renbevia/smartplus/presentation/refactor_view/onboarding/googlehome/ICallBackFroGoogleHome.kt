package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

/**
 * Implemented by the screens whose web page carries a link to the voice assistant's app;
 * HTMLWebClientForApp calls it when that link is tapped.
 */
interface ICallBackFroGoogleHome {
    fun googleHomeOpen()
}
