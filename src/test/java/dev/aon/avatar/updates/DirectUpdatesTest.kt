/*
 * Exercises DirectUpdates against StubServer on port 443. A manifest at updates/android-test.json
 * and the APK under downloads are written into the served folder. Checks, downloads and installs
 * are driven either through DirectUpdates or through MainActivity's dialogs. The static fields
 * state and lastCheck are reset by reflection before each test, because they outlast a single
 * test. settle waits until the phase leaves the busy phases, and result feeds PackageInstaller
 * statuses to UpdateInstallReceiver. policyRules checks UpdatePolicy.validate on its own.
 */
package dev.aon.avatar.updates

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.widget.Button
import dev.aon.avatar.Hosts
import dev.aon.avatar.Hosts.app
import dev.aon.avatar.MainActivity
import dev.aon.avatar.stubs.StubServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DirectUpdatesTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: StubServer
    /**
     * The same bytes are served, hashed into the manifest and compared after download.
     */
    private val apk = File("target/stub-apk/ggokdu-next.apk").readBytes()
    /**
     * One signature is given to the installed package and to every downloaded archive, so the two
     * sets of signers are equal.
     */
    private val signer = Signature("0a0b0c0d")

    @Before
    fun serve() {
        listOf("state" to UpdateState(), "lastCheck" to 0L).forEach { (name, value) ->
            field(name).set(null, value)
        }
        server = StubServer.start(folder.root.toPath(), 443)
        // The host's part: the installed app's signers, and the signers it reads from a downloaded APK.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        val parsed = File(folder.root, "parsed.apk").apply { writeBytes(apk) }
        val updates = File(app.cacheDir, "updates")
        // Both the finished file name and its .part name get the archive info, so signers can be
        // read from either path.
        listOf("ggokdu-9.apk", "ggokdu-9.apk.part").forEach { name ->
            val info = app.packageManager.getPackageArchiveInfo(parsed.path, 0)!!.apply { signingInfo = signed() }
            shadowOf(app.packageManager).setPackageArchiveInfo(File(updates, name).path, info)
        }
    }

    @After
    fun stop() = server.close()

    private fun field(name: String) = DirectUpdates::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun signed() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /**
     * sha256 is the lower-case hex of the SHA-256 digest, two digits per byte; bytes is the
     * length; the url's file name carries versionName.
     */
    private fun manifest(versionCode: Int = 9, versionName: String = "0.2.6-prototype", bytes: ByteArray = apk) = JSONObject()
        .put("versionCode", versionCode).put("versionName", versionName).put("packageName", app.packageName)
        .put("channel", "direct-test").put("url", "https://${UpdatePolicy.HOST}/downloads/ggokdu-$versionName.apk")
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        .put("bytes", bytes.size).put("notes", JSONArray(listOf("새 옷장")))

    /**
     * versionName has to match the one in the manifest's url, or the server answers 404 for the
     * download.
     */
    private fun publish(manifest: Any, served: ByteArray = apk, versionName: String = "0.2.6-prototype") {
        File(folder.root, "updates").mkdirs()
        File(folder.root, "updates/android-test.json").writeText(manifest.toString())
        File(folder.root, "downloads").mkdirs()
        File(folder.root, "downloads/ggokdu-$versionName.apk").writeBytes(served)
    }

    /**
     * Returns the state once its phase is outside busy, which by default means CHECKING and
     * DOWNLOADING.
     */
    private fun settle(vararg busy: UpdatePhase = arrayOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING)): UpdateState {
        Hosts.until { DirectUpdates.state.phase !in busy }
        return DirectUpdates.state
    }

    private fun check(): UpdateState { DirectUpdates.checkUpdates(app, true); return settle() }

    /**
     * Waits until the latest alert dialog has this title, then returns that dialog.
     */
    private fun dialog(title: String) = Hosts.until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == title }
        .let { ShadowAlertDialog.getLatestAlertDialog() }

    private fun result(status: Int, extra: Intent.() -> Unit = {}): UpdateState {
        // An explicit intent to the receiver, then Hosts.idle so it is delivered before the state
        // is read.
        app.sendBroadcast(Intent(app, UpdateInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
        Hosts.idle()
        return DirectUpdates.state
    }

    @Test
    fun checkFindsANewerReleaseTheSameVersionOrABadManifest() {
        publish(manifest())
        // validate in policyRules passes for an installed version of 8 and refuses 9, so
        // versionCode 9 is offered and 8 gives CURRENT.
        assertEquals(UpdatePhase.AVAILABLE, check().phase)
        assertEquals(9, DirectUpdates.state.release!!.versionCode)

        publish(manifest(8, "0.2.5-prototype"), versionName = "0.2.5-prototype")
        assertEquals(UpdatePhase.CURRENT, check().phase)

        // A wrong channel and a body that is not JSON both end in FAILED.
        publish(manifest().put("channel", "beta"))
        assertEquals(UpdatePhase.FAILED, check().phase)
        publish("{ not json")
        assertEquals(UpdatePhase.FAILED, check().phase)
    }

    @Test
    fun aDownloadVerifiesToReadyAndATamperedOneFails() {
        publish(manifest())
        DirectUpdates.download(app, check().release!!)
        assertEquals(UpdatePhase.READY, settle().phase)
        assertTrue(File(app.cacheDir, "updates/ggokdu-9.apk").readBytes().contentEquals(apk))

        File(app.cacheDir, "updates/ggokdu-9.apk").delete()
        // One byte in the middle is changed, so the digest no longer matches. The download must
        // then fail with a message containing 무결성 and leave no file behind.
        publish(manifest(), served = apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        DirectUpdates.download(app, check().release!!)
        val failed = settle()
        assertEquals(UpdatePhase.FAILED, failed.phase)
        assertTrue(failed.message, "무결성" in failed.message)
        assertFalse(File(app.cacheDir, "updates/ggokdu-9.apk").exists())
    }

    @Test
    fun theScreenUpdatesAndInstallsWithEachResult() {
        publish(manifest())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog("꼭두 0.2.6-prototype 업데이트").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Install permission is given only after the first dialog is accepted; the second dialog
        // then starts the install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        dialog("설치할 준비가 됐어요").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(UpdatePhase.INSTALLING)
        // single expects exactly one installer session, and it belongs to this app's package.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action moves to CONFIRMATION and starts the confirm intent from the
        // activity.
        assertEquals(UpdatePhase.CONFIRMATION, result(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }.phase)
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        assertEquals(UpdatePhase.CURRENT, result(PackageInstaller.STATUS_SUCCESS).phase)
        // An aborted install reports a message containing 취소, and a storage failure ends in
        // FAILED.
        assertTrue("취소" in result(PackageInstaller.STATUS_FAILURE_ABORTED).message)
        assertEquals(UpdatePhase.FAILED, result(PackageInstaller.STATUS_FAILURE_STORAGE).phase)
    }

    @Test
    fun aRequiredReleaseClosedWhileInstallingIsOfferedAgain() {
        // minSupportedVersionCode 9 is above the installed version, so this release is required.
        publish(manifest().put("minSupportedVersionCode", 9))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        dialog("꼭두 0.2.6-prototype 업데이트").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val ready = dialog("설치할 준비가 됐어요")
        // The worker is held so the install-preparation dialog stays up until it is closed.
        val gate = CountDownLatch(1)
        (field("worker").get(null) as ExecutorService).execute { gate.await() }
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The preparation dialog is closed with its negative button while the worker is still
        // blocked; the gate is released only afterwards.
        dialog("설치 준비 중").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        gate.countDown()
        settle(UpdatePhase.INSTALLING)
        // The abort that follows the closed dialog leaves the phase FAILED.
        assertEquals(UpdatePhase.FAILED, result(PackageInstaller.STATUS_FAILURE_ABORTED).phase)

        // The next automatic check, once the 15 minutes have passed, offers the required release again.
        field("lastCheck").set(null, 0L)
        // Pausing and resuming the screen runs the automatic check again, and the test waits for
        // the ready dialog to come back.
        screen.pause().resume()
        dialog("설치할 준비가 됐어요")
    }

    @Test
    fun policyRules() {
        val good = DirectUpdates.parse(manifest())
        assertTrue(UpdatePolicy.validate(good, 8, app.packageName))
        // The same version is refused without an exception.
        assertFalse(UpdatePolicy.validate(good, 9, app.packageName))
        // Each copy breaks one rule and must throw. The copies cover channel beta, another
        // package, and minSupported of 10 or of 0. Then versionName 0.2.6, an http url, another
        // host and port 8443. Then a query string, a different version in the path and an
        // upper-case hash. Last come bytes of 99,999, 21 notes, and a note of 301 characters.
        listOf(
            good.copy(channel = "beta"), good.copy(packageName = "other.app"), good.copy(minSupported = 10),
            good.copy(minSupported = 0), good.copy(versionName = "0.2.6"),
            good.copy(url = good.url.replace("https", "http")), good.copy(url = good.url.replace(UpdatePolicy.HOST, "evil.example")),
            good.copy(url = good.url.replace(UpdatePolicy.HOST, "${UpdatePolicy.HOST}:8443")), good.copy(url = "${good.url}?x=1"),
            good.copy(url = good.url.replace("0.2.6", "0.2.7")), good.copy(sha256 = good.sha256.uppercase()),
            good.copy(bytes = 99_999), good.copy(notes = List(21) { "노트" }), good.copy(notes = listOf("가".repeat(301))),
        ).forEach { release -> assertThrows(release.toString(), IllegalArgumentException::class.java) { UpdatePolicy.validate(release, 8, app.packageName) } }
    }
}
