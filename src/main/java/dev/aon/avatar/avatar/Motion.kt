/*
 * Avatar motions, each with a display label; painter and sprite selection switch on these values.
 */
package dev.aon.avatar.avatar

enum class Motion(val label: String) {
    WALK("걷기"), IDLE("서기"), SIT("앉기"), LIE("눕기"), SLEEP("자기"),
    ROLL("장난"), WAVE("인사"), HEART("하트"), WINK("윙크"), LAUGH("웃음"),
    SHY("부끄러움"), DANCE("춤"), SULK("삐짐"), ANNOYED("귀찮음"), DRAG("따라가기")
}
