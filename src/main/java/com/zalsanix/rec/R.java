package com.zalsanix.rec;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}
        public static int activity_gallery = 2131558428;
        public static int activity_live_watch = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_settings = 2131558431;
        public static int activity_videos = 2131558432;
        public static int item_file = 2131558461;
        public static int item_media = 2131558462;
        public static int item_session = 2131558463;
        public static int list_item_dark = 2131558464;
        public static int spinner_court_dropdown = 2131558534;
        public static int spinner_court_item = 2131558535;
    }

    public static final class id {
        private id() {}
        public static int badge = 2131361874;
        public static int bandLeft = 2131361875;
        public static int bandRight = 2131361876;
        public static int bottomBar = 2131361883;
        public static int btnBack = 2131361885;
        public static int btnBurnNetfront = 2131361886;
        public static int btnClear = 2131361887;
        public static int btnClose = 2131361888;
        public static int btnCosBackup = 2131361889;
        public static int btnDel = 2131361890;
        public static int btnDeleteSel = 2131361891;
        public static int btnDouyinPortrait = 2131361892;
        public static int btnDouyinPush = 2131361893;
        public static int btnDouyinUrl = 2131361894;
        public static int btnExit = 2131361895;
        public static int btnExportLog = 2131361896;
        public static int btnGallery = 2131361897;
        public static int btnOpenDir = 2131361898;
        public static int btnPcAddr = 2131361899;
        public static int btnPhoto = 2131361900;
        public static int btnPickVenue = 2131361901;
        public static int btnQr = 2131361902;
        public static int btnRec = 2131361903;
        public static int btnScan = 2131361904;
        public static int btnSearchRecv = 2131361905;
        public static int btnSelAll = 2131361906;
        public static int btnSelect = 2131361907;
        public static int btnSettings = 2131361908;
        public static int btnStreamHost = 2131361909;
        public static int btnStreamNo = 2131361910;
        public static int btnUpdate = 2131361911;
        public static int btnUpload = 2131361912;
        public static int btnUploadPc = 2131361913;
        public static int btnWatch = 2131361914;
        public static int check = 2131361925;
        public static int dot = 2131361966;
        public static int duration = 2131361974;
        public static int edtDate = 2131361981;
        public static int edtDev = 2131361982;
        public static int empty = 2131361985;
        public static int files = 2131362046;
        public static int flash = 2131362060;
        public static int hint = 2131362076;
        public static int ivNetfront = 2131362093;
        public static int ivSideZoom = 2131362094;
        public static int list = 2131362105;
        public static int llPvOverlay = 2131362108;
        public static int mainRow = 2131362110;
        public static int mask = 2131362112;
        public static int meta = 2131362139;
        public static int name = 2131362173;
        public static int path = 2131362214;
        public static int playerView = 2131362219;
        public static int preview = 2131362224;
        public static int previewFrame = 2131362225;
        public static int rowCam = 2131362238;
        public static int rowCamWrap = 2131362239;
        public static int rowDouyinWrap = 2131362240;
        public static int rowMode = 2131362241;
        public static int rowSideRes = 2131362242;
        public static int rowSideResWrap = 2131362243;
        public static int selCount = 2131362265;
        public static int selectBar = 2131362266;
        public static int size = 2131362275;
        public static int spinnerCourt = 2131362285;
        public static int state = 2131362299;
        public static int statusBox = 2131362302;
        public static int statusText = 2131362303;
        public static int tabAll = 2131362310;
        public static int tabPhoto = 2131362312;
        public static int tabVideo = 2131362313;
        public static int thumb = 2131362344;
        public static int timer = 2131362346;
        public static int title = 2131362347;
        public static int topBar = 2131362352;
        public static int tvCamBadge = 2131362366;
        public static int tvJudgeZoom = 2131362367;
        public static int tvPvGame = 2131362368;
        public static int tvPvNext = 2131362369;
        public static int tvPvPlayersA = 2131362370;
        public static int tvPvPlayersB = 2131362371;
        public static int tvPvScoreA = 2131362372;
        public static int tvPvScoreB = 2131362373;
        public static int tvPvSideA = 2131362374;
        public static int tvPvSideB = 2131362375;
        public static int tvPvVs = 2131362376;
        public static int tvSideTip = 2131362377;
        public static int txtCamHint = 2131362378;
        public static int txtCosBackup = 2131362379;
        public static int txtDouyinUrl = 2131362380;
        public static int txtRecv = 2131362381;
        public static int txtScore = 2131362382;
        public static int txtStatus = 2131362383;
        public static int txtStreamHost = 2131362384;
        public static int txtStreamNo = 2131362385;
        public static int txtVenue = 2131362386;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
        public static int back = 2131886111;
        public static int cancel = 2131886125;
        public static int clear_all = 2131886129;
        public static int delete = 2131886132;
        public static int delete_hint = 2131886133;
        public static int delete_many_title = 2131886134;
        public static int delete_multi_hint = 2131886135;
        public static int delete_one = 2131886136;
        public static int deleted_n = 2131886137;
        public static int deleting = 2131886138;
        public static int empty_media = 2131886139;
        public static int fill_off = 2131886197;
        public static int fill_on = 2131886198;
        public static int filter_all = 2131886199;
        public static int filter_photo = 2131886200;
        public static int filter_video = 2131886201;
        public static int gallery = 2131886202;
        public static int idle = 2131886205;
        public static int last_rec = 2131886207;
        public static int nothing_selected = 2131886317;
        public static int open = 2131886318;
        public static int pc_addr = 2131886324;
        public static int photo = 2131886325;
        public static int recording = 2131886326;
        public static int report = 2131886327;
        public static int rotate = 2131886328;
        public static int select = 2131886333;
        public static int select_all = 2131886334;
        public static int select_none = 2131886335;
        public static int selected_count = 2131886336;
        public static int settings = 2131886337;
        public static int start = 2131886340;
        public static int stop = 2131886342;
        public static int upload_all_confirm = 2131886343;
        public static int upload_gallery_confirm = 2131886344;
        public static int upload_pc_addr_hint = 2131886345;
        public static int upload_pc_addr_saved = 2131886346;
        public static int upload_pc_addr_title = 2131886347;
        public static int upload_pc_confirm = 2131886348;
        public static int upload_pc_empty = 2131886349;
        public static int upload_pc_fail = 2131886350;
        public static int upload_pc_finding = 2131886351;
        public static int upload_pc_noaddr = 2131886352;
        public static int upload_pc_notfound = 2131886353;
        public static int upload_pc_progress = 2131886354;
        public static int upload_pc_success = 2131886355;
        public static int upload_to_pc = 2131886356;
        public static int videos = 2131886357;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_chip = 2131230841;
        public static int bg_icon_btn = 2131230842;
        public static int bg_panel = 2131230843;
        public static int bg_sel_mask = 2131230844;
        public static int bg_thumb_btn = 2131230845;
        public static int btn_photo_bg = 2131230850;
        public static int btn_photo_press_bg = 2131230851;
        public static int btn_rec_bg = 2131230856;
        public static int btn_rec_stop_bg = 2131230857;
        public static int dot_gray = 2131230863;
        public static int dot_rec = 2131230864;
        public static int ic_check_circle = 2131230953;
        public static int ic_gallery = 2131230956;
        public static int ic_launcher_bg = 2131230958;
        public static int ic_launcher_fg = 2131230959;
        public static int ic_play_badge = 2131230967;
        public static int ic_qr = 2131230968;
        public static int ic_settings = 2131230970;
        public static int ic_settings_btn = 2131230971;
        public static int ic_settings_dark = 2131230972;
        public static int ic_watch = 2131230973;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131099673;
        public static int band_bg = 2131099682;
        public static int bg = 2131099683;
        public static int chip_off = 2131099698;
        public static int ok = 2131100411;
        public static int panel = 2131100412;
        public static int rec = 2131100421;
        public static int text = 2131100434;
        public static int text_dim = 2131100435;
    }

    public static final class style {
        private style() {}
        public static int Chip = 2131951906;
        public static int DialogButton = 2131951907;
        public static int SectionLabel = 2131951991;
        public static int Theme_MultiCam = 2131952284;
        public static int Theme_MultiCam_Dialog = 2131952285;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132082688;
    }
}
