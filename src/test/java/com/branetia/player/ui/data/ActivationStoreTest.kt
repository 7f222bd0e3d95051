/*
 * Checks that ActivationStore saves a source, reports it as activated, reads it back equal to the
 * input, keeps the password out of the raw shared-preferences values, and reports not activated
 * after clear.
 */
package com.branetia.player.ui.data

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.branetia.player.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Installs the fake Android key store before each test, ahead of any store call.
     */
    @Before
    fun keyStore() = com.branetia.stubs.FakeAndroidKeyStore.install()

    @Test
    fun activatedSourceIsKeptEncryptedAndClearedOnDeactivation() {
        val source = SourceConfig(SourceType.XTREAM, baseUrl = Stubs.PROVIDER, username = "active_user", password = "active-pass")
        assertFalse(ActivationStore.isActivated(context))
        ActivationStore.saveActivated(context, source).getOrThrow()
        assertTrue(ActivationStore.isActivated(context))
        // Both sides null their expiry, so only the other fields have to survive the round trip.
        assertEquals(source.copy(expiresAtEpochSeconds = null), ActivationStore.source(context).copy(expiresAtEpochSeconds = null))
        // Joins every raw value in the "gold_activation" preferences file, so the password must
        // not appear in any entry.
        val stored = context.getSharedPreferences("gold_activation", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse("password stored in plain text", stored.contains("active-pass"))
        ActivationStore.clear(context)
        assertFalse(ActivationStore.isActivated(context))
    }
}
