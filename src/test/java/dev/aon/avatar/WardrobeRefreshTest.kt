/*
 * Checks the wardrobe catalog refresh on the screen and at the level of its accept rules.
 * screenWith writes a payload into the temporary folder and serves it over HTTPS on port 443 with
 * StubServer. It then launches MainActivity and waits until the awaited text is on screen, and use
 * closes the server before the view is returned. acceptRules calls WardrobeCatalog.accept directly
 * and expects every rejected payload to throw, while the last accepted list stays cached under its
 * key.
 */
package dev.aon.avatar

import dev.aon.avatar.Hosts.app
import dev.aon.avatar.Hosts.settings
import dev.aon.avatar.Hosts.texts
import dev.aon.avatar.avatar.CharacterKind
import dev.aon.avatar.stubs.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WardrobeRefreshTest {
    @get:Rule val folder = TemporaryFolder()

    private fun screenWith(payload: String, awaited: String): android.view.View {
        File(folder.root, "wardrobe").mkdirs()
        File(folder.root, "wardrobe/catalog.json").writeText(payload)
        return StubServer.start(folder.root.toPath(), 443).use {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            // Reading the screen before this wait passes could see the list from before the
            // refresh; the awaited text is what marks that the payload was handled.
            Hosts.until { awaited in screen.texts() }
            screen
        }
    }

    @Test
    fun theRefreshShowsAnAcceptedPayloadAndKeepsTheCacheOnARejectedOne() {
        settings.characterKind = CharacterKind.FEMALE
        val payload = File("stubs/www/wardrobe/catalog.json").readText()
        val accepted = screenWith(payload, "봄 꽃다발")
        assertTrue("봄 꽃다발" in accepted.texts())
        assertFalse("턱시도" in accepted.texts())

        // An assetVersion of 99 with an empty item list is expected to be refused; the screen
        // shows that notice and still lists the item from the earlier accepted payload.
        val rejected = screenWith(
            JSONObject(payload).put("assetVersion", 99).put("items", JSONArray()).toString(),
            "새 의상 그림은 앱 업데이트 후 사용할 수 있어요. 마지막 정상 목록을 표시해요.",
        )
        assertTrue("봄 꽃다발" in rejected.texts())
    }

    @Test
    fun acceptRules() {
        val catalog = WardrobeCatalog(app)
        fun payload(vararg items: String, version: Int? = null) =
            JSONObject("""{"items":[${items.joinToString(",")}]}""").apply { version?.let { put("assetVersion", it) } }
        // The item names only cat in compatibleKinds, yet the accepted copy is expected to carry
        // male and female, so accept replaces that field instead of refusing the item.
        val accepted = catalog.accept("k", payload("""{"id":"x-1","slot":"hand","rendererId":"bouquet","compatibleKinds":["cat"]}"""))
        assertEquals("""["male","female"]""", accepted.getJSONObject(0).getJSONArray("compatibleKinds").toString())
        assertEquals("x-1", catalog.cached("k").getJSONObject(0).getString("id"))
        // Each payload breaks one rule: assetVersion 99, 301 items, an id with upper case and
        // punctuation, an id of crown, and cap in the hand slot.
        listOf(
            payload("""{"id":"cap","slot":"hat"}""", version = 99),
            payload(*Array(301) { """{"id":"cap","slot":"hat"}""" }),
            payload("""{"id":"Cap!","slot":"hat"}"""),
            payload("""{"id":"crown","slot":"hat"}"""),
            payload("""{"id":"cap","slot":"hand"}"""),
        ).forEach { bad ->
            assertThrows(RuntimeException::class.java) { catalog.accept("k", bad) }
            // A refused payload must leave the list cached under k as it was.
            assertEquals("x-1", catalog.cached("k").getJSONObject(0).getString("id"))
        }
        // A key that never had an accepted payload falls back to the bundled items.
        assertEquals(catalog.bundledItems().toString(), catalog.cached("other").toString())
    }
}
