/*
 * Checks a remote manifest for a newer build of this app, downloads and verifies its APK, and
 * hands it to the platform package installer. One object holds the shared state, publishes every
 * change to a listener on the main thread, and runs all network and file work in order on one
 * background thread. The usual path is checkUpdates to AVAILABLE or READY, download to READY,
 * install to INSTALLING, then installResult (fed by the install broadcast) to CONFIRMATION,
 * CURRENT or FAILED. verify gates each step, and the release and session kept in preferences let
 * restore and installResult pick up after the process restarts.
 */
package dev.aon.avatar.updates

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import dev.aon.avatar.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object DirectUpdates {
    /**
     * A single thread makes checks, downloads, restore checks and installs run one after another,
     * never at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Time of the last check in milliseconds; only this object's checkUpdates reads or writes it.
     */
    private var lastCheck = 0L
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    /**
     * Written from the worker thread and read from callers, so it is volatile; only publish
     * assigns it.
     */
    @Volatile var state: UpdateState = UpdateState()
        private set
    var listener: ((UpdateState) -> Unit)? = null
    /**
     * The system confirmation screen intent captured from a pending-user-action install result,
     * for the UI to launch.
     */
    var confirmation: Intent? = null
    private fun prefs(c: Context) = c.getSharedPreferences("ggokdu_updates", Context.MODE_PRIVATE)
    /**
     * The listener reads state when the posted task runs, so after several quick publishes it may
     * see the newest state rather than this value.
     */
    private fun publish(value: UpdateState) { state = value; main.post { listener?.invoke(state) } }

    /**
     * Missing required keys throw a JSONException; only minSupportedVersionCode is optional and
     * defaults to 1.
     */
    fun parse(json: JSONObject) = UpdateRelease(
        json.getInt("versionCode"), json.getString("versionName"), json.getString("packageName"),
        json.getString("channel"), json.getString("url"), json.getString("sha256"),
        json.getLong("bytes"), json.optInt("minSupportedVersionCode", 1),
        json.getJSONArray("notes").let { array -> List(array.length()) { index -> array.getString(index) } },
    )
    /**
     * Writes the same keys parse reads, so a stored release reloads through parse unchanged.
     */
    private fun json(release: UpdateRelease) = JSONObject()
        .put("versionCode", release.versionCode).put("versionName", release.versionName)
        .put("packageName", release.packageName).put("channel", release.channel)
        .put("url", release.url).put("sha256", release.sha256).put("bytes", release.bytes)
        .put("minSupportedVersionCode", release.minSupported).put("notes", JSONArray(release.notes))
    /**
     * One cached file per version code, in an updates folder under the cache directory that is
     * created on demand.
     */
    private fun file(c: Context, release: UpdateRelease) = File(File(c.cacheDir, "updates").apply { mkdirs() }, "ggokdu-${release.versionCode}.apk")
    private fun connect(url: String): HttpURLConnection {
        val actual = URI(url).toURL()
        return (actual.openConnection() as HttpURLConnection).apply {
            // With redirects off, a redirect answer is not 200 and fails the request; 8 s to
            // connect and 12 s per blocked read.
            connectTimeout = 8_000; readTimeout = 12_000; instanceFollowRedirects = false; useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

    @Synchronized
    fun checkUpdates(context: Context, manual: Boolean) {
        // While busy, callers just get the current state again, invoked directly on the calling
        // thread, and no new check starts.
        if (state.phase in setOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.INSTALLING, UpdatePhase.CONFIRMATION)) { listener?.invoke(state); return }
        // Automatic checks run at most once per 15 minutes (15 × 60,000 = 900,000 ms); manual
        // checks skip this limit.
        if (!manual && System.currentTimeMillis() - lastCheck < 15 * 60_000) return
        lastCheck = System.currentTimeMillis()
        publish(UpdateState(UpdatePhase.CHECKING))
        val app = context.applicationContext
        worker.execute {
            try {
                val http = connect(UpdatePolicy.MANIFEST)
                // The manifest must arrive within 20 seconds and stay within 64 KiB.
                val data = try {
                    if (http.responseCode != 200) throw IllegalStateException("업데이트 서버에 연결하지 못했어요.")
                    // The deadline is only tested between reads, so one stalled read is bounded by
                    // the 12 s read timeout instead.
                    val deadline = System.nanoTime() + 20_000_000_000
                    val bytes = http.inputStream.use { input -> ByteArrayOutputStream().use { output ->
                        val buffer = ByteArray(4_096)
                        while (true) {
                            check(System.nanoTime() < deadline)
                            val read = input.read(buffer); if (read < 0) break
                            require(output.size() + read <= 65_536); output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    } }
                    JSONObject(String(bytes, Charsets.UTF_8))
                } catch (error: Throwable) { http.disconnect(); throw error }
                http.disconnect()
                val release = parse(data)
                // A release that the policy rejects is reported as CURRENT, the same as having no
                // update.
                if (!UpdatePolicy.validate(release, BuildConfig.VERSION_CODE, app.packageName)) {
                    publish(UpdateState(UpdatePhase.CURRENT)); return@execute
                }
                val ready = file(app, release)
                // An APK already cached from an earlier run is reused only if it still passes
                // every check in verify; any failure just means AVAILABLE.
                val verified = ready.exists() && runCatching { verify(app, ready, release) }.isSuccess
                // Persisting the release lets restore and installResult reload it after a restart.
                if (verified) prefs(app).edit().putString("ready", json(release).toString()).apply()
                publish(UpdateState(if (verified) UpdatePhase.READY else UpdatePhase.AVAILABLE, release))
            } catch (error: Exception) { publish(UpdateState(UpdatePhase.FAILED, message = "업데이트 확인에 실패했어요. 기존 앱은 계속 사용할 수 있어요. (${error.javaClass.simpleName})")) }
        }
    }

    @Synchronized
    fun download(context: Context, release: UpdateRelease) {
        // Only a running download blocks a new one; a release the policy rejects throws on the
        // caller's thread before any state changes.
        if (state.phase == UpdatePhase.DOWNLOADING) return
        require(UpdatePolicy.validate(release, BuildConfig.VERSION_CODE, context.packageName))
        // Clears a cancel left over from an earlier download so it cannot stop this one.
        cancelled = false
        publish(UpdateState(UpdatePhase.DOWNLOADING, release)); val app = context.applicationContext
        worker.execute {
            // Bytes go to a .part file and reach the final name only after verification, so the
            // cached APK is never a partial or unchecked file.
            val target = file(app, release); val part = File(target.parentFile, "${target.name}.part")
            try {
                // Keeping the connection in a field lets cancel disconnect it from another thread.
                part.delete(); val http = connect(release.url)
                connection = http
                try {
                    if (http.responseCode != 200) throw IllegalStateException("APK 다운로드 응답을 확인하지 못했어요.")
                    // A length of -1 means the server sent none; any other length that differs
                    // from the manifest aborts before reading.
                    if (http.contentLengthLong != -1L && http.contentLengthLong != release.bytes) throw IllegalArgumentException("파일 크기가 배포 정보와 달라요.")
                    var total = 0L
                    var lastProgress = -1
                    // Downloads get 120 seconds in total, on top of the per-read timeout.
                    val deadline = System.nanoTime() + 120_000_000_000
                    http.inputStream.use { input -> part.outputStream().use { output ->
                        val buffer = ByteArray(32_768)
                        while (true) {
                            if (cancelled) throw IllegalStateException("cancelled")
                            if (System.nanoTime() >= deadline) throw IllegalStateException("다운로드 제한 시간을 넘었어요.")
                            val read = input.read(buffer); if (read < 0) break
                            // Stops as soon as the body grows past the expected size.
                            total += read; require(total <= release.bytes); output.write(buffer, 0, read)
                            val progress = ((total * 100) / release.bytes).toInt()
                            // Publishes only when the whole percent changes, e.g. 250 of 1,000
                            // bytes gives 25 once, so at most 101 progress updates.
                            if (progress != lastProgress) { lastProgress = progress; publish(UpdateState(UpdatePhase.DOWNLOADING, release, progress)) }
                        }
                    } }
                    // A body that ends early fails here even if every read succeeded.
                    if (total != release.bytes) throw IllegalArgumentException("파일 다운로드가 끝나지 않았어요.")
                } catch (error: Throwable) { http.disconnect(); connection = null; throw error }
                // Cancel is checked both before and after hashing, since verify reads the whole
                // file and a cancel may arrive meanwhile.
                http.disconnect(); connection = null; if (cancelled) throw IllegalStateException("cancelled"); verify(app, part, release); if (cancelled) throw IllegalStateException("cancelled")
                // Any older copy is removed first so the renamed file can take its place.
                target.delete(); if (!part.renameTo(target)) throw IllegalStateException("Check failed.")
                prefs(app).edit().putString("ready", json(release).toString()).apply()
                publish(UpdateState(UpdatePhase.READY, release, 100, "다운로드와 파일 검증을 마쳤어요."))
            } catch (error: Exception) {
                // A cancelled download returns to AVAILABLE so it can be started again; other
                // errors become FAILED, and the partial file is always removed.
                part.delete(); publish(UpdateState(if (cancelled) UpdatePhase.AVAILABLE else UpdatePhase.FAILED, release, message = if (cancelled) "다운로드를 취소했어요." else "다운로드를 완료하지 못했어요. 기존 앱은 그대로예요. (${error.message ?: error.javaClass.simpleName})"))
            }
        }
    }
    /**
     * Disconnecting makes a blocked read throw, while the flag stops the loop between reads and
     * around verification.
     */
    fun cancel() { cancelled = true; connection?.disconnect() }

    /**
     * API 28 and later read the APK content signers, older versions the legacy signatures; a null
     * on either path gives an empty list.
     */
    @Suppress("DEPRECATION") private fun signers(info: PackageInfo): List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners?.toList().orEmpty() else info.signatures?.toList().orEmpty()
    /**
     * Throws on the first failed check: size, then SHA-256, then package and version, then
     * signers; callers treat any throw as unverified.
     */
    fun verify(context: Context, apk: File, r: UpdateRelease) {
        require(apk.length() == r.bytes)
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input -> val buffer = ByteArray(32_768); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Produces 64 lowercase hex characters and compares them exactly, so the manifest hash
        // must be lowercase hex too.
        require(digest.digest().joinToString("") { "%02x".format(it) } == r.sha256) { "파일 무결성 검증에 실패했어요." }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: throw IllegalStateException("APK를 확인하지 못했어요.")
        @Suppress("DEPRECATION") val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The same version code is passed to UpdatePolicy.validate, so an archive whose real
        // version code is not above it is rejected even if the manifest claimed otherwise.
        require(archive.packageName == context.packageName && archiveVersion == r.versionCode.toLong() && archiveVersion > BuildConfig.VERSION_CODE) { "패키지 또는 버전이 일치하지 않아요." }
        // Requiring a non-empty set stops an APK with no signers from matching an installed app
        // that also reports none; sets ignore order.
        require(signers(archive).isNotEmpty() && signers(archive).toSet() == signers(installed).toSet()) { "기존 꼭두와 서명이 달라 설치할 수 없어요." }
    }
    fun restore(context: Context) {
        // Runs only from IDLE, so it never overrides a check, download or install already in
        // progress.
        if (state.phase != UpdatePhase.IDLE) return
        // An absent or unparsable stored release quietly ends the restore.
        val release = runCatching { prefs(context).getString("ready", null)?.let { parse(JSONObject(it)) } }.getOrNull() ?: return
        if (!runCatching { UpdatePolicy.validate(release, BuildConfig.VERSION_CODE, context.packageName) && file(context, release).exists() }.getOrDefault(false)) return
        publish(UpdateState(UpdatePhase.CHECKING))
        worker.execute {
            // The file is verified again because the cache could have changed since it was stored.
            val ok = runCatching { verify(context, file(context, release), release) }.isSuccess
            if (ok) publish(UpdateState(UpdatePhase.READY, release)) else publish(UpdateState(UpdatePhase.AVAILABLE, release))
        }
    }
    fun confirmationFailed() { confirmation = null; publish(UpdateState(UpdatePhase.FAILED, state.release, message = "설치 확인 화면을 열지 못했어요. 다시 시도해 주세요.")) }

    @Synchronized
    fun install(context: Context, release: UpdateRelease) {
        // A second tap while the install is being prepared or awaiting confirmation does nothing.
        if (state.phase == UpdatePhase.INSTALLING || state.phase == UpdatePhase.CONFIRMATION) return
        publish(UpdateState(UpdatePhase.INSTALLING, release, message = "Android 설치 확인을 준비하고 있어요.")); val app = context.applicationContext
        worker.execute {
            var session = -1
            try {
                require(app.packageManager.canRequestPackageInstalls()) { "꼭두의 앱 설치 출처 허용이 필요해요." }
                // Checks the policy and the file again just before installing, since time may have
                // passed since download.
                require(UpdatePolicy.validate(release, BuildConfig.VERSION_CODE, app.packageName)); val apk = file(app, release); verify(app, apk, release)
                val installer = app.packageManager.packageInstaller
                // A session id stored by an earlier attempt is abandoned first; failures doing so
                // are ignored.
                prefs(app).getInt("session", -1).takeIf { it >= 0 }?.let { runCatching { installer.abandonSession(it) } }
                // On API 31 and later the session demands user action, so the system confirmation
                // always appears.
                @Suppress("DEPRECATION") val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(app.packageName); setSize(apk.length()); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED) }
                // The session id and pending version are stored at once so a later failure or
                // restart can abandon or clean them up.
                session = installer.createSession(params); prefs(app).edit().putInt("session", session).putInt("pendingVersion", release.versionCode).apply()
                installer.openSession(session).use { active ->
                    active.openWrite("base.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; active.fsync(out) }
                    val intent = Intent(app, UpdateInstallReceiver::class.java).setAction("${app.packageName}.UPDATE_INSTALL_RESULT")
                    // The installer fills status extras into this intent, which needs FLAG_MUTABLE
                    // on API 31 and later; the session id as request code keeps each session's
                    // PendingIntent separate.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    active.commit(PendingIntent.getBroadcast(app, session, intent, flags).intentSender)
                }
            } catch (error: Exception) {
                // Abandons only a session that was actually created; the stored keys are cleared
                // in every case.
                if (session >= 0) runCatching { app.packageManager.packageInstaller.abandonSession(session) }
                prefs(app).edit().remove("session").remove("pendingVersion").apply()
                publish(UpdateState(UpdatePhase.FAILED, release, message = "설치를 시작하지 못했어요. (${error.message ?: error.javaClass.simpleName})"))
            }
        }
    }

    fun installResult(context: Context, intent: Intent) {
        // Without an in-memory release the stored one is used; the "{}" default fails to parse and
        // gives null.
        val release = state.release ?: runCatching { parse(JSONObject(prefs(context).getString("ready", "{}")!!)) }.getOrNull()
        // A missing status counts as STATUS_FAILURE and falls to the failure branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The installer is waiting for the user, so its confirmation intent is kept for the UI
            // and the phase becomes CONFIRMATION.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> { confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT); publish(UpdateState(UpdatePhase.CONFIRMATION, release, message = "Android 화면에서 설치를 확인해 주세요.")) }
            // Success clears the stored session but leaves pendingVersion in place.
            PackageInstaller.STATUS_SUCCESS -> { prefs(context).edit().remove("session").apply(); publish(UpdateState(UpdatePhase.CURRENT, message = "업데이트 설치를 마쳤어요. 꼭두를 다시 열어 주세요.")) }
            else -> { prefs(context).edit().remove("session").remove("pendingVersion").apply(); publish(UpdateState(UpdatePhase.FAILED, release, message = if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_FAILURE_ABORTED) "설치를 취소했어요. 기존 앱과 데이터는 그대로예요." else "기기가 설치를 완료하지 못했어요. 저장 공간과 설치 허용을 확인한 뒤 다시 시도해 주세요.")) }
        }
    }
}
