// Stand-in for the app's API server, which can't be had: a small in-memory HTTP server for tests and manual runs,
// seeded from seed.json beside it (placeholder.png is the picture it hands out for every "img/..." address).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class ApiServer {
    static final int PAGE = 10;
    static final String JSON = "application/json; charset=utf-8";
    static final String[] HIDDEN = {"Senha", "FacebookToken", "Evento", "CadastroCompleto"};
    static final String[] EDITABLE = {"Nome", "Cpf", "Empresa", "Cargo", "Telefone", "Cidade", "UF", "Site", "Descricao",
            "Aniversario", "Genero", "Attribute_1", "Attribute_2", "Attribute_3"};

    /** The live data, arrays named as in seed.json; read it while synchronized on the server. */
    public final JsonObject db;
    private final HttpServer http;
    private final byte[] placeholder;
    private final Map<String, Integer> tokens = new HashMap<>();   // token -> member id
    private final Map<Integer, byte[]> fotos = new HashMap<>();     // member id -> uploaded picture
    private final Map<String, Handler> routes = new HashMap<>();   // "METHOD seg seg" (numbers as #) -> handler
    private int fotoVersion;

    /** A failed call: status and the {message, errors} body. */
    static class ApiError extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String message, String... errors) {
            super(message);
            this.status = status;
            body.addProperty("message", message);
            if (errors.length > 0) {
                JsonArray list = new JsonArray();
                for (String e : errors) list.add(e);
                body.add("errors", list);
            }
        }
    }

    /** A non-JSON answer (pictures). */
    static class Raw {
        final String type;
        final byte[] bytes;
        Raw(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    /** One request: the number in its path, its query, the picture base and the signed-in member. */
    static class Req {
        HttpExchange ex;
        int id;
        Map<String, String> q = new HashMap<>();
        String base;
        JsonObject me;

        JsonObject body() throws IOException {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonElement e = new JsonParser().parse(text);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (JsonParseException ignored) {
                // falls through to the 400 below
            }
            throw new ApiError(400, "Requisição inválida.");
        }
    }

    /** Returns a JsonElement (200 JSON), a Raw (200 bytes) or null (204 No Content). */
    interface Handler {
        Object handle(Req r) throws IOException;
    }

    private ApiServer(int port) throws IOException {
        String seedProp = System.getProperty("apiserver.seed");
        Path seed = Paths.get(seedProp != null ? seedProp : "stubs/server/seed.json").toAbsolutePath();
        db = new JsonParser().parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        placeholder = Files.readAllBytes(seed.resolveSibling("placeholder.png"));
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("API server on http://127.0.0.1:" + port + "/");
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            synchronized (this) {
                result = dispatch(ex);
            }
        } catch (ApiError e) {
            status = e.status;
            result = e.body;
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            status = 500;
            result = new ApiError(500, "Erro interno do servidor.").body;
        }
        try {
            if (result == null) {
                ex.sendResponseHeaders(204, -1);
            } else {
                Raw raw = result instanceof Raw ? (Raw) result : new Raw(JSON, result.toString().getBytes(StandardCharsets.UTF_8));
                ex.getResponseHeaders().set("Content-Type", raw.type);
                ex.sendResponseHeaders(status, raw.bytes.length);
                ex.getResponseBody().write(raw.bytes);
            }
        } finally {
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Req r = new Req();
        r.ex = ex;
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                r.q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        List<String> segs = new ArrayList<>();
        for (String seg : uri.getPath().split("/")) {
            if (!seg.isEmpty()) segs.add(seg);
        }
        if (segs.size() > 1 && segs.get(0).equals("img")) segs = List.of("img", "*"); // img/{anything}
        StringBuilder key = new StringBuilder(ex.getRequestMethod());
        boolean numbered = false;
        for (String seg : segs) {
            if (!numbered && seg.matches("-?\\d{1,9}")) { // the one number in a path is the id
                r.id = Integer.parseInt(seg);
                numbered = true;
                seg = "#";
            }
            key.append(' ').append(seg);
        }
        Handler h = routes.get(key.toString());
        if (h == null) throw new ApiError(404, "Não encontrado.");
        return h.handle(r);
    }

    private void on(String key, boolean auth, Handler h) {
        routes.put(key, !auth ? h : r -> {
            r.me = viewer(r.ex);
            return h.handle(r);
        });
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        on("GET img *", false, r -> new Raw("image/png", placeholder));
        on("GET fotos #", false, r -> {
            byte[] b = fotos.get(r.id);
            if (b == null) throw new ApiError(404, "Foto não encontrada.");
            boolean jpeg = b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
            return new Raw(jpeg ? "image/jpeg" : "image/png", b);
        });
        on("GET evento # allow_register", false, r -> obj("allow_to_register", evento(r.id).get("AllowRegister")));
        on("POST login", false, r -> {
            JsonObject b = r.body();
            String[] login = splitLogin(str(b, "Email"));
            String senha = str(b, "Senha");
            JsonObject u = first("usuarios", m -> String.valueOf(num(m, "Evento")).equals(login[0])
                    && login[1].equalsIgnoreCase(str(m, "Email")) && senha != null && senha.equals(str(m, "Senha")));
            if (u == null) throw new ApiError(401, "E-mail ou senha inválidos.");
            return authentication(u, r.base);
        });
        on("POST login facebook", false, r -> {
            String token = r.q.get("access_token");
            JsonObject u = first("usuarios", m -> token != null && token.equals(str(m, "FacebookToken"))
                    && String.valueOf(num(m, "Evento")).equals(r.q.get("evento")));
            if (u == null) throw new ApiError(401, "Não foi possível entrar com o Facebook.");
            return authentication(u, r.base);
        });
        on("POST usuario", false, r -> register(r.body(), r.base));
        on("POST senha", false, r -> {
            String email = r.q.get("email");
            JsonObject u = first("usuarios", m -> email != null && email.trim().equalsIgnoreCase(str(m, "Email"))
                    && String.valueOf(num(m, "Evento")).equals(r.q.get("evento")));
            if (u == null) throw new ApiError(404, "E-mail não encontrado.");
            arr("senhas").add(obj("Email", str(u, "Email")));
            return null;
        });
        on("POST logout", true, r -> {
            tokens.remove(bearer(r.ex));
            return null;
        });

        on("GET usuario", true, r -> pub(r.me, r.me, r.base));
        on("GET usuario #", true, r -> pub(member(r.id), r.me, r.base));
        on("PUT usuario", true, r -> updateProfile(r.me, r.body(), r.base));
        on("PUT usuario firebase", true, r -> {
            JsonElement t = r.body().get("FirebaseToken");
            r.me.add("FirebaseToken", t == null ? JsonNull.INSTANCE : t);
            return pub(r.me, r.me, r.base);
        });
        on("DELETE usuario", true, r -> {
            JsonObject out = pub(r.me, r.me, r.base);
            int id = num(r.me, "Id");
            arr("usuarios").remove(r.me);
            tokens.values().removeIf(v -> v == id);
            fotos.remove(id);
            // what the member made goes with the account: its posts and their likes, its likes,
            // friend requests, points and messages
            for (JsonObject post : where("publicacoes", p -> num(p, "UsuarioId") == id)) {
                delete("curtidas", c -> num(c, "PublicacaoId") == num(post, "Id"));
                arr("publicacoes").remove(post);
            }
            delete("curtidas", c -> num(c, "UsuarioId") == id);
            delete("amizades", a -> num(a, "De") == id || num(a, "Para") == id);
            delete("pontos", p -> num(p, "UsuarioId") == id);
            delete("mensagens", m -> num(m, "RemetenteId") == id || num(m, "DestinatarioId") == id);
            return out;
        });
        on("GET estados", true, r -> arr("estados").deepCopy());
        on("GET estados # cidades", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : where("cidades", c -> num(c, "estado") == r.id)) {
                out.add(obj("id", c.get("id"), "name", c.get("name")));
            }
            return out;
        });

        // the event's posts, or only a member's (?usuario=id) or a category's (?categoria=id)
        on("GET publicacoes", true, r -> posts(r, p -> matches(r, "usuario", p, "UsuarioId") && matches(r, "categoria", p, "CategoriaId")));
        on("GET categorias", true, r -> arr("categorias").deepCopy());
        on("POST publicacoes # curtida", true, r -> like(r, true));
        on("DELETE publicacoes # curtida", true, r -> like(r, false));

        on("POST usuario # amizade", true, r -> {
            JsonObject other = member(r.id);
            int me = num(r.me, "Id");
            if (me == r.id) throw new ApiError(400, "Você não pode adicionar a si mesmo.");
            if (!asked(me, r.id)) arr("amizades").add(obj("De", me, "Para", r.id));
            return pub(other, r.me, r.base);
        });
        on("POST denuncia", true, r -> {
            int target = num(member(num(r.body(), "UsuarioId")), "Id");
            int id = nextId("denuncias");
            arr("denuncias").add(obj("Id", id, "UsuarioId", target, "AutorId", num(r.me, "Id")));
            return obj("Id", id, "UsuarioId", target);
        });
        on("GET chat #", true, r -> {
            member(r.id);
            int me = num(r.me, "Id");
            JsonArray out = new JsonArray();
            for (JsonObject m : where("mensagens", m -> num(m, "RemetenteId") == me && num(m, "DestinatarioId") == r.id
                    || num(m, "RemetenteId") == r.id && num(m, "DestinatarioId") == me)) out.add(m.deepCopy());
            return out;
        });
        on("POST chat #", true, r -> {
            String text = str(r.body(), "Texto");
            if (text == null || text.trim().isEmpty()) throw new ApiError(400, "Mensagem vazia.");
            member(r.id);
            JsonObject m = obj("RemetenteId", num(r.me, "Id"), "DestinatarioId", r.id, "Texto", text);
            arr("mensagens").add(m);
            return m.deepCopy();
        });

        on("GET pontos", true, r -> {
            int me = num(r.me, "Id");
            List<JsonObject> mine = where("pontos", p -> num(p, "UsuarioId") == me);
            int total = 0;
            JsonArray extracts = new JsonArray();
            for (JsonObject p : mine) total += num(p, "Pontos");
            for (JsonObject p : page(mine, r)) {
                extracts.add(obj("Id", p.get("Id"), "CategoriaId", p.get("CategoriaId"), "Pontos", p.get("Pontos"),
                        "Descricao", p.get("Descricao")));
            }
            return obj("Total", total, "PointsExtracts", extracts);
        });
        on("GET pontos categorias", true, r -> arr("pontos_categorias").deepCopy());
        on("GET qrcode", true, r -> obj("data", "mob#" + str(r.me, "Hash_token")));
        on("GET evento", true, r -> {
            String h = r.ex.getRequestHeaders().getFirst("Evento"); // falls back to the viewer's event
            JsonObject e = evento(h != null && h.trim().matches("\\d{1,9}") ? Integer.parseInt(h.trim())
                    : num(r.me, "Evento"));
            return obj("Id", e.get("Id"), "Nome", e.get("Nome"), "Mapa", abs(r.base, str(e, "Mapa")));
        });
        on("GET enquetes", true, r -> arr("enquetes").deepCopy());
    }

    // ---------------------------------------------------------------- members and sessions

    private JsonObject viewer(HttpExchange ex) {
        Integer id = tokens.get(bearer(ex));
        JsonObject u = id == null ? null : first("usuarios", m -> num(m, "Id") == id);
        if (u == null) throw new ApiError(401, "Sessão expirada. Entre novamente.");
        return u;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private JsonObject authentication(JsonObject u, String base) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, num(u, "Id"));
        return obj("Token", token, "CadastroCompleto", u.get("CadastroCompleto"), "Nome", u.get("Nome"),
                "Photo", abs(base, str(u, "Avatar")));
    }

    /** "1#ana@exemplo.com" -> {"1", "ana@exemplo.com"}; no '#' gives an event that matches nothing. */
    private static String[] splitLogin(String login) {
        if (login == null) return new String[]{"", ""};
        int i = login.indexOf('#');
        return i < 0 ? new String[]{"", login.trim()}
                : new String[]{login.substring(0, i).trim(), login.substring(i + 1).trim()};
    }

    private JsonObject register(JsonObject b, String base) {
        String[] login = splitLogin(str(b, "Email"));
        String senha = str(b, "Senha");
        List<String> errors = new ArrayList<>();
        if (login[1].isEmpty()) errors.add("Informe seu e-mail.");
        if (senha == null || senha.isEmpty()) errors.add("Informe uma senha.");
        if (!errors.isEmpty()) throw new ApiError(400, "Verifique os campos.", errors.toArray(new String[0]));
        JsonObject ev = evento(login[0].matches("\\d{1,9}") ? Integer.parseInt(login[0]) : -1);
        if (!ev.get("AllowRegister").getAsBoolean()) throw new ApiError(403, "Este evento não permite cadastro.");
        int evId = num(ev, "Id");
        if (first("usuarios", m -> num(m, "Evento") == evId && login[1].equalsIgnoreCase(str(m, "Email"))) != null)
            throw new ApiError(409, "Este e-mail já está cadastrado.");
        JsonObject u = obj("Id", nextId("usuarios"), "Evento", evId, "Email", login[1], "Senha", senha);
        for (String k : EDITABLE) u.add(k, JsonNull.INSTANCE);
        u.addProperty("Nome", "");
        u.add("Avatar", JsonNull.INSTANCE);
        u.addProperty("Hash_token", UUID.randomUUID().toString());
        u.addProperty("AllowFeed", true);
        u.add("FacebookToken", JsonNull.INSTANCE);
        u.add("FirebaseToken", JsonNull.INSTANCE);
        u.addProperty("CadastroCompleto", false);
        arr("usuarios").add(u);
        return authentication(u, base);
    }

    private JsonObject updateProfile(JsonObject me, JsonObject b, String base) {
        String nome = str(b, "Nome");
        if (nome == null || nome.trim().isEmpty())
            throw new ApiError(400, "Verifique os campos.", "Informe seu nome completo.");
        for (String k : EDITABLE) {
            if (b.has(k) && b.get(k).isJsonPrimitive()) me.add(k, b.get(k));
        }
        String avatar = str(b, "Avatar");
        if (avatar != null && !avatar.isEmpty() && !avatar.startsWith("http") && !avatar.equals(str(me, "Avatar"))) {
            if (avatar.startsWith("data:")) avatar = avatar.substring(avatar.indexOf(',') + 1); // data:image/png;base64,...
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(avatar);
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Imagem inválida.");
            }
            if (bytes.length == 0) throw new ApiError(400, "Imagem inválida.");
            int id = num(me, "Id");
            fotos.put(id, bytes);
            me.addProperty("Avatar", "fotos/" + id + "?v=" + (++fotoVersion));
        }
        me.addProperty("CadastroCompleto", true);
        return pub(me, me, base);
    }

    /** A member as sent to the app, seen by the viewer. */
    private JsonObject pub(JsonObject u, JsonObject viewer, String base) {
        JsonObject o = u.deepCopy();
        for (String k : HIDDEN) o.remove(k);
        o.add("Avatar", abs(base, str(u, "Avatar")));
        int v = num(viewer, "Id");
        int id = num(u, "Id");
        o.addProperty("Solicitado", asked(v, id));
        o.addProperty("Amigos", asked(v, id) && asked(id, v));
        return o;
    }

    private boolean asked(int from, int to) {
        return first("amizades", a -> num(a, "De") == from && num(a, "Para") == to) != null;
    }

    private JsonObject member(int id) {
        JsonObject u = first("usuarios", m -> num(m, "Id") == id);
        if (u == null) throw new ApiError(404, "Usuário não encontrado.");
        return u;
    }

    private JsonObject evento(int id) {
        JsonObject e = first("eventos", m -> num(m, "Id") == id);
        if (e == null) throw new ApiError(404, "Evento não encontrado.");
        return e;
    }

    // ---------------------------------------------------------------- posts

    private JsonArray posts(Req r, Predicate<JsonObject> filter) {
        List<JsonObject> list = where("publicacoes", filter);
        list.sort((a, b) -> Integer.compare(num(b, "Id"), num(a, "Id")));
        JsonArray out = new JsonArray();
        for (JsonObject p : page(list, r)) out.add(post(p, r.me, r.base));
        return out;
    }

    /** True when the query leaves the key out, or names the post's value for the field. */
    private static boolean matches(Req r, String key, JsonObject p, String field) {
        return !r.q.containsKey(key) || String.valueOf(num(p, field)).equals(r.q.get(key));
    }

    private JsonObject post(JsonObject p, JsonObject viewer, String base) {
        int id = num(p, "Id");
        int me = num(viewer, "Id");
        JsonObject author = first("usuarios", m -> num(m, "Id") == num(p, "UsuarioId"));
        return obj("Id", id, "UsuarioId", p.get("UsuarioId"), "Texto", p.get("Texto"), "Imagem", abs(base, str(p, "Imagem")),
                "Curtidas", where("curtidas", c -> num(c, "PublicacaoId") == id).size(),
                "Curtido", first("curtidas", c -> num(c, "PublicacaoId") == id && num(c, "UsuarioId") == me) != null,
                "Usuario", author == null ? null : pub(author, viewer, base));
    }

    private JsonObject like(Req r, boolean like) {
        JsonObject p = first("publicacoes", x -> num(x, "Id") == r.id);
        if (p == null) throw new ApiError(404, "Publicação não encontrada.");
        int me = num(r.me, "Id");
        JsonObject existing = first("curtidas", c -> num(c, "PublicacaoId") == r.id && num(c, "UsuarioId") == me);
        if (like && existing == null) arr("curtidas").add(obj("PublicacaoId", r.id, "UsuarioId", me));
        if (!like && existing != null) arr("curtidas").remove(existing);
        return post(p, r.me, r.base);
    }

    // ---------------------------------------------------------------- small helpers

    private static List<JsonObject> page(List<JsonObject> list, Req r) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(r.q.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException ignored) {
            // page 1
        }
        int from = (page - 1) * PAGE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE));
    }

    /** A JsonObject from key, value pairs (values: JsonElement, String, Number, Boolean or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private JsonArray arr(String name) {
        return db.getAsJsonArray(name);
    }

    private List<JsonObject> where(String table, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(table)) {
            if (filter.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject first(String table, Predicate<JsonObject> filter) {
        List<JsonObject> found = where(table, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    private void delete(String table, Predicate<JsonObject> filter) {
        for (JsonObject o : where(table, filter)) arr(table).remove(o);
    }

    private int nextId(String table) {
        int max = 0;
        for (JsonObject o : where(table, o -> true)) max = Math.max(max, num(o, "Id"));
        return max + 1;
    }

    private static JsonElement abs(String base, String path) {
        if (path == null) return JsonNull.INSTANCE;
        return new JsonPrimitive(path.startsWith("http") ? path : base + path);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException x) {
            return 0;
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
