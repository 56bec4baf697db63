/*
 * Two singleton effects; a when over them needs no else branch.
 */
package com.renredex.funnyweather.about

sealed class AboutViewEffect {
    object None : AboutViewEffect()

    object ShowSavedSnackbar : AboutViewEffect()
}
