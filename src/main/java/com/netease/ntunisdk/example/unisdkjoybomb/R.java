package com.netease.ntunisdk.example.unisdkjoybomb;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
	}
	public static final class bool {
		public static final int unisdk_common_isTablet = 2131361792;
	}
	public static final class color {
		public static final int unisdk_protocol_color_dark_green = 2131099654;
		public static final int unisdk_protocol_color_dark_red = 2131099656;
		public static final int unisdk_protocol_color_light_green = 2131099653;
		public static final int unisdk_protocol_color_light_red = 2131099655;
		public static final int unisdk_protocol_color_white = 2131099652;
	}
	public static final class dimen {
		public static final int unisdk_protocol_view_bottom_height = 2131165186;
		public static final int unisdk_protocol_view_btn_width = 2131165187;
		public static final int unisdk_protocol_view_top_height = 2131165185;
	}
	public static final class drawable {
		public static final int unisdk_protocol_green_btn_selector = 2130837517;
		public static final int unisdk_protocol_left = 2130837518;
		public static final int unisdk_protocol_left_white = 2130837519;
		public static final int unisdk_protocol_line = 2130837520;
		public static final int unisdk_protocol_logo = 2130837521;
		public static final int unisdk_protocol_red_btn_selector = 2130837523;
		public static final int unisdk_protocol_right = 2130837524;
		public static final int unisdk_protocol_right_white = 2130837525;
		public static final int unisdk_webview_close = 2130837526;
	}
	public static final class id {
		public static final int progressBar1 = 2131427362;
		public static final int protocol_agree_tv = 2131427357;
		public static final int protocol_center_layout = 2131427358;
		public static final int unisdk_protocol_accept_btn = 2131427356;
		public static final int unisdk_protocol_accept_ll = 2131427355;
		public static final int unisdk_protocol_botttom_layout = 2131427350;
		public static final int unisdk_protocol_confirm_btn = 2131427352;
		public static final int unisdk_protocol_confirm_ll = 2131427351;
		public static final int unisdk_protocol_left_btn = 2131427359;
		public static final int unisdk_protocol_logo_iv = 2131427347;
		public static final int unisdk_protocol_page_tv = 2131427349;
		public static final int unisdk_protocol_reject_btn = 2131427354;
		public static final int unisdk_protocol_reject_ll = 2131427353;
		public static final int unisdk_protocol_right_btn = 2131427360;
		public static final int unisdk_protocol_title_tv = 2131427348;
		public static final int unisdk_protocol_top_layout = 2131427346;
		public static final int unisdk_protocol_tv = 2131427361;
	}
	public static final class layout {
		public static final int unisdk_protocol_view = 2130903048;
		public static final int unisdk_webview_progressdialog = 2130903049;
	}
	public static final class string {
		public static final int google_sc_app_id = 2131230850;
		public static final int google_web_app_client_id = 2131230851;
		public static final int unisdk_protocol_accept = 2131230785;
		public static final int unisdk_protocol_confirm = 2131230784;
		public static final int unisdk_protocol_reject = 2131230786;
		public static final int unisdk_protocol_title = 2131230783;
	}
	public static final class style {
		public static final int unisdk_protocol_dialog = 2131296262;
		public static final int unisdk_webview_dialog = 2131296263;
	}
}
