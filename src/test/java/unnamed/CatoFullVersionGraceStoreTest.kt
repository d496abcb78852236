/*
 * Checks that CatoFullVersionGraceStore reads back exactly the record it wrote, and answers null
 * when the record is missing, edited behind its back or deleted. The tests run under Robolectric,
 * with the in-memory keystore provider installed and a built activity set as
 * UnityPlayer.currentActivity. The test reaches the store's preferences file,
 * cato_full_version_grace, through that same activity.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class CatoFullVersionGraceStoreTest {
    @Before
    fun startUnityHost() {
        // install adds the provider only when none named AndroidKeyStore exists, so calling it
        // before every test registers it once per process.
        StandInAndroidKeyStore.install()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun writtenRecordReadsBack() {
        assertTrue(CatoFullVersionGraceStore.write("full-version-until=2027-01-01"))
        assertEquals("full-version-until=2027-01-01", CatoFullVersionGraceStore.read())
    }

    @Test
    fun tamperedDeletedOrMissingRecordReadsAsNull() {
        assertNull(CatoFullVersionGraceStore.read())

        CatoFullVersionGraceStore.write("full-version-until=2027-01-01")
        val preferences = UnityPlayer.currentActivity.getSharedPreferences("cato_full_version_grace", Context.MODE_PRIVATE)
        // Only the record is changed and its signature is left as written, so read must reject it,
        // and the check below expects that rejection to remove both entries.
        preferences.edit().putString("record", "full-version-until=2099-01-01").commit()
        assertNull(CatoFullVersionGraceStore.read())
        assertFalse(preferences.contains("record") || preferences.contains("signature"))

        CatoFullVersionGraceStore.write("full-version-until=2027-01-01")
        CatoFullVersionGraceStore.delete()
        assertNull(CatoFullVersionGraceStore.read())
    }
}
