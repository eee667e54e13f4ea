package com.telsavia.streamcore;

/**
 * The app's resource ids under the names the streamcore files use; each equals the generated R value.
 */
public class AppResources {
    public static class StringIds {
        public static final int app_name = com.telsavia.screenstream.R.string.app_name;
        public static final int custom = com.telsavia.screenstream.R.string.custom;
        public static final int do_nada = com.telsavia.screenstream.R.string.do_nada;
        public static final int draw = com.telsavia.screenstream.R.string.draw;
        public static final int e_cancelled = com.telsavia.screenstream.R.string.e_cancelled;
        public static final int e_check_key = com.telsavia.screenstream.R.string.e_check_key;
        public static final int e_check_res = com.telsavia.screenstream.R.string.e_check_res;
        public static final int e_conf_camera = com.telsavia.screenstream.R.string.e_conf_camera;
        public static final int e_encoder_init = com.telsavia.screenstream.R.string.e_encoder_init;
        public static final int e_ini_camera = com.telsavia.screenstream.R.string.e_ini_camera;
        public static final int e_internal = com.telsavia.screenstream.R.string.e_internal;
        public static final int e_mirror_server = com.telsavia.screenstream.R.string.e_mirror_server;
        public static final int e_rtmp_fail = com.telsavia.screenstream.R.string.e_rtmp_fail;
        public static final int e_start_camera = com.telsavia.screenstream.R.string.e_start_camera;
        public static final int e_stream_fail = com.telsavia.screenstream.R.string.e_stream_fail;
        public static final int e_stream_timed = com.telsavia.screenstream.R.string.e_stream_timed;
        public static final int iab_service_error = com.telsavia.screenstream.R.string.iab_service_error;
        public static final int lc_started = com.telsavia.screenstream.R.string.lc_started;
        public static final int lc_stopped = com.telsavia.screenstream.R.string.lc_stopped;
        public static final int mirror = com.telsavia.screenstream.R.string.mirror;
        public static final int muted = com.telsavia.screenstream.R.string.muted;
        public static final int n_live = com.telsavia.screenstream.R.string.n_live;
        public static final int n_stopped = com.telsavia.screenstream.R.string.n_stopped;
        public static final int need_live = com.telsavia.screenstream.R.string.need_live;
        public static final int open_app = com.telsavia.screenstream.R.string.open_app;
        public static final int open_controls = com.telsavia.screenstream.R.string.open_controls;
        public static final int stop = com.telsavia.screenstream.R.string.stop;
        public static final int switch_cam = com.telsavia.screenstream.R.string.switch_cam;
        public static final int toggle_cam = com.telsavia.screenstream.R.string.toggle_cam;
        public static final int toggle_fs_fc = com.telsavia.screenstream.R.string.toggle_fs_fc;
        public static final int toggle_lc = com.telsavia.screenstream.R.string.toggle_lc;
        public static final int twitch = com.telsavia.screenstream.R.string.twitch;
        public static final int v_mute = com.telsavia.screenstream.R.string.v_mute;
        public static final int v_muted = com.telsavia.screenstream.R.string.v_muted;
        public static final int v_un_mute = com.telsavia.screenstream.R.string.v_un_mute;
        public static final int watermak = com.telsavia.screenstream.R.string.watermak;
        public static final int youtube = com.telsavia.screenstream.R.string.youtube;
    }

    public static class DrawableIds {
        public static final int ace_thumb_seekbar = com.telsavia.screenstream.R.drawable.ace_thumb_seekbar;
        public static final int camera_border = com.telsavia.screenstream.R.drawable.camera_border;
        public static final int camera_size_btn = com.telsavia.screenstream.R.drawable.camera_size_btn;
        public static final int circle_blank = com.telsavia.screenstream.R.drawable.circle_blank;
        public static final int circle_red = com.telsavia.screenstream.R.drawable.circle_red;
        public static final int divider_h = com.telsavia.screenstream.R.drawable.divider_h;
        public static final int fallback_thumb = com.telsavia.screenstream.R.drawable.fallback_thumb;
        public static final int front_pick_btn = com.telsavia.screenstream.R.drawable.front_pick_btn;
        public static final int full_screen_btn = com.telsavia.screenstream.R.drawable.full_screen_btn;
        public static final int full_screen_exit_btn = com.telsavia.screenstream.R.drawable.full_screen_exit_btn;
        public static final int ic_brightness_slider = com.telsavia.screenstream.R.drawable.ic_brightness_slider;
        public static final int ic_camera_white = com.telsavia.screenstream.R.drawable.ic_camera_white;
        public static final int ic_chat_white = com.telsavia.screenstream.R.drawable.ic_chat_white;
        public static final int ic_close_white = com.telsavia.screenstream.R.drawable.ic_close_white;
        public static final int ic_draw_white = com.telsavia.screenstream.R.drawable.ic_draw_white;
        public static final int ic_mic_white = com.telsavia.screenstream.R.drawable.ic_mic_white;
        public static final int ic_no_camera_white = com.telsavia.screenstream.R.drawable.ic_no_camera_white;
        public static final int ic_no_chat_white = com.telsavia.screenstream.R.drawable.ic_no_chat_white;
        public static final int ic_no_mic_white = com.telsavia.screenstream.R.drawable.ic_no_mic_white;
        public static final int ic_no_video = com.telsavia.screenstream.R.drawable.ic_no_video;
        public static final int ic_notif_idle = com.telsavia.screenstream.R.drawable.ic_notif_idle;
        public static final int ic_online_w = com.telsavia.screenstream.R.drawable.ic_online_w;
        public static final int ic_stop_white = com.telsavia.screenstream.R.drawable.ic_stop_white;
        public static final int ic_undo_white_sm = com.telsavia.screenstream.R.drawable.ic_undo_white_sm;
        public static final int ic_up_square_w = com.telsavia.screenstream.R.drawable.ic_up_square_w;
        public static final int ic_video = com.telsavia.screenstream.R.drawable.ic_video;
        public static final int screen_rotate_btn = com.telsavia.screenstream.R.drawable.screen_rotate_btn;
        public static final int screen_rotate_locked_btn = com.telsavia.screenstream.R.drawable.screen_rotate_locked_btn;
        public static final int slider_overlay_bg = com.telsavia.screenstream.R.drawable.slider_overlay_bg;
    }

