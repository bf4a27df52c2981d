package ashy.earl.common;

public final class R {
    public static final class attr {
        public static final int border=0x7f010029;
        public static final int border_color=0x7f01002a;
        public static final int border_width=0x7f01002b;
        public static final int fl_space=0x7f010059;
        public static final int ll_emptyLayout=0x7f01005e;
        public static final int ll_errorLayout=0x7f01005f;
        public static final int ll_loadingLayout=0x7f010060;
        public static final int riv_border_color=0x7f01007b;
        public static final int riv_border_width=0x7f01007a;
        public static final int riv_corner_radius=0x7f010075;
        public static final int riv_corner_radius_bottom_left=0x7f010078;
        public static final int riv_corner_radius_bottom_right=0x7f010079;
        public static final int riv_corner_radius_top_left=0x7f010076;
        public static final int riv_corner_radius_top_right=0x7f010077;
        public static final int riv_mutate_background=0x7f01007c;
        public static final int riv_oval=0x7f01007d;
        public static final int riv_ratio=0x7f01006e;
        public static final int riv_tile_mode=0x7f01007e;
        public static final int riv_tile_mode_x=0x7f01007f;
        public static final int riv_tile_mode_y=0x7f010080;
        public static final int rl_ratio=0x7f01006f;
        public static final int rl_ratio_mode=0x7f010070;
        public static final int selector=0x7f01002c;
        public static final int selector_color=0x7f01002d;
        public static final int selector_stroke_color=0x7f01002e;
        public static final int selector_stroke_width=0x7f01002f;
        public static final int shadow=0x7f010030;
        public static final int ti_drawable_focus=0x7f010050;
        public static final int ti_drawable_unfocus=0x7f010051;
        public static final int ti_text=0x7f010052;
        public static final int ti_textcolor_focus=0x7f010053;
        public static final int ti_textcolor_unfocus=0x7f010054;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080019;
        public static final int activity_vertical_margin=0x7f08004c;
    }
    public static final class drawable {
        public static final int notify_bg=0x7f020070;
        public static final int ic_launcher=0x7f020057;
    }
    public static final class id {
        public static final int clamp=0x7f0c003b;
        public static final int fitHeight=0x7f0c0038;
        public static final int fitMatchSide=0x7f0c0039;
        public static final int fitWidth=0x7f0c003a;
        public static final int icon=0x7f0c004f;
        public static final int mirror=0x7f0c003c;
        public static final int name=0x7f0c00c1;
        public static final int number=0x7f0c012c;
        public static final int repeat=0x7f0c003d;
        public static final int main=0x7f0c012b;
    }
    public static final class layout {
        public static final int widget_earltabitem=0x7f030078;
    }
    public static final class string {
        public static final int action_settings=0x7f060017;
        public static final int app_name=0x7f060018;
        public static final int entry_menu_home=0x7f060023;
        public static final int entry_menu_me=0x7f060024;
        public static final int entry_menu_poi=0x7f060025;
        public static final int hello_world=0x7f06003b;
    }
    public static final class styleable {
        public static final int[] CircularImageView = { 0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030 };
        public static final int CircularImageView_border = 0;
        public static final int CircularImageView_border_color = 1;
        public static final int CircularImageView_border_width = 2;
        public static final int CircularImageView_selector = 3;
        public static final int CircularImageView_selector_color = 4;
        public static final int CircularImageView_selector_stroke_color = 5;
        public static final int CircularImageView_selector_stroke_width = 6;
        public static final int CircularImageView_shadow = 7;
        public static final int[] EarlTabItem = { 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054 };
        public static final int EarlTabItem_ti_drawable_focus = 0;
        public static final int EarlTabItem_ti_drawable_unfocus = 1;
        public static final int EarlTabItem_ti_text = 2;
        public static final int EarlTabItem_ti_textcolor_focus = 3;
        public static final int EarlTabItem_ti_textcolor_unfocus = 4;
        public static final int[] FlowLayout = { 0x7f010059 };
        public static final int FlowLayout_fl_space = 0;
        public static final int[] LoadingLayout = { 0x7f01005e, 0x7f01005f, 0x7f010060 };
        public static final int LoadingLayout_ll_emptyLayout = 0;
        public static final int LoadingLayout_ll_errorLayout = 1;
        public static final int LoadingLayout_ll_loadingLayout = 2;
        public static final int[] RatioImageView = { 0x7f01006e };
        public static final int RatioImageView_riv_ratio = 0;
        public static final int[] RatioLayout = { 0x7f01006f, 0x7f010070 };
        public static final int RatioLayout_rl_ratio = 0;
        public static final int RatioLayout_rl_ratio_mode = 1;
        public static final int[] RoundedImageView = { 0x0101011d, 0x7f010075, 0x7f010076, 0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e, 0x7f01007f, 0x7f010080 };
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 7;
        public static final int RoundedImageView_riv_border_width = 6;
        public static final int RoundedImageView_riv_corner_radius = 1;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 2;
        public static final int RoundedImageView_riv_corner_radius_top_right = 3;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
    }
}
