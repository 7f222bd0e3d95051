package com.branetia.player.ui.device

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

@Composable
fun currentFormFactor(): FormFactor {
    val context = LocalContext.current
    val config = LocalConfiguration.current

    // Television UI mode is checked before width, so a TV whose smallest width is 600dp or more
    // still reports TV rather than TABLET.
    val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
    if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) return FormFactor.TV

    // Smallest width >= 600dp is the standard Android tablet boundary;
    // smallestScreenWidthDp does not change with orientation.
    return if (config.smallestScreenWidthDp >= 600) FormFactor.TABLET else FormFactor.PHONE
}
