// Stand-in for Kakao and Naver sign-in, which this build does not include. It signs nobody in: it
// only answers that the provider's sign-in is not available, so the login buttons have something
// to reach.
package dev.aon.avatar.stubs

object SocialSignIn {
    fun signIn(provider: String): String =
        "${if (provider == "kakao") "카카오" else "네이버"} 로그인은 이 빌드에서 사용할 수 없어요. (대체 구현)"
}
