/*
 * Stand-in for the game's server, which is not rebuilt here: the JDK's HTTP server on 127.0.0.1,
 * in memory, answering the protocol the app uses (../shared/server-protocol.md) and nothing more.
 * It sends no push messages. The tests and the README's start command start it on a free port.
 */
package gameserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class GameServer {

    private static final String VOWELS = "AEIOU";

    static class Player {
        int id;
        String name, password, email, token, avatar = "000000000000";
        List<Integer> friends = new ArrayList<>();
    }

    static class Game {
        int id, first, second, turn, finished;     // second and turn 0 while waiting for a partner
        String category, phrase, start, used = "";
        char[] cells;
        Map<Integer, Integer> points = new HashMap<>();

        int partner(int _player) { return _player == first ? second : first; }
    }

    private final HttpServer http_;
    private final String[][] words_;
    private final Random random_ = new Random();
    private final Map<Integer, Player> players_ = new LinkedHashMap<>();
    private final List<Game> games_ = new ArrayList<>();
    public final List<String> terms_ = new ArrayList<>();
    private int next_player_ = 2, next_game_ = 1;

    /** _words: category and phrase pairs; a phrase is upper case A-Z, at most three words of at most ten letters. */
    public GameServer(String[][] _words) throws IOException {
        words_ = _words;
        http_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http_.createContext("/", this::handle);
        http_.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http_.getAddress().getPort() + "/qr.php";
    }

    public void stop() {
        http_.stop(0);
    }

    private void handle(HttpExchange _exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        Map<String, Object> answer;
        synchronized (this) {
            answer = answer(form);
        }
        byte[] json = new Gson().toJson(answer).getBytes(StandardCharsets.ISO_8859_1);
        _exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
        _exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = new GZIPOutputStream(_exchange.getResponseBody())) {
            out.write(json);
        }
    }

    private static Map<String, Object> error(String _code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("qr_error", _code);
        return answer;
    }

    private Map<String, Object> answer(Map<String, String> _form) {
        String mode = _form.getOrDefault("mode", ""), user = _form.getOrDefault("user", "");
        if (mode.equals("req_login")) return login(_form, user);
        if (mode.equals("req_password"))
            return byName(user) == null ? error("USER_UNKNOWN") : success(null, "OK", null);
        Player me = players_.get(parseId(user));
        if (me == null) return error("USER_UNKNOWN");
        switch (mode) {
            case "req_list":
                return success(me, "OK", null);
            case "req_create":
                return create(me, _form.getOrDefault("partner", ""));
            case "req_step":
                return step(me, _form);
            case "add_friend": {
                Player friend = players_.get(parseId(_form.get("friend")));
                if (friend == null) return success(me, "FAIL", null);
                if (!me.friends.contains(friend.id)) me.friends.add(friend.id);
                return success(me, "OK", null);
            }
            case "rem_friend":
                return success(me, me.friends.remove((Integer) parseId(_form.get("friend"))) ? "OK" : "FAIL", null);
            case "update_settings":
                me.avatar = _form.getOrDefault("avatar", me.avatar);
                return success(me, "OK", null);
            case "sendword":
                terms_.add(_form.getOrDefault("word", ""));
                return success(me, "OK", null);
            default:
                return error("UNKNOWN_MODE");
        }
    }

    private Map<String, Object> login(Map<String, String> _form, String _name) {
        Player player = byName(_name);
        if (_form.containsKey("email")) {
            if (player != null) return error("USER_DOUBLE");
            player = new Player();
            player.id = next_player_++;
            player.name = _name;
            player.password = _form.get("password");
            player.email = _form.get("email");
            player.token = UUID.randomUUID().toString();
            players_.put(player.id, player);
            return success(player, "AUTH_OK", null);
        }
        if (player == null) return error("USER_UNKNOWN");
        if (_form.containsKey("token"))
            return player.token.equals(_form.get("token")) ? success(player, "REAUTH_OK", null) : error("TOKEN_WRONG");
        if (!player.password.equals(_form.get("password"))) return error("PASSWORD_WRONG");
        player.token = UUID.randomUUID().toString();
        return success(player, "AUTH_OK", null);
    }

    private Map<String, Object> create(Player _me, String _partner) {
        if (_partner.equals("!RANDOM")) {
            for (Game game : games_)
                if (game.second == 0 && game.first != _me.id && game.finished == 0) {
                    game.second = _me.id;
                    game.turn = _me.id;
                    game.points.put(_me.id, 0);
                    return success(_me, "ACTIVERANDOM", game.id);
                }
            for (Game game : games_)
                if (game.second == 0 && game.first == _me.id && game.finished == 0) return error("PARTNERS_BUSY");
            return success(_me, "NEWRANDOM", newGame(_me.id, 0).id);
        }
        Player partner = byName(_partner);
        if (partner == null || partner == _me) return error("PARTNER_WRONG");
        for (Game game : games_)
            if (game.finished == 0 && game.partner(_me.id) == partner.id && (game.first == _me.id || game.second == _me.id))
                return success(_me, "ACTIVE", game.id);
        return success(_me, "NEW", newGame(_me.id, partner.id).id);
    }

    private Game newGame(int _first, int _second) {
        String[] word = words_[random_.nextInt(words_.length)];
        Game game = new Game();
        game.id = next_game_++;
        game.first = _first;
        game.second = _second;
        game.turn = _second == 0 ? 0 : _first;
        game.category = word[0];
        game.phrase = word[1];
        game.start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date());
        game.points.put(_first, 0);
        if (_second != 0) game.points.put(_second, 0);
        game.cells = layout(game).replaceAll("[A-Z]", "?").toCharArray();
        games_.add(game);
        return game;
    }

    private Map<String, Object> step(Player _me, Map<String, String> _form) {
        Game game = null;
        for (Game g : games_) if (String.valueOf(g.id).equals(_form.get("game")) && (g.first == _me.id || g.second == _me.id)) game = g;
        if (game != null && game.finished != 0) return error("ALREADY_LOST");
        String letter = _form.getOrDefault("qr_char", "");
        if (game != null && letter.equals("_")) return finish(game, game.partner(_me.id), _me, "SURRENDERED");
        if (game == null || game.turn != _me.id) return success(_me, "OK", null);
        if (_form.containsKey("qr_solution")) {
            boolean right = _form.get("qr_solution").trim().toUpperCase(Locale.GERMAN).equals(game.phrase);
            return finish(game, right ? _me.id : game.partner(_me.id), _me, right ? "SOLUTION_OK" : "SOLUTION_WRONG");
        }
        int other = game.partner(_me.id);
        if (letter.equals("-")) {
            game.turn = other;
            return success(_me, "CHAR_TIMEOUT", null);
        }
        char c = letter.toUpperCase(Locale.GERMAN).charAt(0);
        boolean vowel = VOWELS.indexOf(c) >= 0;
        if (vowel) game.points.put(_me.id, game.points.get(_me.id) - 5);
        if (game.used.indexOf(c) >= 0) {
            game.turn = other;
            return success(_me, "CHAR_DOUBLE", null);
        }
        game.used += c;
        int count = 0;
        String cells = layout(game);
        for (int i = 0; i < 30; i++) if (cells.charAt(i) == c) { game.cells[i] = c; count++; }
        if (count == 0) {
            game.turn = other;
            return success(_me, "CHAR_NOT_PRESENT", null);
        }
        if (!vowel) game.points.put(_me.id, game.points.get(_me.id) + parseId(_form.get("qr_points")) * count);
        return success(_me, "CHAR_OK", null);
    }

    private Map<String, Object> finish(Game _game, int _winner, Player _me, String _response) {
        _game.finished = _winner == 0 ? 1 : _winner;
        _game.cells = layout(_game).toCharArray();
        return success(_me, _response, null);
    }

    /** The phrase laid out in the 30 cells, one word to a row, each centred in its row. */
    private static String layout(Game _game) {
        char[] cells = new char[30];
        java.util.Arrays.fill(cells, '_');
        String[] rows = _game.phrase.split(" ");
        for (int r = 0; r < rows.length; r++)
            rows[r].getChars(0, rows[r].length(), cells, r * 10 + (10 - rows[r].length()) / 2);
        return new String(cells);
    }

    private Map<String, Object> success(Player _me, String _response, Integer _game) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("qr_matches", _me == null ? "" : games(_me, false));
        data.put("qr_history", _me == null ? "" : games(_me, true));
        data.put("response", _response);
        data.put("qr_player", _me == null ? "" : String.join(",", String.valueOf(_me.id), _me.name,
                String.valueOf(points(_me)), String.valueOf(count(_me)), _me.avatar, _me.token,
                String.valueOf(maxWin(_me)), String.valueOf(rank(_me))));
        List<String> friends = new ArrayList<>();
        if (_me != null) for (int id : _me.friends) {
            Player f = players_.get(id);
            friends.add(f.name + "," + points(f) + "," + f.id + "," + f.avatar);
        }
        data.put("qr_friends", String.join(";", friends));
        if (_game != null) data.put("qr_game", String.valueOf(_game));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("qr_data", List.of(data));
        return answer;
    }

    private String games(Player _me, boolean _history) {
        List<String> list = new ArrayList<>();
        for (Game g : games_) {
            if ((g.first != _me.id && g.second != _me.id) || (g.finished != 0) != _history) continue;
            Player partner = players_.get(g.partner(_me.id));
            String entry = String.join("#", String.valueOf(g.id), partner == null ? "dummy" : partner.name,
                    partner == null ? "1" : String.valueOf(partner.id), partner == null ? "1" : partner.avatar, g.start,
                    new String(g.cells), String.valueOf(g.points.get(_me.id)), g.turn == _me.id && g.finished == 0 ? "TURN" : "WAIT",
                    g.category, String.valueOf(g.finished), g.used.isEmpty() ? "_" : g.used);
            if (_history) list.add(0, entry); else list.add(entry);
        }
        return String.join(";", list.subList(0, _history ? Math.min(10, list.size()) : list.size()));
    }

    private int points(Player _p) {
        int sum = 0;
        for (Game g : games_) if (g.finished == _p.id) sum += g.points.get(_p.id);
        return sum;
    }

    private int maxWin(Player _p) {
        int max = 0;
        for (Game g : games_) if (g.finished == _p.id) max = Math.max(max, g.points.get(_p.id));
        return max;
    }

    private int count(Player _p) {
        int n = 0;
        for (Game g : games_) if (g.first == _p.id || g.second == _p.id) n++;
        return n;
    }

    private int rank(Player _p) {
        int rank = 1, mine = points(_p);
        for (Player other : players_.values()) if (points(other) > mine) rank++;
        return rank;
    }

    private Player byName(String _name) {
        for (Player p : players_.values()) if (p.name.equals(_name)) return p;
        return null;
    }

    private static int parseId(String _value) {
        try {
            return Integer.parseInt(_value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
