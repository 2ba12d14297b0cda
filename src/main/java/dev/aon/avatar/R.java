package dev.aon.avatar;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_coral = 0x7f010000;
        public static int brand_cream = 0x7f010001;
        public static int brand_ink = 0x7f010002;
        public static int brand_muted = 0x7f010003;
        public static int brand_paper = 0x7f010004;
        public static int brand_soft = 0x7f010005;
        public static int brand_teal = 0x7f010006;
    }

    public static final class drawable {
        private drawable() {}

        public static int ggokdu_female_poses = 0x7f020000;
        public static int ggokdu_female_street_hoodie_poses = 0x7f020001;
        public static int ggokdu_female_tee_jeans_poses = 0x7f020002;
        public static int ggokdu_female_tracksuit_poses = 0x7f020003;
        public static int ggokdu_female_wedding_dress_poses = 0x7f020004;
        public static int ggokdu_launcher_foreground = 0x7f020005;
        public static int ggokdu_launcher_monochrome = 0x7f020006;
        public static int ggokdu_male_poses = 0x7f020007;
        public static int ggokdu_male_street_hoodie_poses = 0x7f020008;
        public static int ggokdu_male_tee_jeans_poses = 0x7f020009;
        public static int ggokdu_male_tracksuit_poses = 0x7f02000a;
        public static int ggokdu_male_tuxedo_poses = 0x7f02000b;
        public static int ic_notification = 0x7f02000c;
        public static int login_google = 0x7f02000d;
        public static int login_kakao = 0x7f02000e;
        public static int login_kakao_symbol = 0x7f02000f;
        public static int login_naver = 0x7f020010;
        public static int login_naver_symbol = 0x7f020011;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
        public static int avatar_movement = 0x7f040001;
        public static int avatar_size = 0x7f040002;
        public static int brand_meaning = 0x7f040003;
        public static int brand_slogan = 0x7f040004;
        public static int brand_title = 0x7f040005;
    }

    public static final class style {
        private style() {}

        public static int Theme_Ggokdu = 0x7f050000;
        public static int Theme_Ggokdu_Base = 0x7f050001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f060000;
        public static int debug_network = 0x7f060001;
    }
}
