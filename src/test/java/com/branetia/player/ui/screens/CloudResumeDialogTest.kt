/*
 * Drives CloudResumeDialog against the Stubs control server, with the dialog running as the device
 * most recently made by ScreenKit.newDevice. The first test creates a link code in the dialog. It
 * then reads the operator's record of codes to prove the shown code is the one registered for this
 * device, and it checks the cloud again. The second test makes a code on another device through
 * GoldApiClient, then moves to a third device. That device fails to link with an unknown code and
 * then succeeds with the real code typed in lowercase.
 */
package com.branetia.player.ui.screens

import com.branetia.player.Stubs
import com.branetia.player.ui.network.GoldApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudResumeDialogTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun createsALinkCodeOnThisDeviceAndChecksTheCloudNow() {
        val device = ScreenKit.newDevice(context)
        val dialog = ScreenKit { CloudResumeDialog(false) {} }
        dialog.waitUntil { dialog.has("Not linked") }
        dialog.click("Create code on this device")
        dialog.waitUntil { dialog.has("Valid for about 10 minutes") && dialog.has("Connected • 1 device(s)") }
        // The operator's codes object is keyed by code, and each entry's "by" names the device
        // that created it.
        val codes = JSONObject(Stubs.get("${Stubs.CONTROL}/_operator/cloud")).getJSONObject("codes")
        // single also proves that this device created exactly one code.
        val code = codes.keys().asSequence().single { codes.getJSONObject(it).getString("by") == device.deviceId }
        assertTrue(dialog.texts(), dialog.has(code))
        dialog.click("Check now")
        dialog.waitUntil { dialog.has("Cloud items were checked again.") }
    }

    @Test
    fun joinsWithAnotherDevicesCodeButNotWithAnUnknownOne() {
        val other = ScreenKit.newDevice(context)
        // Called directly as the other device; a null result fails the test.
        val code = runBlocking { GoldApiClient.cloudCreateLinkCode(other.deviceId, other.key) }!!.code
        // A fresh device becomes the one the dialog links.
        ScreenKit.newDevice(context)
        val dialog = ScreenKit { CloudResumeDialog(false) {} }
        dialog.waitUntil { dialog.has("Not linked") }
        dialog.type("zz-zz 9999")
        dialog.click("Link this device")
        // The status is checked again after the error; it stays unlinked.
        dialog.waitUntil { dialog.has("Code is expired, invalid, or could not be used.") && dialog.has("Not linked") }
        // Typing the code in lowercase checks that linking does not depend on the code's case.
        dialog.type(code.lowercase())
        dialog.click("Link this device")
        dialog.waitUntil { dialog.has("This device is now linked") && dialog.has("Connected • 2 device(s)") }
    }
}