    public static class ChatIds {
        public static final int dlgBtn1 = com.telsavia.screenstream.R.id.dlgBtn1;
        public static final int dlgBtn2 = com.telsavia.screenstream.R.id.dlgBtn2;
        public static final int dlgText = com.telsavia.screenstream.R.id.dlgText;
        public static final int id_button_camera_size = com.telsavia.screenstream.R.id.id_button_camera_size;
        public static final int id_button_camera_swap = com.telsavia.screenstream.R.id.id_button_camera_swap;
        public static final int id_button_camera_toggle = com.telsavia.screenstream.R.id.id_button_camera_toggle;
        public static final int id_button_chat = com.telsavia.screenstream.R.id.id_button_chat;
        public static final int id_button_close = com.telsavia.screenstream.R.id.id_button_close;
        public static final int id_button_draw = com.telsavia.screenstream.R.id.id_button_draw;
        public static final int id_button_draw_color = com.telsavia.screenstream.R.id.id_button_draw_color;
        public static final int id_button_draw_stop = com.telsavia.screenstream.R.id.id_button_draw_stop;
        public static final int id_button_draw_undo = com.telsavia.screenstream.R.id.id_button_draw_undo;
        public static final int id_button_fs_close = com.telsavia.screenstream.R.id.id_button_fs_close;
        public static final int id_button_hot_corner = com.telsavia.screenstream.R.id.id_button_hot_corner;
        public static final int id_button_mute_toggle = com.telsavia.screenstream.R.id.id_button_mute_toggle;
        public static final int id_button_orient_swap = com.telsavia.screenstream.R.id.id_button_orient_swap;
        public static final int id_button_stop = com.telsavia.screenstream.R.id.id_button_stop;
        public static final int id_camera_preview = com.telsavia.screenstream.R.id.id_camera_preview;
        public static final int id_show_controls = com.telsavia.screenstream.R.id.id_show_controls;
        public static final int id_video_mute_toggle = com.telsavia.screenstream.R.id.id_video_mute_toggle;
        public static final int live_chat_view = com.telsavia.screenstream.R.id.live_chat_view;
    }

    public static class ColorIds {
        public static final int chat_container_color = com.telsavia.screenstream.R.color.chat_container_color;
        public static final int chat_container_color_60 = com.telsavia.screenstream.R.color.chat_container_color_60;
        public static final int colorAccent = com.telsavia.screenstream.R.color.colorAccent;
        public static final int colorPrimary = com.telsavia.screenstream.R.color.colorPrimary;
    }

    public static class DimenIds {
        public static final int camera_overlay_button_height = com.telsavia.screenstream.R.dimen.camera_overlay_button_height;
        public static final int camera_overlay_button_width = com.telsavia.screenstream.R.dimen.camera_overlay_button_width;
        public static final int camera_overlay_small_button_height = com.telsavia.screenstream.R.dimen.camera_overlay_small_button_height;
        public static final int camera_overlay_small_button_width = com.telsavia.screenstream.R.dimen.camera_overlay_small_button_width;
        public static final int chat_overlay_slider_height = com.telsavia.screenstream.R.dimen.chat_overlay_slider_height;
        public static final int chat_overlay_slider_width = com.telsavia.screenstream.R.dimen.chat_overlay_slider_width;
    }

    public static class LayoutIds {
        public static final int dialog = com.telsavia.screenstream.R.layout.dialog;
        public static final int snow = com.telsavia.screenstream.R.layout.snow;
    }

    public static class ArrayIds {
        public static final int default_colorset = com.telsavia.screenstream.R.array.default_colorset;
        public static final int lcOpacity = com.telsavia.screenstream.R.array.lcOpacity;
        public static final int orients = com.telsavia.screenstream.R.array.orients;
    }

    public static class AnalyticsIds {
        public static final int global_tracker = com.telsavia.screenstream.R.xml.global_tracker;
    }
}
