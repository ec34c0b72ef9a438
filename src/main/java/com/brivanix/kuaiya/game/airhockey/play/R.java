package com.brivanix.kuaiya.game.airhockey.play;

/**
 * 游戏资源定义文件
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ball=0x7f020000;
        public static final int beat=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int button_bg=0x7f020003;
        public static final int closed=0x7f020004;
        public static final int game_frame=0x7f020005;
        public static final int goal=0x7f020006;
        public static final int ic_action_search=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_term_of_service=0x7f020009;
        public static final int icehockey=0x7f02000a;
        public static final int score_0=0x7f02000b;
        public static final int score_1=0x7f02000c;
        public static final int score_2=0x7f02000d;
        public static final int score_3=0x7f02000e;
        public static final int score_4=0x7f02000f;
        public static final int score_5=0x7f020010;
        public static final int score_6=0x7f020011;
        public static final int score_7=0x7f020012;
        public static final int score_box=0x7f020013;
        public static final int score_red_0=0x7f020014;
        public static final int score_red_1=0x7f020015;
        public static final int score_red_2=0x7f020016;
        public static final int score_red_3=0x7f020017;
        public static final int score_red_4=0x7f020018;
        public static final int score_red_5=0x7f020019;
        public static final int score_red_6=0x7f02001a;
        public static final int score_red_7=0x7f02001b;
        public static final int shack_closed=0x7f02001c;
        public static final int shack_open=0x7f02001d;
        public static final int sound_closed=0x7f02001e;
        public static final int sound_open=0x7f02001f;
        public static final int you_lose=0x7f020020;
        public static final int you_win=0x7f020021;
    }
    public static final class id {
        public static final int close_btn=0x7f070004;
        public static final int control_btn=0x7f070005;
        public static final int exit_btn=0x7f070007;
        public static final int imageview_service=0x7f070003;
        public static final int restart_btn=0x7f070006;
        public static final int sound_btn=0x7f070001;
        public static final int surface=0x7f070000;
        public static final int vibrate_btn=0x7f070002;
    }
    public static final class layout {
        public static final int dm_airhockey_main=0x7f030000;
    }
    public static final class raw {
        public static final int game_count_down=0x7f040000;
        public static final int game_goal=0x7f040001;
        public static final int game_invited_tips=0x7f040002;
        public static final int game_press_button=0x7f040003;
        public static final int game_touch_ball=0x7f040004;
        public static final int game_touch_wall=0x7f040005;
        public static final int game_you_lose=0x7f040006;
        public static final int game_you_win=0x7f040007;
        public static final int zapya_game_airhockey_collision=0x7f040008;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int dm_dialog_no=0x7f050001;
        public static final int dm_dialog_ok=0x7f050002;
        public static final int dm_game_accept=0x7f050003;
        public static final int dm_game_ask_exit=0x7f050004;
        public static final int dm_game_exit=0x7f050005;
        public static final int dm_game_exit_tips=0x7f050006;
        public static final int dm_game_refuse=0x7f050007;
        public static final int dm_game_reject=0x7f050008;
        public static final int dm_game_reject_ingame=0x7f050009;
        public static final int dm_game_request=0x7f05000a;
        public static final int dm_game_request_ignored=0x7f05000b;
        public static final int dm_game_restart=0x7f05000c;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
