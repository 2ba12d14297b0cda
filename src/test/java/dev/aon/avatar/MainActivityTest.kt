package dev.aon.avatar

import android.app.AppOpsManager
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.widget.EditText
import android.widget.SeekBar
import dev.aon.avatar.Hosts.all
import dev.aon.avatar.Hosts.app
import dev.aon.avatar.Hosts.named
import dev.aon.avatar.Hosts.settings
import dev.aon.avatar.Hosts.texts
import dev.aon.avatar.avatar.CharacterKind
import dev.aon.avatar.overlay.AvatarOverlayService
import dev.aon.avatar.stubs.SocialSignIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private fun JSONObject.toMap() = keys().asSequence().associateWith { get(it) }
    private fun open() = controller.setup().get().window.decorView

    @Test
    fun choosingACharacterSavesIt() {
        val screen = open()
        screen.named(CharacterKind.FEMALE.label).let { it.parent as android.view.View }.performClick()
        assertEquals(CharacterKind.FEMALE, settings.characterKind)
    }

    @Test
    fun choosingAnItemSavesTheSanitizedOutfitAndItsRenderedForm() {
        settings.characterKind = CharacterKind.MALE
        settings.outfit = """{"hat":"cap","hand":"no-such-item"}"""
        val screen = open()
        screen.named("턱시도").performClick()
        assertEquals(JSONObject("""{"hat":"cap","clothing":"tuxedo"}""").toMap(), JSONObject(settings.outfit).toMap())
        assertEquals(JSONObject(settings.outfit).toMap(), JSONObject(settings.renderOutfit).toMap())
        screen.named("턱시도").performClick()
        assertEquals(mapOf("hat" to "cap"), JSONObject(settings.outfit).toMap())

        screen.named("턱시도").performClick()
        screen.named(CharacterKind.FEMALE.label).let { it.parent as android.view.View }.performClick()
        assertEquals(mapOf("hat" to "cap"), JSONObject(settings.outfit).toMap())
        assertFalse("턱시도" in screen.texts())
        assertTrue("웨딩드레스" in screen.texts())
    }

    @Test
    fun petSizeMovementAndNickname() {
        val screen = open()
        screen.named("고양이").performClick()
        assertEquals("cat", settings.pet)
        val (size, movement) = all(screen).filterIsInstance<SeekBar>()
        shadowOf(size).onSeekBarChangeListener.onProgressChanged(size, 20, true)
        shadowOf(movement).onSeekBarChangeListener.onProgressChanged(movement, 10, true)
        shadowOf(movement).onSeekBarChangeListener.onProgressChanged(movement, 90, false)
        assertEquals(84, settings.size)
        assertEquals(10, settings.movement)
        all(screen).filterIsInstance<EditText>().single().setText("콩이")
        assertEquals("콩이", settings.nickname)
    }

    @Test
    fun accessRowsShowEachState() {
        ShadowSettings.setCanDrawOverlays(true)
        val screen = open()
        assertTrue("다른 앱 위에 표시 · 허용됨" in screen.texts())
        assertTrue("사용정보 접근 · 허용됨" in screen.texts())
        assertTrue("알림 접근 · 설정 필요" in screen.texts())

        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:get_usage_stats", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        controller.pause().resume()
        assertTrue("사용정보 접근 · 설정 필요" in screen.texts())
        val open = screen.named("사용정보 접근 · 설정 필요").let { row -> all(screen).dropWhile { it !== row }.first { (it as? android.widget.Button)?.text == "설정 열기" } }
        open.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
    }

    @Test
    fun theSwitchStartsAndStopsTheService() {
        val screen = open()
        screen.named("꼭두 켜기").performClick()
        assertTrue(settings.enabled)
        val service = ComponentName(app, AvatarOverlayService::class.java)
        assertEquals(service, shadowOf(app).nextStartedService.component)
        screen.named("꼭두 켜기").performClick()
        assertFalse(settings.enabled)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun aLoginButtonReachesTheSignInStandIn() {
        val screen = open()
        screen.named("카카오로 로그인").performClick()
        assertTrue(SocialSignIn.signIn("kakao") in screen.texts())
    }

    @Test
    fun theUpdateButtonStartsACheck() {
        val screen = open()
        screen.named("업데이트 확인").performClick()
        Hosts.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("업데이트 안내", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun catalogRules() {
        val catalog = WardrobeCatalog(app)
        val items = JSONArray(
            """[{"id":"a","slot":"hat","compatibleKinds":["male"]},{"id":"b","slot":"hand","rendererId":"flower","compatibleKinds":["male","female"]},{"id":"c","slot":"shoes"}]"""
        )
        val outfit = JSONObject("""{"hat":"a","hand":"b","shoes":"c","clothing":"a","accessory":"zzz"}""")
        assertEquals(mapOf("hat" to "a", "hand" to "b"), catalog.sanitize(outfit, CharacterKind.MALE, items).toMap())
        assertEquals(mapOf("hand" to "b"), catalog.sanitize(outfit, CharacterKind.FEMALE, items).toMap())
        assertEquals(emptyMap<String, Any>(), catalog.sanitize(outfit, null, items).toMap())
        assertEquals(mapOf("hat" to "a", "hand" to "flower"), JSONObject(catalog.render(outfit, CharacterKind.MALE, items)).toMap())
        assertFalse(WardrobeCatalog.compatible(items.getJSONObject(2), CharacterKind.MALE))
        assertTrue(WardrobeCatalog.compatible(items.getJSONObject(1), CharacterKind.FEMALE))
    }
}
