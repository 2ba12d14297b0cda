/*
 * Shows update prompts for one activity by observing DirectUpdates and turning each UpdateState
 * into a dialog, a toast or nothing. onResume registers the observer, finishes up a completed
 * install and renders the current state; onPause unregisters it. render rebuilds the dialog only
 * when the phase changes. The dismissed and interactive fields decide what automatic renders may
 * show.
 */
package dev.aon.avatar.updates

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import dev.aon.avatar.BuildConfig

class AppUpdates(private val activity: Activity) {
    /**
     * rendered holds the phase of the dialog on screen, so a repeated state with the same phase
     * doesn't recreate it.
     */
    private var resumed =false; private var dialog:AlertDialog?=null; private var rendered:UpdatePhase?=null
    /**
     * permissionRequested survives the trip to system settings so onResume can continue the
     * install.
     */
    private var dismissed=-1; private var interactive=false; private var permissionRequested=false
    private var progress:ProgressBar?=null; private var progressText:TextView?=null
    /**
     * Kept as one lambda instance so onPause can compare by identity and clear only its own
     * listener.
     */
    private val observer:(UpdateState)->Unit={render(it)}

    /**
     * A manual check clears the put-off version so a previously dismissed release is shown again.
     */
    fun check(manual:Boolean=true){interactive=manual;if(manual)dismissed=-1;DirectUpdates.checkUpdates(activity,manual)}
    fun onResume(){resumed=true;DirectUpdates.listener=observer
    val preferences=activity.getSharedPreferences("ggokdu_updates", Activity.MODE_PRIVATE)
        // A pending version up to this build's version code means the update went through
        val pending=preferences.getInt("pendingVersion",0); if(pending>0&&BuildConfig.VERSION_CODE>=pending){preferences.edit().remove("pendingVersion").remove("ready").remove("session").apply(); Toast.makeText(activity,"꼭두 ${BuildConfig.VERSION_NAME} 업데이트를 마쳤어요.",Toast.LENGTH_LONG).show()}
        DirectUpdates.restore(activity)
        // Returning from the install-source screen: install the held release if permission is now
        // granted, otherwise explain that the old app remains.
        if(permissionRequested){permissionRequested=false
            if(activity.packageManager.canRequestPackageInstalls())DirectUpdates.state.release?.let{DirectUpdates.install(activity,it)}
            else Toast.makeText(activity,"설치 허용을 하지 않았어요. 기존 앱은 계속 사용할 수 있어요.",Toast.LENGTH_LONG).show()}
        // The automatic check passes manual=false and runs only when no download or install is
        // under way, so it raises no toast on its own.
        render(DirectUpdates.state); if(DirectUpdates.state.phase in listOf(UpdatePhase.IDLE,UpdatePhase.CURRENT,UpdatePhase.FAILED))check(false)
    }
    fun onPause(){resumed=false;if(DirectUpdates.listener===observer)DirectUpdates.listener=null}
    fun destroy(){onPause();dialog?.dismiss();dialog=null}
    /**
     * Resetting rendered forces the next render to build a fresh dialog.
     */
    private fun close(){dialog?.dismiss();dialog=null;rendered=null;progress=null;progressText=null}
    /**
     * Records the put-off version so automatic checks skip it; -1 matches no release that passed
     * validation. A required release can't be put off, so it records -1 too.
     */
    private fun later(r:UpdateRelease?){dismissed=r?.takeUnless{it.required(BuildConfig.VERSION_CODE)}?.versionCode?:-1;interactive=false;close()}
    private fun toast(message:String)=Toast.makeText(activity,message,Toast.LENGTH_LONG).show()

