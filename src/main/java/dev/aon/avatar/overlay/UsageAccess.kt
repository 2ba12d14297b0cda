package dev.aon.avatar.overlay

import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * '사용 정보 접근(PACKAGE_USAGE_STATS)' — 오버레이 권한과 **별개**인, 특별 앱 접근이다. 일반 권한 다이얼로그가 없고
 * 설정 화면에서 직접 허용해야 하며, 앱 코드는 상태 확인과 설정 안내만 할 수 있다.
 *
 * 상태 조회는 API 29~35 에서는 [AppOpsManager.unsafeCheckOpNoThrow], 그 밖에는 [AppOpsManager.checkOpNoThrow] 를 쓴다.
 */
internal object UsageAccess {

    /**
     * 순수 결정부 — 프레임워크를 만지지 않도록 분리했다.
     *
     * `MODE_DEFAULT` 는 [defaultGranted] 에 따라 허용/필요로 갈리고, 그 밖의 알 수 없는 모드는 UNKNOWN 이다.
     */
    fun fromMode(mode: Int, defaultGranted: Boolean = false): AccessState = when (mode) {
        // Ignored and errored both mean the user still has to grant access in settings.
        AppOpsManager.MODE_ALLOWED -> AccessState.ALLOWED
        AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> AccessState.REQUIRED
        // With the default mode, the result of the permission check decides.
        AppOpsManager.MODE_DEFAULT -> if (defaultGranted) AccessState.ALLOWED else AccessState.REQUIRED
        else -> AccessState.UNKNOWN
    }

    /** 현재 허용 상태와 안내 문구를 함께 읽는다. */
    fun read(context: Context): AccessResult {
        return try {
            val ops = context.getSystemService(AppOpsManager::class.java)
                ?: return AccessResult(AccessState.UNKNOWN, "기기의 권한 확인 서비스를 사용할 수 없어요.")
            // APIs 29 to 35 use unsafeCheckOpNoThrow; all other levels use checkOpNoThrow.
            val mode = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            }
            val pkgGranted = context.checkSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
            val state = fromMode(mode, pkgGranted)
            val msg = when (state) {
                AccessState.ALLOWED -> "OS에서 허용을 확인했어요. 사용 기록이 없어도 허용 상태는 유지돼요."
                AccessState.REQUIRED -> "시스템 설정에서 꼭두의 사용정보 접근을 직접 허용해 주세요."
                // The raw mode number is shown so an unrecognized value can be reported.
                AccessState.UNKNOWN -> "OS 권한 상태를 확인하지 못했어요 (상태 $mode). 다시 확인해 주세요."
            }
            AccessResult(state, msg)
        } catch (ex: RuntimeException) {
            AccessResult(AccessState.UNKNOWN, "권한 조회 실패 (${ex.javaClass.simpleName}). 다시 확인하거나 기기의 앱 설정을 확인해 주세요.")
        }
    }

    /** 설정 화면을 연다. 열지 못하면 false 를 돌려준다. */
    fun open(launch: (Intent) -> Unit): Boolean {
        return try {
            launch(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    /** 제조사에 맞춘 설정 경로 안내 문구. */
    fun guidance(): String {
        // The manufacturer name is compared ignoring case.
        val samsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
        return if (samsung) {
            "갤럭시 설정 → 애플리케이션 → 특별한 접근 → 사용정보 접근(또는 사용정보 접근 허용) → 꼭두를 확인해 주세요. 메뉴 이름은 One UI 버전에 따라 다를 수 있어요."
        } else {
            "기기 설정 → 앱 → 특별한 앱 접근 → 사용정보 접근 → 꼭두를 확인해 주세요. 메뉴 이름은 기기에 따라 다를 수 있어요."
        }
    }
}
