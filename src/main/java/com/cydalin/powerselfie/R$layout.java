package com.cydalin.powerselfie;

/**
 * Layout resource IDs, type byte 0x03, running from entry 0x00 to 0x42 in name order with no gaps.
 * Pass them to setContentView or LayoutInflater.inflate. The views a layout declares are reachable
 * by their R$id constants only after it has been inflated into the hierarchy being searched.
 */
public final class R$layout {
		public static final int activity_about=0x7f030000;
		public static final int activity_correct=0x7f030001;
		public static final int activity_correcter=0x7f030002;
		public static final int activity_location=0x7f030003;
		public static final int activity_mention=0x7f030004;
		public static final int activity_multi_share=0x7f030005;
		public static final int activity_photo_camera_setting=0x7f030006;
		public static final int activity_photo_preview=0x7f030007;
		public static final int activity_photo_setting=0x7f030008;
		public static final int activity_phototaker=0x7f030009;
		public static final int activity_share=0x7f03000a;
		public static final int activity_share_setting=0x7f03000b;
		public static final int activity_upload_manager=0x7f03000c;
		public static final int baidu_fb_chatting_item_msg_text_left=0x7f03000d;
		public static final int baidu_fb_chatting_item_msg_text_right=0x7f03000e;
		public static final int baidu_fb_main_layout=0x7f03000f;
		public static final int dialog_alert=0x7f030010;
		public static final int dialog_alert_hideable=0x7f030011;
		public static final int dialog_choosecamera=0x7f030012;
		public static final int dialog_color_picker=0x7f030013;
		public static final int dialog_correct=0x7f030014;
		public static final int dialog_oauth=0x7f030015;
		public static final int dialog_progress=0x7f030016;
		public static final int dialog_rate=0x7f030017;
		public static final int dialog_soical_network=0x7f030018;
		public static final int dialog_soical_network_list=0x7f030019;
		public static final int dialog_tip=0x7f03001a;
		public static final int dialog_update=0x7f03001b;
		public static final int effectgrid_item=0x7f03001c;
		public static final int effecttype_item=0x7f03001d;
		public static final int fragment_bottom=0x7f03001e;
		public static final int fragment_decolor=0x7f03001f;
		public static final int fragment_effect=0x7f030020;
		public static final int fragment_face=0x7f030021;
		public static final int fragment_filter_gallery=0x7f030022;
		public static final int fragment_filter_guide=0x7f030023;
		public static final int fragment_filter_locktip=0x7f030024;
		public static final int fragment_frame_gallery=0x7f030025;
		public static final int fragment_frame_guide=0x7f030026;
		public static final int fragment_lefticon=0x7f030027;
		public static final int fragment_multgrid=0x7f030028;
		public static final int fragment_panorama=0x7f030029;
		public static final int fragment_setting_bar=0x7f03002a;
		public static final int fragment_tiltshift=0x7f03002b;
		public static final int fragment_tiltshift_type=0x7f03002c;
		public static final int fragment_top=0x7f03002d;
		public static final int framegrid_item=0x7f03002e;
		public static final int gallery_item=0x7f03002f;
		public static final int gps_dialog_alert=0x7f030030;
		public static final int item_location_list=0x7f030031;
		public static final int item_mention_pager=0x7f030032;
		public static final int item_multi_share_snslist=0x7f030033;
		public static final int item_photos_view=0x7f030034;
		public static final int item_share_snslist=0x7f030035;
		public static final int item_upload_manager=0x7f030036;
		public static final int lazylist_error=0x7f030037;
		public static final int lazylist_footer=0x7f030038;
		public static final int lazylist_header=0x7f030039;
		public static final int metion_listview_item=0x7f03003a;
		public static final int notification_share=0x7f03003b;
		public static final int notification_share_handler=0x7f03003c;
		public static final int popup_photos_expand=0x7f03003d;
		public static final int popup_share_integration=0x7f03003e;
		public static final int popup_topic=0x7f03003f;
		public static final int square_dialog_progress=0x7f030040;
		public static final int view_photos=0x7f030041;
		public static final int water_mark_item=0x7f030042;
	}