    private fun requestInstall(r:UpdateRelease){
        // The positive button sets permissionRequested before opening settings; if that screen
        // can't start, the flag is reset and a manual settings path is shown instead.
        if(!activity.packageManager.canRequestPackageInstalls()){close();dialog=AlertDialog.Builder(activity).setTitle("꼭두 업데이트 설치 허용").setMessage("다운로드한 꼭두 업데이트를 설치하려면 Android에서 이 앱의 설치 출처를 허용해야 해요. 다음 화면에서 직접 선택해 주세요. 허용하지 않아도 기존 앱은 유지돼요.").setNegativeButton("나중에"){_,_->later(r)}.setPositiveButton("설정 열기"){_,_->
            permissionRequested=true
            runCatching{activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:${activity.packageName}")))}.onFailure{permissionRequested=false;toast("기기 설정 → 앱 → 특별한 접근 → 출처를 알 수 없는 앱 설치 → 꼭두를 확인해 주세요.")}
        }.show()} else DirectUpdates.install(activity,r)}

    /**
     * States arriving while paused are skipped; onResume re-renders the latest one.
     */
    private fun render(s:UpdateState){if(!resumed||activity.isFinishing)return; val r=s.release
        // The confirmation intent is cleared before launching so a re-render can't start it twice.
        if(s.phase==UpdatePhase.CONFIRMATION){val intent=DirectUpdates.confirmation; if(intent!=null){DirectUpdates.confirmation=null; close(); runCatching{activity.startActivity(intent)}.onFailure{DirectUpdates.confirmationFailed()}};return}
        if(s.phase==UpdatePhase.DOWNLOADING&&rendered==s.phase){progress?.progress=s.progress;progressText?.text="${s.progress}% · 다운로드 중";return}
        if(s.phase==UpdatePhase.CURRENT){close();if(interactive||s.message.isNotBlank())toast(s.message.ifBlank{"최신 버전을 사용 중이에요. (${BuildConfig.VERSION_NAME})"});interactive=false;return}
        if(s.phase==UpdatePhase.CHECKING){if(interactive)toast("업데이트를 확인하고 있어요.");return}
        if(s.phase==UpdatePhase.IDLE||(s.phase==UpdatePhase.FAILED&&!interactive))return
        // Hides a put-off release only during automatic renders: dismissed=42 and versionCode 42
        // returns here unless interactive.
        if(r!=null&&dismissed==r.versionCode&&!interactive)return
        if(rendered==s.phase&&dialog?.isShowing==true)return
        close();rendered=s.phase
        // A required release makes the dialog non-cancelable, and its negative button closes the
        // task instead of putting it off.
        val required=r!=null&&r.required(BuildConfig.VERSION_CODE)
        val b=AlertDialog.Builder(activity).setCancelable(!required)
        when(s.phase){
            UpdatePhase.AVAILABLE->{r!!;b.setTitle("꼭두 ${r.versionName} 업데이트").setMessage(r.notes.joinToString("\n"){"• $it"}+(if(required)"\n\n이 버전부터 서비스 이용이 가능해요." else "\n\n로그인·내 꼭두·옷장·설정은 유지돼요.")).setNegativeButton(if(required)"앱 종료" else "나중에"){_,_->dismissAction(required,r)}.setPositiveButton("업데이트"){_,_->interactive=true;DirectUpdates.download(activity,r)}}
            UpdatePhase.DOWNLOADING->{val box=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setPadding(48,24,48,16)};progressText=TextView(activity).apply{text="${s.progress}% · 다운로드 중"};box.addView(progressText);progress=ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal).apply{max=100;progress=s.progress};box.addView(progress);b.setTitle("꼭두 업데이트 받는 중").setView(box).setNegativeButton("다운로드 취소"){_,_->DirectUpdates.cancel();dismissAction(required,r)}}
            UpdatePhase.READY->{r!!;b.setTitle("설치할 준비가 됐어요").setMessage("${r.versionName}\n파일 무결성과 기존 꼭두의 패키지·서명을 확인했어요. Android 설치 화면에서 직접 확인해 주세요.").setNegativeButton(if(required)"앱 종료" else "나중에"){_,_->dismissAction(required,r)}.setPositiveButton("설치하기"){_,_->interactive=true;requestInstall(r)}}
            UpdatePhase.INSTALLING->{b.setTitle("설치 준비 중").setMessage(s.message).setNegativeButton("닫기"){_,_->later(r)}}
            UpdatePhase.FAILED->{b.setTitle("업데이트 안내").setMessage(s.message).setNegativeButton(if(required)"앱 종료" else "닫기"){_,_->dismissAction(required,r)}.setPositiveButton("다시 시도"){_,_->interactive=true;r?.let{DirectUpdates.checkUpdates(activity,true)}?:check(true)}}
            else->return
        }
        // Back or outside taps reach here only for optional releases; a download dialog also
        // cancels the download.
        dialog=b.create().apply{setOnCancelListener{if(s.phase==UpdatePhase.DOWNLOADING)DirectUpdates.cancel();later(r)}}
        dialog?.show()
    }
    private fun dismissAction(required:Boolean,r:UpdateRelease?){if(required)activity.finishAndRemoveTask() else later(r)}
}
