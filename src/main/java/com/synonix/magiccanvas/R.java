package com.synonix.magiccanvas;

public final class R {
    public static final class array {
        public static final int listColor=0x7f050004;
        public static final int listColorMatrix=0x7f050002;
        public static final int listColorValues=0x7f050001;
        public static final int listFileFormat=0x7f050003;
        public static final int listFileFormatValues=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int color_gradient=0x7f020000;
        public static final int ic_button_back=0x7f020001;
        public static final int ic_button_brush=0x7f020002;
        public static final int ic_button_camera=0x7f020003;
        public static final int ic_button_color=0x7f020004;
        public static final int ic_button_colorb=0x7f020005;
        public static final int ic_button_colorg=0x7f020006;
        public static final int ic_button_colorr=0x7f020007;
        public static final int ic_button_draw=0x7f020008;
        public static final int ic_button_erase=0x7f020009;
        public static final int ic_button_help=0x7f02000a;
        public static final int ic_button_move=0x7f02000b;
        public static final int ic_button_paint=0x7f02000c;
        public static final int ic_effect_other=0x7f02000d;
        public static final int ic_effect_sd=0x7f02000e;
        public static final int ic_icon=0x7f02000f;
        public static final int ic_menu_about=0x7f020010;
        public static final int ic_menu_apply=0x7f020011;
        public static final int ic_menu_cancel=0x7f020012;
        public static final int ic_menu_contrast=0x7f020013;
        public static final int ic_menu_effects=0x7f020014;
        public static final int ic_menu_invert=0x7f020015;
        public static final int ic_menu_save=0x7f020016;
        public static final int ic_menu_settings=0x7f020017;
        public static final int ic_menu_share=0x7f020018;
        public static final int ic_menu_wallpaper=0x7f020019;
        public static final int ic_menu_wizard=0x7f02001a;
        public static final int layer_seekbar=0x7f02001b;
    }
    public static final class id {
        public static final int butBack=0x7f070018;
        public static final int butBrush=0x7f070017;
        public static final int butCancel=0x7f070009;
        public static final int butColor=0x7f070015;
        public static final int butMove=0x7f070014;
        public static final int butNewSession=0x7f070022;
        public static final int butOk=0x7f070008;
        public static final int butPaint=0x7f070016;
        public static final int butPhoto=0x7f07001f;
        public static final int etFileName=0x7f07000c;
        public static final int gEffect=0x7f070012;
        public static final int gHistory=0x7f070023;
        public static final int imageView1=0x7f070000;
        public static final int ivHelpButton=0x7f07001c;
        public static final int ivImage=0x7f070005;
        public static final int ivImage2=0x7f07001d;
        public static final int ivImageTop=0x7f07001a;
        public static final int llEffect1=0x7f07000f;
        public static final int llEffect2=0x7f070010;
        public static final int llMain=0x7f070021;
        public static final int llPanel=0x7f070013;
        public static final int llSeekBar=0x7f070006;
        public static final int rlLayout=0x7f070019;
        public static final int rlMain=0x7f070011;
        public static final int sbSeekBar=0x7f070007;
        public static final int sbSize=0x7f07000a;
        public static final int sbTransparency=0x7f07000b;
        public static final int spinFileFormat=0x7f07000e;
        public static final int spinFolder=0x7f07000d;
        public static final int svCamera=0x7f07001e;
        public static final int textView3=0x7f070003;
        public static final int tvAppName=0x7f070001;
        public static final int tvText=0x7f070020;
        public static final int tvTitle=0x7f070004;
        public static final int tvVersion=0x7f070002;
        public static final int zcZoom=0x7f07001b;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int coloreffectpreview=0x7f030001;
        public static final int dlgbrush=0x7f030002;
        public static final int dlghelp=0x7f030003;
        public static final int dlgsave=0x7f030004;
        public static final int dlgselect=0x7f030005;
        public static final int editorcoloreffect=0x7f030006;
        public static final int editoreffectsd=0x7f030007;
        public static final int fotocamera=0x7f030008;
        public static final int galleryview=0x7f030009;
        public static final int main=0x7f03000a;
        public static final int maineditor=0x7f03000b;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int button_camera=0x7f060001;
        public static final int button_cancel=0x7f060005;
        public static final int button_gallery=0x7f060002;
        public static final int button_loadimage=0x7f06000b;
        public static final int button_newsession=0x7f060009;
        public static final int button_no=0x7f060006;
        public static final int button_ok=0x7f060004;
        public static final int button_photo=0x7f060003;
        public static final int button_rename=0x7f060008;
        public static final int button_save=0x7f060007;
        public static final int button_takephoto=0x7f06000a;
        public static final int dialog_brush=0x7f060015;
        public static final int dialog_changes=0x7f060021;
        public static final int dialog_changes_text=0x7f060022;
        public static final int dialog_help=0x7f06001e;
        public static final int dialog_newsession=0x7f06001f;
        public static final int dialog_newsession_text=0x7f060020;
        public static final int dialog_saveas=0x7f060016;
        public static final int dialog_saveas_fileformat=0x7f060019;
        public static final int dialog_saveas_filename=0x7f060017;
        public static final int dialog_saveas_folder=0x7f060018;
        public static final int dialog_saveimage=0x7f06001a;
        public static final int dialog_saveimage_text=0x7f06001b;
        public static final int dialog_savesession=0x7f06001c;
        public static final int dialog_savesession_text=0x7f06001d;
        public static final int dialog_selecteffect=0x7f060023;
        public static final int dialog_selecteffect_coloreffect=0x7f060025;
        public static final int dialog_selecteffect_effectsd=0x7f060024;
        public static final int help_sd_text_about=0x7f060047;
        public static final int help_sd_text_help1=0x7f06004b;
        public static final int help_sd_text_help2=0x7f06004c;
        public static final int help_sd_text_help3=0x7f06004d;
        public static final int help_sd_text_help4=0x7f06004e;
        public static final int help_sd_text_help5=0x7f06004f;
        public static final int help_sd_text_help6=0x7f060050;
        public static final int help_sd_text_help7=0x7f060051;
        public static final int help_sd_text_help8=0x7f060052;
        public static final int help_sd_text_instruction=0x7f060049;
        public static final int help_sd_title_about=0x7f060046;
        public static final int help_sd_title_help=0x7f06004a;
        public static final int help_sd_title_instruction=0x7f060048;
        public static final int intent_openimage=0x7f06003a;
        public static final int intent_shareimage=0x7f06003b;
        public static final int menu_about=0x7f06002f;
        public static final int menu_apply=0x7f060033;
        public static final int menu_cancel=0x7f060034;
        public static final int menu_compare=0x7f060028;
        public static final int menu_delete=0x7f060032;
        public static final int menu_effects=0x7f06002a;
        public static final int menu_effectsbrush=0x7f06002c;
        public static final int menu_effectsimage=0x7f06002b;
        public static final int menu_hvga=0x7f060037;
        public static final int menu_invert=0x7f060029;
        public static final int menu_maximum=0x7f060039;
        public static final int menu_open=0x7f060031;
        public static final int menu_qvga=0x7f060036;
        public static final int menu_resize=0x7f060035;
        public static final int menu_saveandshare=0x7f060027;
        public static final int menu_saveimage=0x7f060026;
        public static final int menu_session=0x7f060030;
        public static final int menu_settings=0x7f06002e;
        public static final int menu_setwallpaper=0x7f06002d;
        public static final int menu_vga=0x7f060038;
        public static final int message_loading=0x7f06000c;
        public static final int message_pleasewait=0x7f06000d;
        public static final int message_saving=0x7f06000e;
        public static final int message_wallpaper=0x7f06000f;
        public static final int setting_category_editor=0x7f06003e;
        public static final int setting_category_saving=0x7f06003f;
        public static final int setting_color_summary=0x7f060043;
        public static final int setting_color_title=0x7f060042;
        public static final int setting_fileformat_summary=0x7f060045;
        public static final int setting_fileformat_title=0x7f060044;
        public static final int setting_zoomctrl_summary=0x7f060041;
        public static final int setting_zoomctrl_title=0x7f060040;
        public static final int spinner_fileformat=0x7f06003d;
        public static final int spinner_folder=0x7f06003c;
        public static final int toast_error=0x7f060011;
        public static final int toast_errordeletesession=0x7f060013;
        public static final int toast_errorloadsession=0x7f060012;
        public static final int toast_notfound=0x7f060010;
        public static final int toast_sdcardnotfound=0x7f060014;
    }
    public static final class styleable {
        public static final int Gallery_android_galleryItemBackground=0;
        public static final int[] Gallery={ 0x0101004c };
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
