package com.caldarel.playerpro;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_add = 2131034191;
    public static int ic_aspect = 2131034192;
    public static int ic_audiotrack = 2131034193;
    public static int ic_back = 2131034194;
    public static int ic_backspace = 2131034195;
    public static int ic_cc = 2131034196;
    public static int ic_check = 2131034197;
    public static int ic_close = 2131034198;
    public static int ic_fg = 2131034199;
    public static int ic_fingerprint = 2131034200;
    public static int ic_folder = 2131034201;
    public static int ic_headphones = 2131034202;
    public static int ic_info = 2131034203;
    public static int ic_lock = 2131034204;
    public static int ic_more = 2131034205;
    public static int ic_next = 2131034206;
    public static int ic_note = 2131034207;
    public static int ic_pause = 2131034208;
    public static int ic_play = 2131034209;
    public static int ic_prev = 2131034210;
    public static int ic_queue = 2131034211;
    public static int ic_replay = 2131034212;
    public static int ic_rotate = 2131034213;
    public static int ic_search = 2131034214;
    public static int ic_settings = 2131034215;
    public static int ic_timer = 2131034216;
    public static int ic_unlock = 2131034217;
    public static int ic_video = 2131034218;
    public static int ic_voloff = 2131034219;
    public static int ic_volup = 2131034220;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131361792;
  }

  public static final class color {
    private color() {}
    public static int bg = 2130903042;
  }
}
