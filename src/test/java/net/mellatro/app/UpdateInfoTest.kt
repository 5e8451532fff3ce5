package net.mellatro.app

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateInfoTest {
    private val apk = "https://appsite.example/a.apk"

    @Test
    fun parsesWrappersAndKeySpellings() {
        val nested = """{"android":{"latest":{"version_code":"42","apk_url":"$apk","version":"4.2","notes":null,
            "release_notes":"Fixes","mandatory":true,"min_supported":7,"checksum":"AB12","apkSize":9}}}"""
        assertEquals(UpdateInfo(42, "4.2", apk, "Fixes", true, 7, "ab12", 9), UpdateInfo.parse(nested))
        val app = UpdateInfo.parse("""{"app":{"code":3,"downloadUrl":"https://www.appsite.example/b.apk"}}""")!!
        assertEquals(3L, app.code)
        assertEquals("", app.notes)
    }

    @Test
    fun rejectsBadManifestsAndTellsMandatory() {
        for (bad in listOf(" ", "not json", """{"url":"$apk"}""", """{"code":0,"url":"$apk"}""",
                """{"code":1,"url":"http://appsite.example/a.apk"}""", """{"code":1,"url":"https://other.example/a.apk"}""")) {
            assertNull(bad, UpdateInfo.parse(bad))
        }
        val u = UpdateInfo.parse("""{"code":5,"url":"$apk","minSupported":3}""")!!
        assertFalse(u.mandatory(3))
        assertTrue(u.mandatory(2))
        assertTrue(u.copy(force = true, minSupported = 0).mandatory(4))
    }
}
