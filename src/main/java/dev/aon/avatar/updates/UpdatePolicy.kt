/*
 * Decides whether a fetched release may be offered to this install. validate throws
 * IllegalArgumentException through require on any broken rule, and returns true only when
 * versionCode exceeds current.
 */
package dev.aon.avatar.updates

import java.net.URI

object UpdatePolicy {
    const val HOST="updates.example"; const val MANIFEST="https://$HOST/updates/android-test.json"
    fun validate(release:UpdateRelease,current:Int,installedPackage:String):Boolean{
        require(release.channel=="direct-test"&&release.packageName==installedPackage){"이 설치본에 맞는 업데이트가 아니에요."}
        require(release.versionCode>0&&release.minSupported in 1..release.versionCode)
        require(release.versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+-prototype")))
        // Port -1 means the URL names no explicit port; the next check ties the file name to
        // versionName.
        val uri=URI(release.url); require(uri.scheme=="https"&&uri.host==HOST&&uri.port==-1&&uri.userInfo==null&&uri.query==null&&uri.fragment==null)
        require(uri.path=="/downloads/ggokdu-${release.versionName}.apk"){"허용된 업데이트 주소가 아니에요."}
        require(release.sha256.matches(Regex("[0-9a-f]{64}"))&&release.bytes in 100_000..80_000_000)
        require(release.notes.size<=20&&release.notes.all{it.length<=300})
        return release.versionCode>current
    }
}
