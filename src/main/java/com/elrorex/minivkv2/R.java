package com.elrorex.minivkv2;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int avatar_mask = 2130771968;
    public static final int button = 2130771969;
    public static final int button_bg = 2130771970;
    public static final int button_hot = 2130771971;
    public static final int button_inactive = 2130771972;
    public static final int envelope = 2130771973;
    public static final int feed = 2130771974;
    public static final int feed_bg = 2130771975;
    public static final int gradient_bg = 2130771976;
    public static final int launcher_icon = 2130771977;
    public static final int message = 2130771978;
    public static final int message_bg = 2130771979;
    public static final int message_bg_notmine = 2130771980;
    public static final int message_bg_rounded = 2130771981;
    public static final int msg_bg_idle = 2130771982;
    public static final int msg_bg_unread = 2130771983;
    public static final int music = 2130771984;
    public static final int music_unknown = 2130771985;
    public static final int test = 2130771986;
  }

  public static final class id {
    private id() {}

    public static final int action_bar = 2130837504;
    public static final int audio_play = 2130837505;
    public static final int audio_player = 2130837506;
    public static final int audio_search = 2130837507;
    public static final int audio_search_button = 2130837508;
    public static final int audio_search_text = 2130837509;
    public static final int audio_track_duration = 2130837510;
    public static final int audio_track_name = 2130837511;
    public static final int audio_track_seek = 2130837512;
    public static final int button = 2130837513;
    public static final int button2 = 2130837514;
    public static final int button3 = 2130837515;
    public static final int button4 = 2130837516;
    public static final int button5 = 2130837517;
    public static final int button6 = 2130837518;
    public static final int checkBox3 = 2130837519;
    public static final int dialog_attach_button = 2130837520;
    public static final int dialog_avatar = 2130837521;
    public static final int dialog_lastmsg = 2130837522;
    public static final int dialog_main = 2130837523;
    public static final int dialog_message_text = 2130837524;
    public static final int dialog_title = 2130837525;
    public static final int feed_author = 2130837526;
    public static final int feed_author_block = 2130837527;
    public static final int feed_avatar = 2130837528;
    public static final int feed_comments = 2130837529;
    public static final int feed_likes = 2130837530;
    public static final int feed_preview0 = 2130837531;
    public static final int feed_text = 2130837532;
    public static final int feed_time = 2130837533;
    public static final int imageView2 = 2130837534;
    public static final int imageView3 = 2130837535;
    public static final int list_content = 2130837536;
    public static final int list_main = 2130837537;
    public static final int list_name = 2130837538;
    public static final int login_2fa = 2130837539;
    public static final int login_2fa_text = 2130837540;
    public static final int login_content = 2130837541;
    public static final int login_password = 2130837542;
    public static final int login_username = 2130837543;
    public static final int logo = 2130837544;
    public static final int me_avatar = 2130837545;
    public static final int me_birthday = 2130837546;
    public static final int me_city = 2130837547;
    public static final int me_friend = 2130837548;
    public static final int me_name = 2130837549;
    public static final int me_phone_number = 2130837550;
    public static final int me_profile = 2130837551;
    public static final int me_status = 2130837552;
    public static final int me_status2 = 2130837553;
    public static final int me_wall = 2130837554;
    public static final int msg_attachment = 2130837555;
    public static final int msg_attachment_count = 2130837556;
    public static final int msg_text = 2130837557;
    public static final int photoview_content = 2130837558;
    public static final int photoview_image = 2130837559;
    public static final int radioButton = 2130837560;
    public static final int radioButton2 = 2130837561;
    public static final int radioButton3 = 2130837562;
    public static final int refresh_btn = 2130837563;
    public static final int root = 2130837564;
    public static final int settings_animations = 2130837565;
    public static final int settings_attachments = 2130837566;
    public static final int settings_avatars = 2130837567;
    public static final int settings_msgradio = 2130837568;
    public static final int settings_music_location = 2130837569;
    public static final int settings_musicproxy = 2130837570;
    public static final int tab1 = 2130837571;
    public static final int tab2 = 2130837572;
    public static final int tab3 = 2130837573;
    public static final int tab4 = 2130837574;
    public static final int tabHost = 2130837575;
    public static final int textView = 2130837576;
    public static final int textView10 = 2130837577;
    public static final int textView11 = 2130837578;
    public static final int textView12 = 2130837579;
    public static final int textView13 = 2130837580;
    public static final int textView14 = 2130837581;
    public static final int textView2 = 2130837582;
    public static final int textView3 = 2130837583;
    public static final int textView4 = 2130837584;
    public static final int textView8 = 2130837585;
    public static final int textView9 = 2130837586;
    public static final int track_artist = 2130837587;
    public static final int track_cover = 2130837588;
    public static final int track_download = 2130837589;
    public static final int track_duration = 2130837590;
    public static final int track_name = 2130837591;
  }

  public static final class layout {
    private layout() {}

    public static final int dialog_layout = 2130903040;
    public static final int dialog_message_view = 2130903041;
    public static final int dialog_view = 2130903042;
    public static final int feed_view = 2130903043;
    public static final int list_layout = 2130903044;
    public static final int list_view = 2130903045;
    public static final int login_activity = 2130903046;
    public static final int main_view = 2130903047;
    public static final int me_layout = 2130903048;
    public static final int paginator_view = 2130903049;
    public static final int photoview_activity = 2130903050;
    public static final int profile_view = 2130903051;
    public static final int settings_layout = 2130903052;
    public static final int track_view = 2130903053;
  }

  public static final class style {
    private style() {}

    public static final int TabStyle = 2130968576;
  }
}
