package com.talronia.TalkingATO;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int abasic=0x7f020000;
        public static final int ato_basic=0x7f020001;
        public static final int ato_basic_02=0x7f020002;
        public static final int ato_basic_03=0x7f020003;
        public static final int ato_basic_04=0x7f020004;
        public static final int ato_basic_05=0x7f020005;
        public static final int ato_basic_07=0x7f020006;
        public static final int ato_basic_08=0x7f020007;
        public static final int ato_basic_09=0x7f020008;
        public static final int ato_basic_10=0x7f020009;
        public static final int ato_bg=0x7f02000a;
        public static final int ato_bg_e=0x7f02000b;
        public static final int ato_flipflap=0x7f02000c;
        public static final int ato_flipflap_2=0x7f02000d;
        public static final int ato_flipflap_3=0x7f02000e;
        public static final int ato_flipflap_4=0x7f02000f;
        public static final int ato_getin=0x7f020010;
        public static final int ato_getin_2=0x7f020011;
        public static final int ato_getin_3=0x7f020012;
        public static final int ato_getin_4=0x7f020013;
        public static final int ato_getin_5=0x7f020014;
        public static final int ato_getin_6=0x7f020015;
        public static final int ato_getin_7=0x7f020016;
        public static final int ato_glance=0x7f020017;
        public static final int ato_glance_02=0x7f020018;
        public static final int ato_glance_03=0x7f020019;
        public static final int ato_glance_08=0x7f02001a;
        public static final int ato_glance_09=0x7f02001b;
        public static final int ato_glance_13=0x7f02001c;
        public static final int ato_glance_14=0x7f02001d;
        public static final int ato_lipsync=0x7f02001e;
        public static final int ato_lipsync_1=0x7f02001f;
        public static final int ato_lipsync_2=0x7f020020;
        public static final int ato_lipsync_3=0x7f020021;
        public static final int ato_lipsync_4=0x7f020022;
        public static final int ato_lipsync_5=0x7f020023;
        public static final int ato_lipsync_6=0x7f020024;
        public static final int ato_lipsync_7=0x7f020025;
        public static final int ato_lipsync_8=0x7f020026;
        public static final int ato_popout=0x7f020027;
        public static final int ato_popout_02=0x7f020028;
        public static final int ato_popout_03=0x7f020029;
        public static final int ato_popout_04=0x7f02002a;
        public static final int ato_popout_05=0x7f02002b;
        public static final int ato_popout_06=0x7f02002c;
        public static final int ato_popout_07=0x7f02002d;
        public static final int ato_popout_08=0x7f02002e;
        public static final int ato_popout_09=0x7f02002f;
        public static final int ato_popout_10=0x7f020030;
        public static final int ato_popout_11=0x7f020031;
        public static final int ato_popout_12=0x7f020032;
        public static final int ato_popout_13=0x7f020033;
        public static final int ato_speak=0x7f020034;
        public static final int ato_speak_02=0x7f020035;
        public static final int ato_speak_03=0x7f020036;
        public static final int ato_speak_04=0x7f020037;
        public static final int ato_speak_05=0x7f020038;
        public static final int ato_speak_06=0x7f020039;
        public static final int ato_speak_12=0x7f02003a;
        public static final int ato_speak_13=0x7f02003b;
        public static final int btn_close=0x7f02003c;
        public static final int btn_close_on=0x7f02003d;
        public static final int button1=0x7f02003e;
        public static final int button2=0x7f02003f;
        public static final int button3=0x7f020040;
        public static final int button_1=0x7f020041;
        public static final int button_1_on=0x7f020042;
        public static final int button_2=0x7f020043;
        public static final int button_2_on=0x7f020044;
        public static final int button_3=0x7f020045;
        public static final int button_3_on=0x7f020046;
        public static final int cbasic=0x7f020047;
        public static final int close=0x7f020048;
        public static final int collection=0x7f020049;
        public static final int collection_on=0x7f02004a;
        public static final int collection_page=0x7f02004b;
        public static final int icon=0x7f02004c;
        public static final int info=0x7f02004d;
        public static final int info_page=0x7f02004e;
        public static final int link=0x7f02004f;
    }
    public static final class id {
        public static final int ImageButtonAni1=0x7f070006;
        public static final int ImageButtonAni2=0x7f070007;
        public static final int ImageButtonAni3=0x7f070008;
        public static final int ImageButtonInfo=0x7f070004;
        public static final int ImageButtonLink=0x7f070005;
        public static final int ImageViewInfo=0x7f070000;
        public static final int ImageViewLink=0x7f070001;
        public static final int ImageViewMain=0x7f070003;
        public static final int VoozViewMain=0x7f070002;
    }
    public static final class layout {
        public static final int info=0x7f030000;
        public static final int link=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class raw {
        public static final int ato_ball=0x7f040000;
        public static final int ato_ball_random=0x7f040001;
        public static final int ato_flipflap_s=0x7f040002;
        public static final int ato_getin_s=0x7f040003;
        public static final int ato_glance_s=0x7f040004;
        public static final int ato_hi=0x7f040005;
        public static final int ato_pingpong=0x7f040006;
        public static final int ato_popout_s=0x7f040007;
        public static final int ato_slidel=0x7f040008;
        public static final int ato_slider=0x7f040009;
        public static final int ato_touchbody=0x7f04000a;
        public static final int ato_touchhead=0x7f04000b;
        public static final int ato_wind=0x7f04000c;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f060000;
    }
}
