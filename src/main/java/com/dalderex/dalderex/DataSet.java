/*
 * Holds the app's shared state (screen and login modes, the player's profile, friends, current and
 * finished games, letter pools and update flags) as public mutable fields. Its load and create
 * methods parse delimited text into those fields: ';' separates records, while ',' or '#'
 * separates the fields of a record, and createGameList first splits current from finished games at
 * '%'. loadFriends and createGameList replace their arrays wholesale, and the game arrays are
 * filled only up to their MAXINDEX counts, with null slots beyond.
 */
package com.dalderex.dalderex;

public class DataSet {

    public enum mode {
        IDLE, LOGIN, MENU, GAMELIST, CREATE, GAME, RANKING, ADDFRIEND, REMFRIEND, SETTINGS, SENDWORD, HELP, UPDATE, REQPWD;
    }

    public enum login_mode {
        LOGIN, REGISTER
    }

    /**
     * Non-static inner class, so a Game can only be built through a DataSet instance; it stores
     * one game record parsed from 11 '#'-separated fields.
     */
    public class Game {
        public int     game_id_       = -1;
        public String  partner_       = "";
        public String  partner_id_    = "";
        public String  partner_avatar_ = "000000000000";
        public String  starttime_     = "";
        public String  word_          = "";
        public int     points_        = -1;
        public boolean turn_          = false;
        public String  category_      = "";
        public String  finished_      = "";
        public String  values_        = "";

        /**
         * Fields map by position: 0 id, 1 partner name, 2 partner id, 3 avatar, 4 start time, 5
         * word, 6 points, 7 turn flag, 8 category, 9 finished, 10 values. Fewer than 11 entries
         * throw ArrayIndexOutOfBoundsException, and a non-numeric id or points value throws
         * NumberFormatException.
         */
        public Game(String[] _values) {
            this.game_id_          = Integer.parseInt(_values[0]);
            // The placeholder partner name "dummy" is shown as "?".
            this.partner_          = _values[1].equals("dummy") ? "?" : _values[1];
            this.partner_id_       = _values[2];
            this.partner_avatar_   = _values[3];
            this.starttime_        = _values[4];
            this.word_             = _values[5];
            this.points_           = Integer.parseInt(_values[6]);
            // turn_ is true only for the exact text TURN; any other value gives false.
            this.turn_             = _values[7].equals("TURN");
            this.category_         = _values[8];
            this.finished_         = _values[9];
            // A lone underscore stands for an empty last field, since String.split would drop a
            // trailing empty field and index 10 would then be missing.
            this.values_           = _values[10].equals("_") ? "" : _values[10];
        }
    }

    public static class Friend {
        public int    id_       = -1;
        public String name_     = "";
        public String avatar_   = "000000000000";
        public int    points_   = 0;

        /**
         * Fields arrive in the order name, points, id, avatar, so the indices are read out of
         * sequence; e.g. "p,120,7,000000000000" gives id 7 and points 120.
         */
        public Friend(String[] _values) {
            this.id_  =  Integer.parseInt(_values[2]);
            this.name_  = _values[0];
            this.avatar_ = _values[3];
            this.points_  = Integer.parseInt(_values[1]);
        }
    }

    // GENERAL SETTINGS
    public String      VERSION            = "10";

    // APP SETTINGS
    public mode        MODE_              = mode.IDLE;

    // LOGIN
    public login_mode  MODE_LOGIN_        = login_mode.LOGIN;
    public boolean     REGISTERED_        = false;

    // PLAYER STUFF
    public String      USER_NAME_         = "";
    public String      USER_ID_           = "";
    public String      USER_AVATAR_       = "000000000000";
    public String      USER_POINTS_       = "0";
    public String      USER_GAMES_        = "0";
    public String      USER_TOKEN_        = "";
    public String      USER_MAX_WIN_      = "0";
    public String      USER_RANK_         = "0";

    // FRIEND STUFF
    public Friend[]    FRIENDS_           = new Friend[1024];

