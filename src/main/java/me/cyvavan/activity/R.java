package me.cyvavan.activity;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int backward = 0x7f020000;
        public static final int bg_newslist = 0x7f020001;
        public static final int bg_newsliston = 0x7f020002;
        public static final int camera_off = 0x7f020003;
        public static final int camera_on = 0x7f020004;
        public static final int combox = 0x7f020005;
        public static final int controlbg = 0x7f020006;
        public static final int cut = 0x7f020007;
        public static final int delete = 0x7f020008;
        public static final int delete_user = 0x7f020009;
        public static final int down = 0x7f02000a;
        public static final int forward = 0x7f02000b;
        public static final int ic_launcher = 0x7f02000c;
        public static final int ic_launcher1 = 0x7f02000d;
        public static final int icon = 0x7f02000e;
        public static final int iv_back = 0x7f02000f;
        public static final int left = 0x7f020010;
        public static final int line = 0x7f020011;
        public static final int login_btn2 = 0x7f020012;
        public static final int login_btn5 = 0x7f020013;
        public static final int login_buttom_image = 0x7f020014;
        public static final int login_head_image = 0x7f020015;
        public static final int login_mid_image = 0x7f020016;
        public static final int login_win6 = 0x7f020017;
        public static final int minus = 0x7f020018;
        public static final int newslistselector = 0x7f020019;
        public static final int node = 0x7f02001a;
        public static final int node_off = 0x7f02001b;
        public static final int photo = 0x7f02001c;
        public static final int plus = 0x7f02001d;
        public static final int right = 0x7f02001e;
        public static final int shoplist_head_image = 0x7f02001f;
        public static final int up = 0x7f020020;
        public static final int zoom_in = 0x7f020021;
        public static final int zoom_out = 0x7f020022;
    }

    public static final class id {
        public static final int LinearLayout01 = 0x7f050014;
        public static final int absoluteLayout1 = 0x7f050016;
        public static final int account = 0x7f050013;
        public static final int backto_shoplist = 0x7f050000;
        public static final int backword = 0x7f050042;
        public static final int bottom = 0x7f050040;
        public static final int bottom_img = 0x7f050008;
        public static final int btn_back = 0x7f050021;
        public static final int btn_back_video = 0x7f05001f;
        public static final int buttom = 0x7f050026;
        public static final int button1 = 0x7f050018;
        public static final int camera_image = 0x7f050003;
        public static final int camera_name = 0x7f050004;
        public static final int cameralist = 0x7f050002;
        public static final int cancel = 0x7f050011;
        public static final int club_name = 0x7f050037;
        public static final int cut = 0x7f050027;
        public static final int delete = 0x7f050044;
        public static final int fimg = 0x7f05000b;
        public static final int forward = 0x7f050043;
        public static final int gridview = 0x7f050020;
        public static final int head = 0x7f05001d;
        public static final int image = 0x7f050005;
        public static final int imageView1 = 0x7f050017;
        public static final int image_name = 0x7f05003e;
        public static final int img_popu = 0x7f05000c;
        public static final int iv = 0x7f05003d;
        public static final int iv_back = 0x7f050041;
        public static final int iv_del = 0x7f05003c;
        public static final int iv_down = 0x7f05002c;
        public static final int iv_left = 0x7f05002a;
        public static final int iv_minus = 0x7f050030;
        public static final int iv_plus = 0x7f05002f;
        public static final int iv_right = 0x7f05002b;
        public static final int iv_up = 0x7f050028;
        public static final int iv_zoom_in = 0x7f05002e;
        public static final int iv_zoom_out = 0x7f05002d;
        public static final int login = 0x7f050010;
        public static final int login_state = 0x7f050012;
        public static final int node_name = 0x7f050001;
        public static final int password = 0x7f05000e;
        public static final int photo = 0x7f050029;
        public static final int progressBar1 = 0x7f050024;
        public static final int radio0 = 0x7f05001a;
        public static final int radio1 = 0x7f05001b;
        public static final int radio2 = 0x7f05001c;
        public static final int radioGroup1 = 0x7f050019;
        public static final int remember_password = 0x7f05000f;
        public static final int shop_image = 0x7f050035;
        public static final int shop_name = 0x7f050033;
        public static final int shoplist = 0x7f050034;
        public static final int shoplist_back = 0x7f050032;
        public static final int t_uname = 0x7f05003b;
        public static final int text = 0x7f050006;
        public static final int title = 0x7f05001e;
        public static final int top_img = 0x7f050007;
        public static final int tpwd = 0x7f05000d;
        public static final int treeView = 0x7f050038;
        public static final int tree_back = 0x7f050036;
        public static final int tree_image = 0x7f050039;
        public static final int tree_text = 0x7f05003a;
        public static final int tuname = 0x7f050009;
        public static final int tv_cameraName = 0x7f050022;
        public static final int tv_per = 0x7f05003f;
        public static final int tv_reading = 0x7f050025;
        public static final int tv_zhuansu = 0x7f050031;
        public static final int userlists = 0x7f050015;
        public static final int username = 0x7f05000a;
        public static final int video_image = 0x7f050023;
    }

    public static final class layout {
        public static final int cameralist = 0x7f030000;
        public static final int cameralist_item = 0x7f030001;
        public static final int griditem = 0x7f030002;
        public static final int login = 0x7f030003;
        public static final int loginlayout = 0x7f030004;
        public static final int lvuser = 0x7f030005;
        public static final int main = 0x7f030006;
        public static final int pictures = 0x7f030007;
        public static final int playvideo = 0x7f030008;
        public static final int shoplist = 0x7f030009;
        public static final int shoplist_item = 0x7f03000a;
        public static final int tree = 0x7f03000b;
        public static final int tree_item = 0x7f03000c;
        public static final int userlist = 0x7f03000d;
        public static final int videoplay = 0x7f03000e;
        public static final int view_picture = 0x7f03000f;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int package_name = 0x7f040002;
        public static final int start = 0x7f040001;
    }
}
