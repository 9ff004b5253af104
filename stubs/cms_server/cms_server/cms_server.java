// Stand-in for the paint maker's CMS server (the <server>/api.php ColourDesign talks to): answers every command the app sends
// from the catalogue in stubs/cms_data and keeps accounts, sessions, devices, favourites, static images, projects with their
// images and shopping lists in memory. One instance is both the central and every regional server (manifest urls point back
// at it). Library image "x.hs3" is built from x.png and its area mask x_mask.png (grey level n = area n, 0 = no area).
// Commands the app's code never names use the names proposed in shared/notes/cms_calls.md, which cms_calls uses as well:
// userGetInfo, userGetFavourites, userAddFavourite, userRemoveFavourite, userRemoveAllFavourites, getPopularFavourites,
// userUploadStaticImage, userGetStaticImage, userDeleteStaticImage, userDelete, userSocialConnect, userSocialDisconnect,
// projectSendToDealer, ping, getQRCodes, getPrivAsset&type=colours_mipfile, getImage&type=hs3; registration: userRegister.
package cms_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class cms_server
{
    // the app's network_error_codes
    static final int SERVER_ERROR = 3, INVALID_COMMAND = 1000, MISSING_PARAMETERS = 1002, INCORRECT_STRUCTURE = 1003,
            INVALID_COUNTRY = 2000, INVALID_LANGUAGE = 2002, INVALID_JSON_BUNDLE = 2010, FILE_NOT_FOUND = 2404,
            INCORRECT_EMAIL = 4002, INCORRECT_DETAILS = 4003, EMAIL_ALREADY_REGISTERED = 4010, PASSWORD_TOO_SHORT = 4011,
            CONF_PASSWORD_DOESNT_MATCH = 4012, INVALID_FIELD = 4013, INVALID_PASSWORD = 4014, RESET_TOKEN_INVALID = 4030,
            RESET_PASSWORD_TOO_SHORT = 4031, RESET_CONF_PASSWORD_DOESNT_MATCH = 4032, MUST_BE_LOGGED_IN = 4050,
            ACCESS_DENIED = 4052, INVALID_DEVICE_PLATFORM = 4090, INVALID_FACEBOOK_LOGIN = 4100,
            SOCIAL_ACCOUNT_ALREADY_IN_USE = 4120, INVALID_FAVOURITE_TYPE = 5501, USER_ALREADY_FAV_UNFAV = 5502;

    static final String[] FLAGS = {"allow_emails", "allow_push", "stat_stats", "stat_location", "acceptedprivacy"};
    static final String[] STAGES = {"addImage", "colourize", "addProducts", "dealerAssigned", "complete"};
    static final String[] GROUP_LISTS = {"palettes", "paletteColourize", "allColourGroups", "palettesVisInspirational", "palettesVisUser"};
    static final List<String> FAV_TYPES = Arrays.asList("colour", "palette", "product", "product_brand", "stat_image", "insp_image");
    static final List<String> SOCIAL = Arrays.asList("fb", "apple", "tw");

    static class cms_error extends RuntimeException
    {
        final int mCode;

        cms_error(int code)
        {
            mCode = code;
        }
    }

    private HttpServer mServer;
    private File mDir;
    private JSONObject mCat;
    private String[] mLangCols;
    private final LinkedHashMap<String, String[]> mStrings = new LinkedHashMap<>();
    private final LinkedHashMap<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final HashMap<String, String[]> mSessions = new HashMap<>();          // session_key -> {user id, session_token}
    private final HashMap<String, String> mResetCodes = new HashMap<>();          // email -> reset code
    public String mLastMailedCode;                                                // the reset code in the latest "mail"
    private final HashMap<String, JSONObject> mDevices = new HashMap<>();
    private final HashMap<String, JSONObject> mTempHs3 = new HashMap<>();
    private final LinkedHashMap<String, JSONObject> mProjects = new LinkedHashMap<>(); // "_user" = owner, "_jpg/_thumb/_hs3" = blobs
    private final HashMap<String, String[]> mStatics = new HashMap<>();           // id -> {user id, group, base64}
    private final JSONArray mAnalytics = new JSONArray(), mDealerMails = new JSONArray();
    private final Random mRandom = new Random();
    private int mNextId = 100;

    public static cms_server start(int port, File data_dir)
    {
        try
        {
            cms_server s = new cms_server();
            s.mDir = data_dir;
            s.mCat = new JSONObject(new String(Files.readAllBytes(new File(data_dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
            List<String> lines = Files.readAllLines(new File(data_dir, "strings.tsv").toPath(), StandardCharsets.UTF_8);
            s.mLangCols = lines.get(0).split("\t");
            for (String line : lines.subList(1, lines.size()))
            {
                String[] f = line.split("\t");
                if (f.length > 1) s.mStrings.put(f[0], f);
            }
            JSONArray accounts = s.mCat.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++)
            {
                JSONObject u = new JSONObject(accounts.getJSONObject(i).toString());
                s.mUsers.put(u.getString("id"), u);
            }
            s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.mServer.createContext("/", s::handle);
            s.mServer.start();
            return s;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void stop()
    {
        mServer.stop(0);
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException
    {
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try
        {
            String body = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
                    : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = parse(body == null ? "" : body);
            if ("getBundle".equals(req.optString("cmd")) && !"1".equals(req.optString("json_only")))
            {
                JSONObject r = run(req);
                if (r.getBoolean("status"))
                {
                    reply = tar_gz("bundle.json", r.getJSONObject("data").toString().getBytes(StandardCharsets.UTF_8));
                    type = "application/gzip";
                }
                else reply = new JSONObject().put("status", false).put("data", new JSONArray().put(r)).toString().getBytes(StandardCharsets.UTF_8);
            }
            else reply = answer(req).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply = ("{\"status\":false,\"data\":[{\"status\":false,\"data\":{\"error_id\":" + SERVER_ERROR + "}}]}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    // raw key=value pairs, no url-decoding, PHP nested keys (a[b][c], a[] appends), later keys win
    static JSONObject parse(String body) throws Exception
    {
        JSONObject root = new JSONObject();
        Pattern seg = Pattern.compile("\\[([^\\]]*)\\]");
        for (String pair : body.split("&"))
        {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            int b = key.indexOf('[');
            if (b <= 0 || !key.endsWith("]"))
            {
                root.put(key, value);
                continue;
            }
            List<String> path = new ArrayList<>();
            path.add(key.substring(0, b));
            Matcher m = seg.matcher(key.substring(b));
            while (m.find()) path.add(m.group(1));
            JSONObject o = root;
            for (int i = 0; i < path.size(); i++)
            {
                String p = path.get(i).isEmpty() ? "" + o.length() : path.get(i);
                if (i == path.size() - 1) o.put(p, value);
                else
                {
                    if (!(o.opt(p) instanceof JSONObject)) o.put(p, new JSONObject());
                    o = o.getJSONObject(p);
                }
            }
        }
        return root;
    }

    private JSONObject answer(JSONObject req) throws Exception
    {
        JSONObject out = new JSONObject();
        JSONObject cmds = req.optJSONObject("cmds");
        if (cmds != null)
        {
            JSONArray list = new JSONArray();
            JSONObject keyed = new JSONObject();
            boolean status = true, sequential = true;
            for (Iterator<String> it = cmds.keys(); it.hasNext(); )
            {
                String k = it.next();
                JSONObject c = cmds.optJSONObject(k), p = new JSONObject(req.toString()), r;
                p.remove("cmds");
                if (c == null) r = error(INCORRECT_STRUCTURE);
                else
                {
                    JSONObject params = c.optJSONObject("params");
                    if (params != null) for (Iterator<String> pi = params.keys(); pi.hasNext(); )
                    {
                        String pk = pi.next();
                        p.put(pk, params.get(pk));
                    }
                    p.put("cmd", c.optString("cmd"));
                    r = run(p);
                }
                status &= r.getBoolean("status");
                sequential &= k.equals("" + list.length());
                list.put(r);
                keyed.put(k, r);
            }
            return out.put("status", status).put("data", sequential ? list : keyed);
        }
        if (!req.has("cmd")) return out.put("status", true).put("data", new JSONArray());
        JSONObject r = run(req);
        if (req.optString("cmd").equals("getManifest") && req.optString("c").isEmpty()) return r; // central: data is the manifest
        return out.put("status", r.getBoolean("status")).put("data", new JSONArray().put(r));
    }

    static JSONObject ok(Object data) throws Exception
    {
        return new JSONObject().put("status", true).put("data", data);
    }

    static JSONObject error(int code)
    {
        try
        {
            return new JSONObject().put("status", false).put("data", new JSONObject().put("error_id", code));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static String need(JSONObject p, String key)
    {
        String v = p.optString(key);
        if (v.isEmpty()) throw new cms_error(MISSING_PARAMETERS);
        return v;
    }

    static boolean flag(String v)
    {
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    static String now()
    {
        return "" + System.currentTimeMillis() / 1000;
    }

    private JSONObject run(JSONObject p)
    {
        try
        {
            String cmd = p.optString("cmd");
            System.out.println("[cms_server] " + cmd + (p.optString("c").isEmpty() ? "" : " c=" + p.optString("c")));
            switch (cmd)
            {
                // ---- manifests, bundle, assets ----
                case "getManifest":
                    return p.optString("c").isEmpty() ? ok(central()) : ok(country(market(p), true));
                case "getBundle":
                    return ok(bundle(market(p), lang(p)));
                case "getJsonDataBundle":
                {
                    JSONObject m = market(p);
                    String file = p.optString("file");
                    Object part = file.equals("paletteGroups") ? palette_groups(lang(p)) : bundle(m, lang(p)).opt(file);
                    if (part == null) throw new cms_error(INVALID_JSON_BUNDLE);
                    return ok(part);
                }
                case "getLangStrings":
                    return ok(strings(lang(p)));
                case "getImage":
                {
                    String path = need(p, "asset_path");
                    return ok(new JSONObject().put("base64", b64(p.optString("type").equals("hs3") ? hs3(library_by_path(path)) : asset(path))));
                }
                case "getPrivAsset":
                {
                    JSONObject c = find(mCat.getJSONArray("colours"), need(p, "id"));
                    if (c == null || c.optString("origfile").isEmpty()) throw new cms_error(FILE_NOT_FOUND);
                    byte[] file = asset(c.getString("origfile"));
                    return ok(new JSONObject().put("base64", b64(p.optString("type").equals("colours_mipfile") ? mip(file) : file)));
                }
                case "getQRCodes":
                {
                    JSONObject codes = new JSONObject();
                    JSONArray cs = mCat.getJSONArray("colours");
                    for (int i = 0; i < cs.length(); i++)
                        if (!cs.getJSONObject(i).optString("barcode").isEmpty())
                            codes.put(cs.getJSONObject(i).getString("barcode"), cs.getJSONObject(i).getString("id"));
                    return ok(new JSONObject().put("colours", codes));
                }
                case "ping":
                    return ok(new JSONObject().put("time", now()));
                case "sendAna":
                {
                    JSONObject a = new JSONObject().put("time", now());
                    for (String k : new String[]{"type", "screen", "label", "app_ver", "platform", "d"}) a.put(k, p.optString(k));
                    mAnalytics.put(a);
                    return ok(new JSONObject().put("count", mAnalytics.length()));
                }
                case "registerDevice":
                {
                    String platform = p.optString("platform");
                    if (!platform.equals("Android") && !platform.equals("iOS")) throw new cms_error(INVALID_DEVICE_PLATFORM);
                    JSONObject d = mDevices.get(p.optString("d"));
                    if (d == null)
                    {
                        d = new JSONObject().put("device_id", mDevices.size() + 1);
                        mDevices.put("" + d.getInt("device_id"), d);
                    }
                    for (String k : new String[]{"platform", "model", "os_version", "app_version", "fcm_token", "allow_push"}) d.put(k, p.optString(k));
                    return ok(new JSONObject().put("device_id", d.getInt("device_id")));
                }

                // ---- accounts ----
                case "userLogin":
                {
                    if (flag(p.optString("isSocial")))
                    {
                        JSONObject u = by_social(p.optString("network"), social_id(p));
                        if (u == null) throw new cms_error(INVALID_FACEBOOK_LOGIN);
                        return login(u);
                    }
                    JSONObject u = by_email(need(p, "email"));
                    if (u == null) throw new cms_error(INCORRECT_EMAIL);
                    if (!u.getString("password").equals(need(p, "password"))) throw new cms_error(INCORRECT_DETAILS);
                    return login(u);
                }
                case "userDoesSocialAccountExists":
                    return ok(new JSONObject().put("exists", by_social(p.optString("network"), social_id(p)) != null));
                case "userRegister":
                {
                    String email = p.optString("email").trim(), password = p.optString("password"), network = p.optString("network");
                    if (!email.contains("@")) throw new cms_error(INVALID_FIELD);
                    if (by_email(email) != null) throw new cms_error(EMAIL_ALREADY_REGISTERED);
                    JSONObject u = new JSONObject();
                    if (!network.isEmpty())
                    {
                        String sid = social_id(p);
                        if (by_social(network, sid) != null) throw new cms_error(SOCIAL_ACCOUNT_ALREADY_IN_USE);
                        u.put(network, sid);
                    }
                    else if (password.length() < 6) throw new cms_error(PASSWORD_TOO_SHORT);
                    else if (p.has("password_confirm") && !password.equals(p.optString("password_confirm"))) throw new cms_error(CONF_PASSWORD_DOESNT_MATCH);
                    u.put("id", "" + mNextId++).put("email", email).put("name", p.optString("name")).put("password", password)
                            .put("country", p.optString("c")).put("is_poweruser", false).put("favourites", new JSONObject());
                    for (String f : FLAGS) u.put(f, flag(p.optString(f)));
                    mUsers.put(u.getString("id"), u);
                    return login(u);
                }
                case "userResetPassword":
                {
                    JSONObject u = by_email(need(p, "email"));
                    if (u == null) throw new cms_error(INCORRECT_EMAIL);
                    String code = String.format("%06d", mRandom.nextInt(1000000));
                    mResetCodes.put(u.getString("email").toLowerCase(), code);
                    mLastMailedCode = code;
                    System.out.println("[cms_server] password reset code for " + u.getString("email") + ": " + code); // the "mail"
                    return ok(new JSONObject().put("email", u.getString("email")));
                }
                case "userResetPasswordVerify":
                {
                    JSONObject u = by_email(need(p, "email"));
                    String code = u == null ? null : mResetCodes.get(u.getString("email").toLowerCase()), pw = p.optString("new_password");
                    if (code == null || !code.equals(p.optString("token"))) throw new cms_error(RESET_TOKEN_INVALID);
                    if (pw.length() < 6) throw new cms_error(RESET_PASSWORD_TOO_SHORT);
                    if (!pw.equals(p.optString("new_password_confirm"))) throw new cms_error(RESET_CONF_PASSWORD_DOESNT_MATCH);
                    mResetCodes.remove(u.getString("email").toLowerCase());
                    u.put("password", pw);
                    return login(u);
                }
                case "userGetInfo":
                {
                    JSONObject u;
                    try
                    {
                        u = session(p);
                    }
                    catch (cms_error e)
                    {
                        return ok(new JSONObject()).put("isUserLoggedIn", false);
                    }
                    return ok(info(u)).put("isUserLoggedIn", true);
                }
                case "userUpdate":
                {
                    JSONObject u = session(p);
                    String pw = p.optString("new_password"), email = p.optString("email", u.getString("email")).trim();
                    if (!pw.isEmpty())
                    {
                        if (!u.getString("password").equals(p.optString("password"))) throw new cms_error(INVALID_PASSWORD);
                        if (pw.length() < 6) throw new cms_error(PASSWORD_TOO_SHORT);
                        if (!pw.equals(p.optString("new_password_confirm"))) throw new cms_error(CONF_PASSWORD_DOESNT_MATCH);
                    }
                    if (!email.contains("@")) throw new cms_error(INVALID_FIELD);
                    JSONObject other = by_email(email);
                    if (other != null && other != u) throw new cms_error(EMAIL_ALREADY_REGISTERED);
                    if (!pw.isEmpty()) u.put("password", pw);
                    u.put("email", email).put("name", p.optString("name", u.getString("name")));
                    for (String f : FLAGS) if (p.has(f)) u.put(f, flag(p.getString(f)));
                    return ok(info(u));
                }
                case "userLogout":
                    session(p);
                    mSessions.remove(p.optString("l_key"));
                    return ok(new JSONObject());
                case "userDelete":
                {
                    String id = session(p).getString("id");
                    mUsers.remove(id);
                    mSessions.values().removeIf(s -> s[0].equals(id));
                    mProjects.values().removeIf(pr -> pr.optString("_user").equals(id));
                    mStatics.values().removeIf(s -> s[0].equals(id));
                    return ok(new JSONObject().put("id", id));
                }
                case "userSocialConnect":
                {
                    JSONObject u = session(p);
                    String network = p.optString("network"), sid = social_id(p);
                    JSONObject other = by_social(network, sid);
                    if (other != null && other != u) throw new cms_error(SOCIAL_ACCOUNT_ALREADY_IN_USE);
                    u.put(network, sid);
                    return login(u, p.getString("l_key"), p.getString("l_token"));
                }
                case "userSocialDisconnect":
                {
                    JSONObject u = session(p);
                    if (!SOCIAL.contains(p.optString("network"))) throw new cms_error(INVALID_FACEBOOK_LOGIN);
                    u.put(p.getString("network"), "");
                    return ok(info(u));
                }

                // ---- favourites and static images ----
                case "userGetFavourites":
                    return ok(favourites(session(p)));
                case "userAddFavourite":
                case "userRemoveFavourite":
                {
                    JSONObject u = session(p);
                    String type = p.optString("type"), id = need(p, "id"), group = p.optString("group", "i");
                    if (!FAV_TYPES.contains(type)) throw new cms_error(INVALID_FAVOURITE_TYPE);
                    JSONObject favs = favourites(u);
                    if (!favs.has(group)) favs.put(group, new JSONArray());
                    JSONArray list = favs.getJSONArray(group);
                    int at = -1;
                    for (int i = 0; i < list.length(); i++)
                        if (list.getJSONObject(i).getString("id").equals(id) && list.getJSONObject(i).getString("type").equals(type)) at = i;
                    boolean add = cmd.equals("userAddFavourite");
                    if ((at >= 0) == add) throw new cms_error(USER_ALREADY_FAV_UNFAV);
                    if (add) list.put(new JSONObject().put("id", id).put("type", type));
                    else list.remove(at);
                    return ok(new JSONObject().put("id", id).put("type", type).put("group", group));
                }
                case "userRemoveAllFavourites":
                {
                    JSONObject favs = favourites(session(p));
                    String groups = p.optString("group");
                    for (Iterator<String> it = favs.keys(); it.hasNext(); )
                    {
                        String g = it.next();
                        if (groups.isEmpty() || groups.contains(g)) favs.put(g, new JSONArray());
                    }
                    return ok(favs);
                }
                case "getPopularFavourites":
                {
                    JSONObject sorted = new JSONObject();
                    for (String g : new String[]{"i", "e"})
                    {
                        JSONObject by_type = new JSONObject();
                        for (String type : new String[]{"colour", "palette", "product", "product_brand"})
                        {
                            HashMap<String, Integer> count = new HashMap<>();
                            for (JSONObject u : mUsers.values())
                            {
                                if (!p.optString("c").isEmpty() && !p.optString("c").equals(u.optString("country"))) continue;
                                JSONArray list = favourites(u).getJSONArray(g);
                                for (int i = 0; i < list.length(); i++)
                                    if (list.getJSONObject(i).getString("type").equals(type)) count.merge(list.getJSONObject(i).getString("id"), 1, Integer::sum);
                            }
                            List<String> ids = new ArrayList<>(count.keySet());
                            ids.sort((a, b) -> count.get(a).equals(count.get(b)) ? a.compareTo(b) : count.get(b) - count.get(a));
                            by_type.put(type, new JSONArray(ids));
                        }
                        sorted.put(g, by_type);
                    }
                    return ok(new JSONObject().put("sorted", sorted));
                }
                case "userUploadStaticImage":
                {
                    JSONObject u = session(p);
                    String id = "" + mNextId++, group = p.optString("group", "i");
                    mStatics.put(id, new String[]{u.getString("id"), group, upload(p, "image")});
                    JSONObject favs = favourites(u);
                    if (!favs.has(group)) favs.put(group, new JSONArray());
                    favs.getJSONArray(group).put(new JSONObject().put("id", id).put("type", "stat_image"));
                    return ok(new JSONObject().put("id", id).put("group", group));
                }
                case "userGetStaticImage":
                case "userDeleteStaticImage":
                {
                    JSONObject u = session(p);
                    String id = need(p, "id");
                    String[] s = mStatics.get(id);
                    if (s == null || !s[0].equals(u.getString("id"))) throw new cms_error(FILE_NOT_FOUND);
                    if (cmd.equals("userGetStaticImage")) return ok(new JSONObject().put("base64", s[2]));
                    mStatics.remove(id);
                    return ok(new JSONObject().put("id", id));
                }

                // ---- projects ----
                case "projectConvertInspirationalToTempHS3":
                {
                    session(p);
                    JSONObject lib = find(mCat.getJSONArray("libraryImages"), need(p, "inspirationalImageId"));
                    if (lib == null) throw new cms_error(FILE_NOT_FOUND);
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(asset(stem(lib) + ".png")));
                    String name = "temp_" + mNextId++ + ".hs3";
                    mTempHs3.put(name, new JSONObject().put("hs3", b64(hs3(lib))).put("width", img.getWidth()).put("height", img.getHeight()));
                    return ok(new JSONObject().put("filename", name));
                }
                case "projectCreate":
                {
                    JSONObject u = session(p), pr = new JSONObject();
                    String id = "" + mNextId++;
                    pr.put("id", id).put("_user", u.getString("id")).put("title", p.optString("projectTitle")).put("created", now())
                            .put("images", new JSONArray()).put("shoppingList", new JSONArray());
                    project_fields(pr, p);
                    if (p.has("imageTitle") || p.has("tempHS3") || p.has("image")) new_image(pr, p);
                    mProjects.put(id, pr);
                    return ok(new JSONObject().put("id", id).put("title", pr.getString("title")));
                }
                case "projectUpdate":
                case "projectRename":
                {
                    JSONObject pr = project(p);
                    if (cmd.equals("projectRename")) pr.put("title", need(p, "title")).put("modified", now());
                    else project_fields(pr, p);
                    return ok(new JSONObject().put("id", pr.getString("id")).put("title", pr.getString("title")));
                }
                case "projectDelete":
                {
                    JSONObject pr = project(p);
                    mProjects.remove(pr.getString("id"));
                    return ok(new JSONObject().put("id", pr.getString("id")));
                }
                case "projectCopy":
                {
                    JSONObject pr = new JSONObject(project(p).toString());
                    String id = "" + mNextId++;
                    pr.put("id", id).put("title", p.optString("title", pr.getString("title"))).put("created", now()).put("modified", now());
                    JSONArray sl = pr.getJSONArray("shoppingList");
                    for (int i = 0; i < sl.length(); i++) sl.getJSONObject(i).put("id", "" + mNextId++).put("projectid", id);
                    mProjects.put(id, pr);
                    return ok(flag(p.optString("returnFullData")) ? out_project(pr, false, true, 0, "ie") : new JSONObject().put("id", id).put("title", pr.getString("title")));
                }
                case "projectImageCreate":
                {
                    JSONObject pr = project(p), im = new_image(pr, p);
                    pr.put("modified", now());
                    return ok(new JSONObject().put("id", im.getString("id")).put("projectID", pr.getString("id")));
                }
                case "projectImageUpdate":
                case "projectImageRename":
                case "projectImageUpdateEstimatedArea":
                {
                    JSONObject pr = project(p), im = image(pr, need(p, "imageID"));
                    if (cmd.equals("projectImageUpdate")) fill_image(im, p);
                    else if (cmd.equals("projectImageRename")) im.put("title", need(p, "title"));
                    else
                    {
                        JSONObject a = null;
                        JSONArray areas = im.getJSONObject("imageData").getJSONArray("areas");
                        for (int i = 0; i < areas.length(); i++) if (areas.getJSONObject(i).optString("a_id").equals(p.optString("areaID"))) a = areas.getJSONObject(i);
                        if (a == null) throw new cms_error(FILE_NOT_FOUND);
                        for (String k : new String[]{"estimatedArea", "estimatedWidth", "estimatedHeight"}) a.put(k, p.optString(k, "0"));
                    }
                    im.put("modified", now());
                    pr.put("modified", now());
                    return ok(new JSONObject().put("id", im.getString("id")).put("projectID", pr.getString("id")).put("title", im.getString("title")));
                }
                case "projectImageDelete":
                {
                    JSONObject pr = project(p), im = image(pr, need(p, "imageID"));
                    remove(pr.getJSONArray("images"), o -> o == im);
                    remove(pr.getJSONArray("shoppingList"), o -> o.getString("imageid").equals(im.getString("id")));
                    pr.put("modified", now());
                    return ok(new JSONObject().put("id", im.getString("id")));
                }
                case "projectImageCopy":
                {
                    JSONObject pr = project(p), im = new JSONObject(image(pr, need(p, "imageID")).toString());
                    JSONObject dest = p.optString("destProjectID").isEmpty() ? pr : project(new JSONObject(p.toString()).put("projectID", p.getString("destProjectID")));
                    im.put("id", next_image_id(dest)).put("title", p.optString("title", im.getString("title"))).put("created", now()).put("modified", now());
                    dest.getJSONArray("images").put(im);
                    dest.put("modified", now());
                    return ok(flag(p.optString("returnFullData")) ? out_image(im, false, false) : new JSONObject().put("id", im.getString("id")).put("projectID", dest.getString("id")));
                }
                case "projectGetAllDetails":
                {
                    String owner = session(p).getString("id");
                    long since = p.optString("modSince").matches("\\d+") ? Long.parseLong(p.getString("modSince")) : 0;
                    JSONArray list = new JSONArray();
                    for (JSONObject pr : mProjects.values())
                        if (pr.getString("_user").equals(owner))
                            list.put(out_project(pr, flag(p.optString("stub")), flag(p.optString("shoppingList")), since, p.optString("projectGroup", "ie")));
                    return new JSONObject().put("status", true).put("modSince", now()).put("projects", list);
                }
                case "projectGetDetails":
                    return out_project(project(p), flag(p.optString("stub")), flag(p.optString("shoppingList")), 0, "ie").put("status", true);
                case "projectImageGetDetails":
                    return out_image(image(project(p), need(p, "imageID")), flag(p.optString("stub")), flag(p.optString("thumb"))).put("status", true);
                case "projectImageGetThumb":
                {
                    String thumb = image(project(p), need(p, "imageID")).optString("_thumb");
                    if (thumb.isEmpty()) throw new cms_error(FILE_NOT_FOUND);
                    return ok(new JSONObject().put("base64", thumb));
                }
                case "projectCreateShoppingListItem":
                case "projectDeleteShoppingListItem":
                {
                    JSONObject pr = project(p);
                    JSONObject item = new JSONObject().put("productid", need(p, "productID")).put("projectid", pr.getString("id"))
                            .put("imageid", p.optString("imageID")).put("areaid", p.optString("areaID")).put("isPrimary", flag(p.optString("isPrimary")) ? 1 : 0);
                    JSONArray list = pr.getJSONArray("shoppingList");
                    JSONObject same = null;
                    for (int i = 0; i < list.length(); i++)
                    {
                        JSONObject o = list.getJSONObject(i);
                        if (o.getString("productid").equals(item.getString("productid")) && o.getString("imageid").equals(item.getString("imageid"))
                                && o.getString("areaid").equals(item.getString("areaid")) && o.getInt("isPrimary") == item.getInt("isPrimary")) same = o;
                    }
                    pr.put("modified", now());
                    if (cmd.equals("projectDeleteShoppingListItem"))
                    {
                        if (same == null) throw new cms_error(FILE_NOT_FOUND);
                        JSONObject gone = same;
                        remove(list, o -> o == gone);
                        return ok(gone);
                    }
                    if (same != null) return ok(same);
                    list.put(item.put("id", "" + mNextId++).put("created", now()).put("modified", now()));
                    return ok(item);
                }
                case "projectSendToDealer":
                {
                    JSONObject pr = project(p);
                    JSONObject mail = new JSONObject().put("projectID", pr.getString("id")).put("imageID", p.optString("imageID"))
                            .put("dealerid", pr.getString("dealerid")).put("time", now());
                    for (String k : new String[]{"name", "email", "phone", "message"}) mail.put(k, p.optString(k));
                    mDealerMails.put(mail);
                    return ok(new JSONObject().put("id", "" + mDealerMails.length()).put("dealer", pr.get("dealerInfo")));
                }
                default:
                    throw new cms_error(INVALID_COMMAND);
            }
        }
        catch (cms_error e)
        {
            return error(e.mCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return error(SERVER_ERROR);
        }
    }

    // ---- catalogue ----

    private String base()
    {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    private JSONObject market(JSONObject p) throws Exception
    {
        JSONArray ms = mCat.getJSONArray("markets");
        if (p.optString("c").isEmpty()) return ms.getJSONObject(0);
        JSONObject m = find(ms, p.getString("c"));
        if (m == null) throw new cms_error(INVALID_COUNTRY);
        return m;
    }

    private String lang(JSONObject p) throws Exception
    {
        JSONArray langs = market(p).getJSONArray("langs");
        if (p.optString("lang_id").isEmpty()) return langs.getJSONObject(0).getString("langid");
        for (int i = 0; i < langs.length(); i++) if (langs.getJSONObject(i).getString("langid").equals(p.getString("lang_id"))) return p.getString("lang_id");
        throw new cms_error(INVALID_LANGUAGE);
    }

    // find by "id" (or "countryid")
    static JSONObject find(JSONArray list, String id) throws Exception
    {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString("id", list.getJSONObject(i).optString("countryid")).equals(id)) return list.getJSONObject(i);
        return null;
    }

    static JSONObject by_id(JSONArray list) throws Exception
    {
        JSONObject o = new JSONObject();
        for (int i = 0; i < list.length(); i++) o.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        return o;
    }

    static boolean contains(JSONArray a, String v) throws Exception
    {
        for (int i = 0; a != null && i < a.length(); i++) if (a.getString(i).equals(v)) return true;
        return false;
    }

    // localised values are objects keyed by language id ("en" always present)
    static Object tr(Object v, String lang) throws Exception
    {
        if (v instanceof JSONObject)
        {
            JSONObject o = (JSONObject) v, r = new JSONObject();
            if (o.has("en")) return o.has(lang) ? o.get(lang) : o.get("en");
            for (Iterator<String> it = o.keys(); it.hasNext(); )
            {
                String k = it.next();
                r.put(k, tr(o.get(k), lang));
            }
            return r;
        }
        if (v instanceof JSONArray)
        {
            JSONArray a = (JSONArray) v, r = new JSONArray();
            for (int i = 0; i < a.length(); i++) r.put(tr(a.get(i), lang));
            return r;
        }
        return v;
    }

    private JSONObject central() throws Exception
    {
        JSONArray ms = mCat.getJSONArray("markets"), countries = new JSONArray();
        for (int i = 0; i < ms.length(); i++) countries.put(country(ms.getJSONObject(i), false));
        return new JSONObject().put("countries", countries).put("global_strings_sets", mCat.getJSONArray("global_strings_sets"))
                .put("splash_img", "").put("splash_img_path", "");
    }

    private JSONObject country(JSONObject m, boolean child) throws Exception
    {
        JSONArray ms = mCat.getJSONArray("markets");
        int idx = 0;
        while (ms.getJSONObject(idx) != m) idx++;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String when = f.format(new Date(m.getLong("modified_unix") * 1000));
        JSONObject c = new JSONObject().put("name", m.getString("name")).put("countryid", m.getString("countryid")).put("sort_id", idx + 1)
                .put("child_id", idx + 1).put("defaultlang", 1).put("server_name", "cms_server").put("url", base())
                .put("ipaddress", mServer.getAddress().getAddress().getHostAddress()).put("ipmask", "255.255.255.255")
                .put("fromemail_enduser", m.getString("fromemail")).put("modified", when).put("synced", when)
                .put("rev_synced", m.getString("rev")).put("modified_unix", m.getLong("modified_unix")).put("synced_unix", m.getLong("modified_unix"))
                .put("flags", new JSONObject().put("enabled", true).put("public", true));
        JSONObject brand = new JSONObject().put("promote_ios_app_on_shared_images", false).put("promote_android_app_on_shared_images", false)
                .put("promote_web_version_on_shared_images", false);
        c.put("brandflags", brand);
        if (!child) return c;
        brand.put("product_wizard_enabled", true);
        c.put("help_line_number", m.getString("help_line_number")).put("userColoring_int_magic_enabled", 1).put("userColoring_ext_magic_enabled", 1)
                .put("has_product_wizard_image", true).put("product_wizard_image_path", mCat.getString("productWizardImage"))
                .put("lang_string_tag_open", "{{").put("lang_string_tag_close", "}}");
        JSONArray langs = new JSONArray(), ls = m.getJSONArray("langs");
        for (int i = 0; i < ls.length(); i++)
        {
            JSONObject l = ls.getJSONObject(i);
            String loc = l.getString("locale");
            langs.put(new JSONObject().put("langid", l.getString("langid")).put("name", l.getString("name"))
                    .put("string_choose_a_language", l.getString("choose")).put("string_choose_a_language_continue", l.getString("continue"))
                    .put("flags", new JSONObject().put("visible", true).put("embed_font", false)).put("is_rtl", false)
                    .put("locale", new JSONObject().put("ios", loc).put("android", loc).put("facebook", loc).put("twitter", loc.substring(0, 2))));
        }
        return c.put("langs", langs);
    }

    private JSONObject strings(String lang)
    {
        int col = Math.max(1, Arrays.asList(mLangCols).indexOf(lang));
        JSONObject s = new JSONObject();
        try
        {
            for (Map.Entry<String, String[]> e : mStrings.entrySet()) s.put(e.getKey(), e.getValue()[Math.min(col, e.getValue().length - 1)]);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return s;
    }

    // ids of every palette a palette group reaches (its lists and their sub-palettes)
    static LinkedHashSet<String> reach(JSONObject group, JSONObject palettes) throws Exception
    {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        List<String> todo = new ArrayList<>();
        for (String l : GROUP_LISTS) for (int i = 0; group.has(l) && i < group.getJSONArray(l).length(); i++) todo.add(group.getJSONArray(l).getString(i));
        while (!todo.isEmpty())
        {
            String id = todo.remove(0);
            JSONObject p = palettes.optJSONObject(id);
            if (p == null || !ids.add(id)) continue;
            for (int i = 0; p.has("palettes") && i < p.getJSONArray("palettes").length(); i++) todo.add(p.getJSONArray("palettes").getString(i));
        }
        return ids;
    }

    private JSONObject palette_groups(String lang) throws Exception
    {
        JSONObject c = (JSONObject) tr(mCat, lang), palettes = by_id(c.getJSONArray("palettes")), groups = by_id(c.getJSONArray("paletteGroups"));
        for (Iterator<String> it = groups.keys(); it.hasNext(); )
        {
            JSONObject g = groups.getJSONObject(it.next());
            LinkedHashSet<String> colours = new LinkedHashSet<>();
            for (String pid : reach(g, palettes))
            {
                JSONArray cs = palettes.getJSONObject(pid).optJSONArray("colours");
                for (int i = 0; cs != null && !palettes.getJSONObject(pid).getString("type").equals("all") && i < cs.length(); i++) colours.add(cs.getString(i));
            }
            g.put("assignedColours", new JSONArray(colours));
        }
        return groups;
    }

    private JSONObject bundle(JSONObject m, String lang) throws Exception
    {
        JSONObject c = (JSONObject) tr(mCat, lang), b = new JSONObject();
        for (String k : new String[]{"productWizardQuestionGroups", "productWizardQuestions", "productWizardAttributes"}) b.put(k, c.get(k));
        JSONObject palettes = by_id(c.getJSONArray("palettes")), products = by_id(c.getJSONArray("products")), brands = by_id(c.getJSONArray("productBrands"));
        JSONObject product_groups = by_id(c.getJSONArray("productGroups")), groups = palette_groups(lang), colours = by_id(c.getJSONArray("colours"));
        for (Iterator<String> it = palettes.keys(); it.hasNext(); )
        {
            String pid = it.next();
            JSONArray related = new JSONArray();
            for (Iterator<String> pi = products.keys(); pi.hasNext(); )
            {
                String id = pi.next();
                if (contains(products.getJSONObject(id).getJSONArray("relatedPalettes"), pid)) related.put(id);
            }
            palettes.getJSONObject(pid).put("relatedProducts", related);
        }
        for (Iterator<String> it = colours.keys(); it.hasNext(); )
        {
            String id = it.next();
            JSONObject col = colours.getJSONObject(id), related = new JSONObject(), compatible = new JSONObject();
            for (String g : new String[]{"i", "e"})
            {
                LinkedHashSet<String> matching = new LinkedHashSet<>(), reached = reach(groups.getJSONObject(g), palettes);
                JSONArray rel = new JSONArray(), comp = new JSONArray();
                for (String pid : reached)
                {
                    JSONObject p = palettes.getJSONObject(pid);
                    if (!contains(p.optJSONArray("colours"), id) || p.getString("type").equals("all") || p.getString("type").equals("user")) continue;
                    rel.put(pid);
                    for (int i = 0; i < p.getJSONArray("colours").length(); i++) matching.add(p.getJSONArray("colours").getString(i));
                }
                matching.remove(id);
                JSONArray brand_ids = product_groups.getJSONObject(g).getJSONArray("productBrands");
                for (int bi = 0; bi < brand_ids.length(); bi++)
                {
                    JSONArray prods = brands.getJSONObject(brand_ids.getString(bi)).getJSONArray("products");
                    for (int i = 0; i < prods.length(); i++)
                    {
                        JSONArray pals = products.getJSONObject(prods.getString(i)).getJSONArray("relatedPalettes");
                        boolean fits = false;
                        for (int k = 0; k < pals.length(); k++)
                            fits |= reached.contains(pals.getString(k)) && contains(palettes.getJSONObject(pals.getString(k)).optJSONArray("colours"), id);
                        if (fits && !contains(comp, prods.getString(i))) comp.put(prods.getString(i));
                    }
                }
                related.put(g, rel);
                if (comp.length() > 0) compatible.put(g, comp);
                col.put("matching_colours_" + g, new JSONArray(matching));
            }
            col.put("relatedPalettes", related).put("compatibleProducts", compatible);
        }
        return b.put("colours", colours).put("strings", strings(lang)).put("dealers", m.getJSONArray("dealers")).put("palettes", palettes)
                .put("products", products).put("productBrands", brands).put("productGroups", product_groups)
                .put("libraryImages", by_id(c.getJSONArray("libraryImages"))).put("libraryImageGroups", by_id(c.getJSONArray("libraryImageGroups")));
    }

    // ---- binary assets ----

    private byte[] asset(String path) throws IOException
    {
        File f = new File(mDir, "img/" + path.replace('\\', '/'));
        if (!f.isFile()) throw new cms_error(FILE_NOT_FOUND);
        return Files.readAllBytes(f.toPath());
    }

    static String b64(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    // an uploaded image as single base64 (b64_2x=1: base64 of base64, with line breaks)
    static String upload(JSONObject p, String key)
    {
        String v = need(p, key);
        if (flag(p.optString("b64_2x"))) v = new String(Base64.getMimeDecoder().decode(v), StandardCharsets.ISO_8859_1);
        return v.replaceAll("\\s", "");
    }

    private JSONObject library_by_path(String path) throws Exception
    {
        JSONArray libs = mCat.getJSONArray("libraryImages");
        for (int i = 0; i < libs.length(); i++) if (libs.getJSONObject(i).getString("paintableImagePath").equals(path)) return libs.getJSONObject(i);
        throw new cms_error(FILE_NOT_FOUND);
    }

    static String stem(JSONObject lib) throws Exception
    {
        String path = lib.getString("paintableImagePath").replace('\\', '/');
        return path.substring(0, path.lastIndexOf('.'));
    }

    // HS3: little-endian chunks orig (png), mask (area index per pixel, rows padded to 4), imgp (area count), layp (area records)
    private byte[] hs3(JSONObject lib) throws Exception
    {
        byte[] png = asset(stem(lib) + ".png");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png)), mask = ImageIO.read(new ByteArrayInputStream(asset(stem(lib) + "_mask.png")));
        int w = img.getWidth(), h = img.getHeight(), stride = (w + 3) & ~3;
        JSONArray areas = lib.getJSONArray("areas");
        int n = areas.length();
        byte[] m = new byte[stride * h];
        long[] lum = new long[n + 1], sx = new long[n + 1], sy = new long[n + 1], count = new long[n + 1];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int a = mask.getRaster().getSample(x, y, 0), rgb = img.getRGB(x, y);
                m[y * stride + x] = (byte) a;
                if (a < 1 || a > n) continue;
                lum[a] += (299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000;
                sx[a] += x;
                sy[a] += y;
                count[a]++;
            }
        ByteBuffer imgp = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(n).putInt(0);
        ByteBuffer layp = ByteBuffer.allocate(3156 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++)
        {
            JSONObject a = areas.getJSONObject(i);
            long c = Math.max(1, count[i + 1]);
            byte[] name = a.getString("name").getBytes(StandardCharsets.UTF_16LE);
            layp.position(3156 * i);
            layp.put(name, 0, Math.min(name.length, 510));
            layp.position(3156 * i + 512);
            layp.putInt(Integer.parseInt(a.getString("parent_idx"))).putInt(2).putInt(0).putInt((int) (lum[i + 1] / c));
            layp.position(3156 * i + 3136); // corners and texture offset stay 0 (app derives them from the bounds)
            layp.putFloat(1f).putFloat(1f).putFloat(0f);
            layp.putInt(count[i + 1] == 0 ? -1 : (int) (sx[i + 1] / c)).putInt(count[i + 1] == 0 ? -1 : (int) (sy[i + 1] / c));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "orig", png, false);
        chunk(out, "mask", m, true);
        chunk(out, "imgp", imgp.array(), false);
        chunk(out, "layp", layp.array(), true);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String tag, byte[] data, boolean zip) throws IOException
    {
        byte[] body = data;
        if (zip)
        {
            Deflater d = new Deflater();
            d.setInput(data);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            body = z.toByteArray();
        }
        ByteBuffer head = ByteBuffer.allocate(zip ? 13 : 9).order(ByteOrder.LITTLE_ENDIAN);
        head.put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(body.length + (zip ? 5 : 1)).put((byte) (zip ? 1 : 0));
        if (zip) head.putInt(data.length);
        out.write(head.array());
        out.write(body);
    }

    // texture mip-maps, big-endian: count, largest level size, then per level w, h, size, png
    static byte[] mip(byte[] png) throws IOException
    {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        List<byte[]> levels = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        for (int w = img.getWidth(), h = img.getHeight(); ; w = Math.max(1, w / 2), h = Math.max(1, h / 2))
        {
            BufferedImage l = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = l.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(l, "png", o);
            levels.add(o.toByteArray());
            sizes.add(new int[]{w, h});
            if (w == 1 && h == 1) break;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(levels.size());
        out.writeInt(levels.stream().mapToInt(l -> l.length).max().getAsInt());
        for (int i = 0; i < levels.size(); i++)
        {
            out.writeInt(sizes.get(i)[0]);
            out.writeInt(sizes.get(i)[1]);
            out.writeInt(levels.get(i).length);
            out.write(levels.get(i));
        }
        return bytes.toByteArray();
    }

    // ustar archive of one regular file, gzip'd
    static byte[] tar_gz(String name, byte[] data) throws IOException
    {
        byte[] h = new byte[512];
        String[][] fields = {{"0", name}, {"100", "0000644"}, {"108", "0000000"}, {"116", "0000000"}, {"124", String.format("%011o", data.length)},
                {"136", String.format("%011o", System.currentTimeMillis() / 1000)}, {"148", "        "}, {"156", "0"}, {"257", "ustar"}, {"263", "00"}};
        for (String[] f : fields) System.arraycopy(f[1].getBytes(StandardCharsets.US_ASCII), 0, h, Integer.parseInt(f[0]), f[1].length());
        int sum = 0;
        for (byte b : h) sum += b & 255;
        System.arraycopy(String.format("%06o", sum).getBytes(StandardCharsets.US_ASCII), 0, h, 148, 6);
        h[154] = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out))
        {
            z.write(h);
            z.write(data);
            z.write(new byte[(512 - data.length % 512) % 512 + 1024]);
        }
        return out.toByteArray();
    }

    // ---- accounts ----

    private JSONObject session(JSONObject p)
    {
        String[] s = mSessions.get(p.optString("l_key"));
        if (s == null || !s[1].equals(p.optString("l_token")) || !(p.optString("u").isEmpty() || p.optString("u").equals(s[0])))
            throw new cms_error(MUST_BE_LOGGED_IN);
        return mUsers.get(s[0]);
    }

    private JSONObject by_email(String email)
    {
        for (JSONObject u : mUsers.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private JSONObject by_social(String network, String id)
    {
        for (JSONObject u : mUsers.values()) if (u.optString(network).equals(id)) return u;
        return null;
    }

    // the social account id: apple's is the JWT subject (token_secret), the others' the token
    static String social_id(JSONObject p)
    {
        String network = p.optString("network"), id = p.optString(network.equals("apple") ? "token_secret" : "token");
        if (!SOCIAL.contains(network) || id.isEmpty()) throw new cms_error(INVALID_FACEBOOK_LOGIN);
        return id;
    }

    static JSONObject info(JSONObject u) throws Exception
    {
        JSONObject d = new JSONObject().put("id", u.getString("id")).put("name", u.optString("name")).put("email", u.getString("email"));
        for (String f : FLAGS) d.put(f, u.optBoolean(f));
        return d.put("is_poweruser", u.optBoolean("is_poweruser")).put("has_facebook", !u.optString("fb").isEmpty())
                .put("has_twitter", !u.optString("tw").isEmpty()).put("has_apple", !u.optString("apple").isEmpty());
    }

    // login object with a new session, or with the given {key, token}
    private JSONObject login(JSONObject u, String... session) throws Exception
    {
        String key = session.length > 0 ? session[0] : UUID.randomUUID().toString().replace("-", ""), token = session.length > 0 ? session[1] : UUID.randomUUID().toString();
        mSessions.put(key, new String[]{u.getString("id"), token});
        int open = 0;
        for (JSONObject pr : mProjects.values())
            if (pr.getString("_user").equals(u.getString("id")) && pr.getJSONObject("status").getJSONObject("complete").getInt("full") != 1) open++;
        return ok(info(u).put("session_key", key).put("session_token", token).put("projects_count", open));
    }

    static JSONObject favourites(JSONObject u) throws Exception
    {
        if (!u.has("favourites")) u.put("favourites", new JSONObject());
        JSONObject f = u.getJSONObject("favourites");
        for (String g : new String[]{"i", "e"}) if (!f.has(g)) f.put(g, new JSONArray());
        return f;
    }

    // ---- projects ----

    private JSONObject project(JSONObject p)
    {
        JSONObject u = session(p), pr = mProjects.get(p.optString("projectID"));
        if (pr == null || !pr.optString("_user").equals(u.optString("id"))) throw new cms_error(ACCESS_DENIED);
        return pr;
    }

    static JSONObject image(JSONObject pr, String id) throws Exception
    {
        JSONArray images = pr.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) if (images.getJSONObject(i).getString("id").equals(id)) return images.getJSONObject(i);
        throw new cms_error(FILE_NOT_FOUND);
    }

    static String next_image_id(JSONObject pr) throws Exception
    {
        int next = 0;
        JSONArray images = pr.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) next = Math.max(next, Integer.parseInt(images.getJSONObject(i).getString("id")) + 1);
        return "" + next;
    }

    interface json_test
    {
        boolean test(JSONObject o) throws Exception;
    }

    static void remove(JSONArray a, json_test t) throws Exception
    {
        for (int i = a.length() - 1; i >= 0; i--) if (t.test(a.getJSONObject(i))) a.remove(i);
    }

    private void project_fields(JSONObject pr, JSONObject p) throws Exception
    {
        if (p.has("projectTitle")) pr.put("title", p.getString("projectTitle"));
        if (p.has("dealerID") || !pr.has("dealerid")) pr.put("dealerid", p.optString("dealerID").isEmpty() ? "0" : p.getString("dealerID"));
        if (p.has("dealerInfo") || !pr.has("dealerInfo"))
            pr.put("dealerInfo", p.optString("dealerInfo").startsWith("{") ? new JSONObject(p.getString("dealerInfo")) : new JSONObject());
        if (!pr.getString("dealerid").equals("0") && !pr.getJSONObject("dealerInfo").has("title"))
        {
            JSONArray ms = mCat.getJSONArray("markets");
            for (int i = 0; i < ms.length(); i++)
            {
                JSONObject d = find(ms.getJSONObject(i).getJSONArray("dealers"), pr.getString("dealerid"));
                if (d != null) pr.put("dealerInfo", new JSONObject(d.toString()));
            }
        }
        JSONObject status = pr.optJSONObject("status") == null ? new JSONObject() : pr.getJSONObject("status"), in = p.optJSONObject("status");
        for (String stage : STAGES)
        {
            JSONObject s = status.optJSONObject(stage) == null ? new JSONObject().put("min", 0).put("full", 0) : status.getJSONObject(stage);
            JSONObject given = in == null ? null : in.optJSONObject(stage);
            if (given != null) s.put("min", given.optInt("min")).put("full", given.optInt("full"));
            status.put(stage, s);
        }
        pr.put("status", status).put("modified", now());
    }

    private JSONObject new_image(JSONObject pr, JSONObject p) throws Exception
    {
        JSONObject im = new JSONObject().put("id", next_image_id(pr)).put("title", "").put("projectImageGroup", "i").put("created", now())
                .put("wasInspirational", flag(p.optString("wasInspirational")) ? "1" : "0")
                .put("imageData", new JSONObject().put("areaUniqueIdx", "0").put("width", 0).put("height", 0).put("areas", new JSONArray()));
        if (im.getString("wasInspirational").equals("1"))
        {
            JSONObject temp = mTempHs3.get(p.optString("tempHS3"));
            if (temp == null) throw new cms_error(FILE_NOT_FOUND);
            im.put("_hs3", temp.getString("hs3"));
            im.getJSONObject("imageData").put("width", temp.getInt("width")).put("height", temp.getInt("height"));
        }
        fill_image(im, p);
        pr.getJSONArray("images").put(im);
        return im;
    }

    private void fill_image(JSONObject im, JSONObject p) throws Exception
    {
        JSONObject d = im.getJSONObject("imageData"), in = p.optJSONObject("imageData") == null ? new JSONObject() : p.getJSONObject("imageData");
        if (p.has("imageTitle")) im.put("title", p.getString("imageTitle"));
        if (p.has("projectImageGroup")) im.put("projectImageGroup", p.getString("projectImageGroup"));
        if (in.has("areaUniqueIdx")) d.put("areaUniqueIdx", in.getString("areaUniqueIdx"));
        if (p.has("thumb")) im.put("_thumb", upload(p, "thumb"));
        if (p.has("image"))
        {
            im.put("_jpg", upload(p, "image"));
            try
            {
                BufferedImage b = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(im.getString("_jpg"))));
                if (b != null) d.put("width", b.getWidth()).put("height", b.getHeight());
            }
            catch (Exception e)
            {
                // not decodable here: the mask gives the size
            }
        }
        JSONObject mask = in.optJSONObject("mask");
        if (mask != null || p.has("m0"))
        {
            int w = mask != null && mask.has("width") ? mask.optInt("width") : d.getInt("width"), h = mask != null && mask.has("height") ? mask.optInt("height") : d.getInt("height");
            d.put("width", w).put("height", h).put("mask", new JSONObject().put("width", w).put("height", h)
                    .put("0", ints(p.has("m0") ? new JSONArray(p.getString("m0")) : mask.opt("0")))
                    .put("1", ints(p.has("m1") ? new JSONArray(p.getString("m1")) : mask.opt("1"))));
        }
        if (in.has("areas")) d.put("areas", numbered(in.get("areas"), true));
        im.put("modified", now());
    }

    static JSONArray ints(Object v) throws Exception
    {
        JSONArray a = numbered(v, false), r = new JSONArray();
        for (int i = 0; i < a.length(); i++) r.put(a.getInt(i));
        return r;
    }

    // PHP-style {"0":..,"1":..} (or an array) as an array; areas get their corners turned into arrays too, "createEmpty" drops
    static JSONArray numbered(Object v, boolean areas) throws Exception
    {
        JSONArray in = v instanceof JSONArray ? (JSONArray) v : new JSONArray(), r = new JSONArray();
        if (v instanceof JSONObject)
        {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) keys.add(it.next());
            keys.sort((a, b) -> a.matches("\\d+") && b.matches("\\d+") ? Integer.parseInt(a) - Integer.parseInt(b) : a.compareTo(b));
            for (String k : keys) in.put(((JSONObject) v).get(k));
        }
        for (int i = 0; i < in.length(); i++)
        {
            Object item = in.get(i);
            if (areas && !(item instanceof JSONObject)) continue;
            if (areas && ((JSONObject) item).has("corners")) ((JSONObject) item).put("corners", numbered(((JSONObject) item).get("corners"), false));
            r.put(item);
        }
        return r;
    }

    private JSONObject out_project(JSONObject pr, boolean stub, boolean shopping, long since, String groups) throws Exception
    {
        JSONObject o = new JSONObject();
        JSONArray images = new JSONArray(), all = pr.getJSONArray("images");
        boolean changed = since <= 0 || Long.parseLong(pr.getString("modified")) > since;
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject im = all.getJSONObject(i);
            if (!groups.contains(im.getString("projectImageGroup"))) continue;
            images.put(changed ? out_image(im, stub, false) : new JSONObject().put("id", im.getString("id")));
        }
        if (!changed) return o.put("id", pr.getString("id")).put("images", images); // unchanged since modSince: no "created"
        for (Iterator<String> it = pr.keys(); it.hasNext(); )
        {
            String k = it.next();
            if (!k.startsWith("_") && !k.equals("images") && !k.equals("shoppingList")) o.put(k, pr.get(k));
        }
        if (shopping) o.put("shoppingList", pr.getJSONArray("shoppingList"));
        return o.put("images", images);
    }

    static JSONObject out_image(JSONObject im, boolean stub, boolean thumb) throws Exception
    {
        JSONObject o = new JSONObject(im.toString());
        for (String k : new String[]{"_jpg", "_hs3", "_thumb"}) o.remove(k);
        if (stub) o.getJSONObject("imageData").remove("mask");
        else o.put(im.getString("wasInspirational").equals("1") ? "hs3" : "jpg", im.optString(im.getString("wasInspirational").equals("1") ? "_hs3" : "_jpg"));
        if (thumb) o.put("thumb", im.optString("_thumb"));
        return o;
    }
}