    // GAME STUFF
    // current active games
    public int         ACTIVE_GAME_            = -1;
    public boolean     ACTIVE_HISTORY          = false;
    /**
     * createGameList replaces this with 128 slots; only the first GAMELIST_MAXINDEX_ entries are
     * filled.
     */
    public Game[]      GAMELIST_               = new Game[1024];
    public int         GAMELIST_MAXINDEX_      = 0;
    // finished games, limited to 10
    public Game[]      GAMELIST_HISTORY_       = new Game[10];
    /**
     * Count of filled history slots; the history array holds at most 10.
     */
    public int         GAMELIST_HISTORY_MAXINDEX_ = 0;

    // COMPUTER-GUESSING CHARS
    public String      CHAR_CONSONANTS_   = "BCDFGHJKLMNPQRSTVWXYZ";
    public String      CHAR_VOWELS_       = "AEIOU";

    // UPDATE STUFF
    public boolean     UPDATE_REQUESTED_  = false;
    public boolean     UPDATE_POSSIBLE_   = false;

    /**
     * Splits records on ';' and fields on ','. An empty string leaves an empty array instead of
     * keeping the earlier friends.
     */
    public void loadFriends(String _data) {
        this.FRIENDS_ = new Friend[0];

        if (!_data.equals("")) {
            String[] friends  = _data.split(";");
            this.FRIENDS_ = new Friend[friends.length];

            for (int i=0; i<friends.length; i++) {
                this.FRIENDS_[i] = new Friend(friends[i].split(","));
            }
        }
    }

    /**
     * _index must lie within GAMELIST_'s current length, which is 128 after createGameList, and
     * _values needs the 11 Game fields.
     */
    public void setActiveGame(int _index, String[] _values) {
        this.GAMELIST_[_index] = new Game(_values);
    }

    /**
     * Expects at least 8 comma fields in the order id, name, points, games, avatar, token, max
     * win, rank. An empty string keeps the previous values.
     */
    public void loadPlayerDetails(String _data) {
        if (!_data.equals("")) {
            String[] details = _data.split(",");
            this.USER_ID_      = details[0];
            this.USER_NAME_    = details[1];
            this.USER_POINTS_  = details[2];
            this.USER_GAMES_   = details[3];
            this.USER_AVATAR_  = details[4];
            this.USER_TOKEN_   = details[5];
            this.USER_MAX_WIN_ = details[6];
            this.USER_RANK_    = details[7];
        }
    }

    public int createGameList(String _values) {
        // Both lists are reset before parsing, so no entry from an earlier load survives; the
        // return value is the number of current games.
        this.GAMELIST_ = new Game[128];
        this.GAMELIST_MAXINDEX_ = 0;
        this.GAMELIST_HISTORY_ = new Game[10];
        this.GAMELIST_HISTORY_MAXINDEX_ = 0;

        // A lone "%" splits into an empty array, so it is handled here before split("%")[0] is
        // indexed.
        if (_values.equals("%")) {
            return this.GAMELIST_MAXINDEX_;
        }

        // current games are separated by % from the history games
        String current_games = _values.split("%")[0];
        // String.split drops trailing empty parts, so "a%" yields one part and an empty history,
        // while "%b" yields an empty current part and history "b".
        String history_games = _values.split("%").length > 1 ? _values.split("%")[1] : "";

        if (current_games.length() > 0) {
            String[] temp_values = current_games.split(";");

            for (int j = 0; j < temp_values.length; j++) {
                // More than 128 current games, or more than 10 finished ones below, would exceed
                // the arrays and throw ArrayIndexOutOfBoundsException.
                this.GAMELIST_[j] = new Game(temp_values[j].split("#"));
            }
            this.GAMELIST_MAXINDEX_ = temp_values.length;
        }

        if (history_games.length() > 0) {
            String[] temp_values = history_games.split(";");
            for (int j = 0; j < temp_values.length; j++) {
                this.GAMELIST_HISTORY_[j] = new Game(temp_values[j].split("#"));
            }
            this.GAMELIST_HISTORY_MAXINDEX_ = temp_values.length;
        }

        return this.GAMELIST_MAXINDEX_;
    }
}
