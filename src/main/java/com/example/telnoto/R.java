package com.example.telnoto;

public final class R {

    private R() {}

    public static final class color {
        public static int accent_red = 2131099675;
        public static int black = 2131099682;
        public static int green_spotify = 2131099751;
        public static int purple_200 = 2131100590;
        public static int purple_500 = 2131100591;
        public static int red_500 = 2131100592;
        public static int teal_200 = 2131100605;
        public static int white = 2131100608;

        private color() {}
    }

    public static final class drawable {
        public static int btn_circle = 2131230846;
        public static int button_green = 2131230851;
        public static int button_orange = 2131230852;
        public static int button_outline = 2131230853;
        public static int button_retry = 2131230854;
        public static int circle_background = 2131230855;
        public static int cover_background = 2131230856;
        public static int default_album = 2131230857;
        public static int default_album_background = 2131230858;
        public static int default_album_icone_background = 2131230859;
        public static int default_icone = 2131230860;
        public static int defaut_launch_background = 2131230861;
        public static int edittext_background = 2131230867;
        public static int header_gradient = 2131230947;
        public static int header_gradient_transparent = 2131230948;
        public static int header_orange = 2131230949;
        public static int ic_add = 2131230950;
        public static int ic_add_to_playlist = 2131230951;
        public static int ic_arrow_back = 2131230952;
        public static int ic_close = 2131230962;
        public static int ic_dark_mode = 2131230963;
        public static int ic_delete = 2131230964;
        public static int ic_download = 2131230965;
        public static int ic_equalizer = 2131230966;
        public static int ic_error = 2131230967;
        public static int ic_exit = 2131230968;
        public static int ic_favorite = 2131230971;
        public static int ic_favorite_border = 2131230972;
        public static int ic_home = 2131230973;
        public static int ic_launcher_background = 2131230975;
        public static int ic_launcher_foreground = 2131230976;
        public static int ic_light_mode = 2131230977;
        public static int ic_music_note = 2131230986;
        public static int ic_pause = 2131230987;
        public static int ic_play = 2131230988;
        public static int ic_playlist = 2131230989;
        public static int ic_repeat = 2131230990;
        public static int ic_search = 2131230991;
        public static int ic_settings = 2131230993;
        public static int ic_shuffle = 2131230994;
        public static int ic_skip_next = 2131230995;
        public static int ic_skip_previous = 2131230996;
        public static int ic_user = 2131230997;
        public static int item_default_background = 2131230998;
        public static int item_selected_background = 2131230999;
        public static int play_button_background = 2131231073;
        public static int play_button_orange = 2131231074;
        public static int player_background = 2131231075;
        public static int ripple_circle = 2131231076;
        public static int ripple_rect = 2131231077;
        public static int search_background = 2131231078;
        public static int search_background_modern = 2131231079;
        public static int search_background_orange = 2131231080;
        public static int seekbar_thumb = 2131231081;
        public static int seekbar_thumb_orange = 2131231082;
        public static int stats_background = 2131231083;

        private drawable() {}
    }

    public static final class id {
        public static int action_quit = 2131361861;
        public static int action_search = 2131361862;
        public static int addPlaylistBtn = 2131361867;
        public static int addToPlaylistBtn = 2131361868;
        public static int backBtn = 2131361890;
        public static int btnEqualizer = 2131361903;
        public static int btnHome = 2131361904;
        public static int btnPlaylist = 2131361905;
        public static int btnQuit = 2131361906;
        public static int btnUser = 2131361907;
        public static int cancelBtn = 2131361911;
        public static int cover = 2131361944;
        public static int coverImage = 2131361945;
        public static int createBtn = 2131361947;
        public static int createFirstPlaylistBtn = 2131361948;
        public static int createPlaylistBtn = 2131361949;
        public static int deletePlaylistBtn = 2131361959;
        public static int downloadBtn = 2131361975;
        public static int emptyState = 2131361994;
        public static int errorLayout = 2131362001;
        public static int errorText = 2131362002;
        public static int favoritesCount = 2131362057;
        public static int favoritesRecycler = 2131362058;
        public static int likeBtn = 2131362118;
        public static int loadingIndicator = 2131362124;
        public static int loadingLayout = 2131362125;
        public static int loginBtn = 2131362126;
        public static int main = 2131362128;
        public static int musiquesRecycler = 2131362189;
        public static int nextBtn = 2131362203;
        public static int playAllBtn = 2131362248;
        public static int playPauseBtn = 2131362249;
        public static int player = 2131362250;
        public static int playlistName = 2131362251;
        public static int playlistNameInput = 2131362252;
        public static int playlistTitle = 2131362253;
        public static int playlistsCount = 2131362254;
        public static int playlistsRecycler = 2131362255;
        public static int prevBtn = 2131362260;
        public static int profileEmail = 2131362261;
        public static int profileImage = 2131362262;
        public static int profileName = 2131362263;
        public static int progressBar = 2131362264;
        public static int recyclerMusiques = 2131362270;
        public static int repeatBtn = 2131362271;
        public static int retryBtn = 2131362274;
        public static int searchBar = 2131362292;
        public static int shuffleBtn = 2131362312;
        public static int songArtist = 2131362321;
        public static int songTitle = 2131362322;
        public static int trackCount = 2131362391;
        public static int tvCurrentTime = 2131362403;
        public static int tvTotalTime = 2131362404;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_playlist_detail = 2131558429;
        public static int activity_playlists = 2131558430;
        public static int activity_user_profile = 2131558431;
        public static int dialog_create_playlist = 2131558448;
        public static int item_playlist = 2131558462;

        private layout() {}
    }

    public static final class menu {
        public static int topbar_menu = 2131689472;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886108;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_TelnoTo = 2131951704;
        public static int Theme_TelnoTo = 2131952273;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {}
    }
}
