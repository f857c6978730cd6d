package org.misavex.islandpong;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int title_text = 0x7f04000e;
        public static int subtitle_text = 0x7f04000d;
        public static int relay_state_idle = 0x7f040008;
        public static int role_idle = 0x7f040009;
        public static int queue_idle = 0x7f040007;
        public static int score_idle = 0x7f04000c;
        public static int hint_idle = 0x7f040003;
        public static int room_info_idle = 0x7f04000b;
        public static int host_button = 0x7f040004;
        public static int join_button = 0x7f040005;
        public static int disconnect_button = 0x7f040001;
        public static int generate_room_button = 0x7f040002;
        public static int room_code_hint = 0x7f04000a;
        public static int player_name_hint = 0x7f040006;

        private string() {
        }
    }

    public static final class id {
        public static int pong_view = 0x7f020007;
        public static int relay_state_text = 0x7f020009;
        public static int role_text = 0x7f02000a;
        public static int queue_text = 0x7f020008;
        public static int score_text = 0x7f02000d;
        public static int hint_text = 0x7f020002;
        public static int room_code_input = 0x7f02000b;
        public static int generate_button = 0x7f020001;
        public static int host_button = 0x7f020003;
        public static int join_button = 0x7f020004;
        public static int player_name_input = 0x7f020006;
        public static int joystick_view = 0x7f020005;
        public static int room_info_text = 0x7f02000c;
        public static int disconnect_button = 0x7f020000;
        public static int title_text = 0x7f02000f;
        public static int subtitle_text = 0x7f02000e;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f030000;

        private layout() {
        }
    }

    public static final class drawable {
        public static int panel_surface = 0x7f010005;
        public static int input_surface = 0x7f010004;
        public static int button_primary = 0x7f010001;
        public static int button_secondary = 0x7f010002;
        public static int button_danger = 0x7f010000;
        public static int hud_tile = 0x7f010003;

        private drawable() {
        }
    }
}
