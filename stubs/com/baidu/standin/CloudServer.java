/*
 * Stand-in for the cloud drive's servers (pan.baidu.com, d.pcs.baidu.com with its download links and
 * thumbnails), its sign-in server (openapi.baidu.com OAuth, no real accounts: any name signs in) and the
 * app's upgrade server, all on one port of 127.0.0.1, over a local folder that is the drive's root and an
 * optional folder of upgrades (<version_code>_<version_name>.apk, with an optional .txt of the same name as desc).
 * The app reaches it through the system property selmezo.server = base() (base.util.HttpUtils.server).
 * In process: CloudServer.start(root, upgradeDir, 0) ... stop(); alone: CloudServer <root> [<upgradeDir> [<port>]].
 * Plain sockets rather than com.sun.net.httpserver: the app sends some query values raw (fsids=[...]), which
 * that server answers with 400.
 */
package com.baidu.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a small HTTP/1.1 server on the loopback address that answers sign-in, drive listing,
 * metadata, delete and rename, block upload, download, thumbnail and upgrade requests over a local
 * folder. accept() hands each connection to the pool, serve() reads one Exchange and handle()
 * routes it by path plus the "method" query value; apart from the sign-in and upgrade paths, a
 * request must carry an access_token that token() signed and user() checks. Clients name files by
 * a path relative to root or by an fs_id hashed from that path; entry() records every id it
 * reports in byId so later byId() lookups can skip a walk. An upload takes three calls that share
 * the uploads set and the temp folder: precreate hands out an id, superfile2 stores each block,
 * create checks and joins them.
 */
public class CloudServer {
    /**
     * Token lifetime in seconds: 30 days, 2,592,000.
     */
    static final long EXPIRES_IN = 30L * 24 * 3600;
    public final File root, upgradeDir;
    public final int port;
    final ServerSocket socket;
    /**
     * A cached pool runs the accept loop and one task per connection; daemon threads let an
     * embedding process exit without stop().
     */
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-standin");
        t.setDaemon(true);
        return t;
    });
    final File tmp;
    /**
     * Content digests keyed by path, length and modification time, filled by md5(File).
     */
    final Map<String, String> md5s = new ConcurrentHashMap<>();
    /**
     * fs_id to file, filled by entry(); byId(String) walks root when an id is missing here or its
     * file is gone.
     */
    final Map<Long, File> byId = new ConcurrentHashMap<>();
    /**
     * Upload ids handed out by precreate and not yet consumed by create; superfile2 and create
     * refuse any other id.
     */
    final Set<String> uploads = ConcurrentHashMap.newKeySet();

    CloudServer(File root, File upgradeDir, int port) throws IOException {
        // Canonical form, so file()'s startsWith check and pathOf()'s relativize compare like with
        // like; this path is also the HMAC key in sign().
        this.root = root.getCanonicalFile();
        this.upgradeDir = upgradeDir;
        // Backlog 50, bound to the loopback address, so only this machine can connect.
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // With port 0 the system picks a free port; the real one is read back so base() names it.
        this.port = socket.getLocalPort();
        // superfile2 stores blocks here until create joins them; stop() deletes the folder.
        tmp = Files.createTempDirectory("cloud-standin").toFile();
    }

    /** Serves root (and upgradeDir, may be null) on port, 0 for a free one. */
    public static CloudServer start(File root, File upgradeDir, int port) throws IOException {
        CloudServer server = new CloudServer(root, upgradeDir, port);
        // The accept loop runs on the pool so start returns at once.
        server.pool.execute(server::accept);
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Arguments: root, optional upgrade folder, optional port (0, a free one, when absent).
        CloudServer server = start(new File(args[0]), args.length > 1 ? new File(args[1]) : null,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        // Prints the system property line to pass to the app.
        System.out.println("-Dselmezo.server=" + server.base());
        // Keeps main alive, since every pool thread is a daemon.
        Thread.sleep(Long.MAX_VALUE);
    }

    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() throws IOException {
        // Closing the socket makes the blocked accept() throw, and isClosed() then ends its loop.
        socket.close();
        // Interrupts the connection tasks still running.
        pool.shutdownNow();
        delete(tmp);
    }

    void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                // Each connection is served on its own pool thread.
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    void serve(Socket client) {
        // The resources close after one answer: one request per connection, as the "Connection:
        // close" header says.
        try (client; InputStream in = new BufferedInputStream(client.getInputStream());
             OutputStream out = new BufferedOutputStream(client.getOutputStream())) {
            Exchange x = Exchange.read(in, out);
            // null when the client closed before sending a request line, or the line has no space.
            if (x == null) return;
            try {
                handle(x);
            } catch (Exception e) {
                // Once a header has gone out, a second reply would land inside the first, so the
                // error is only dropped.
                if (x.sent) return;
                e.printStackTrace();
                // Otherwise a 500 with errno 2 and the exception's text.
                x.json(500, map("errno", 2, "errmsg", e.toString()));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    void handle(Exchange x) throws Exception {
        // A missing method gives "", so route keys such as "/file?" match requests that carry
        // none.
        String method = x.q.getOrDefault("method", "");
        if (x.path.equals("/oauth/2.0/authorize")) {
            authorize(x);
            return;
        }
        // Where an "oob" sign-in is redirected; the page only confirms.
        if (x.path.equals("/oauth/2.0/login_success")) {
            x.reply(200, "text/html; charset=utf-8", "<html><body>OK</body></html>".getBytes(UTF_8));
            return;
        }
        if (x.path.startsWith("/upgrade/selmezo/")) {
            // 17 is the length of "/upgrade/selmezo/"; the rest is the asked file name.
            upgrade(x, x.path.substring(17));
            return;
        }
        // Every route below needs a valid, unexpired token; user() gives its name or null.
        String user = user(x.q.get("access_token"));
        if (user == null) {
            // list and listall get errno -7 inside a 200 answer, the rest a 401; both bodies carry
            // both error forms.
            x.json(method.equals("list") || method.equals("listall") ? 200 : 401, map("errno", -7,
                    "errmsg", "access token invalid", "error_code", 110, "error_msg", "Access token invalid or no longer valid"));
            return;
        }
        // Routes on path, "?" and method; e.g. GET /file?fid=12 has no method, so its key is
        // "/file?".
        switch (x.path + "?" + method) {
            case "/rest/2.0/xpan/file?list": list(x, false); break;
            case "/rest/2.0/xpan/multimedia?listall": list(x, true); break;
            case "/rest/2.0/xpan/multimedia?filemetas": filemetas(x); break;
            case "/rest/2.0/xpan/file?filemanager": filemanager(x); break;
            case "/rest/2.0/xpan/file?precreate": precreate(x); break;
            case "/rest/2.0/pcs/superfile2?upload": superfile2(x); break;
            case "/rest/2.0/xpan/file?create": create(x); break;
            case "/rest/2.0/xpan/nas?uinfo":
                // uk is the same 48-bit hash that fs_id uses, taken over the user name.
                x.json(200, map("errno", 0, "baidu_name", user, "netdisk_name", user, "avatar_url", "", "vip_type", 0, "uk", id(user)));
                break;
            // Download by drive path; file() gives null for a path outside root, which becomes a
            // 404.
            case "/rest/2.0/pcs/file?download": download(x, file(x.q.get("path"))); break;
            // The dlink that filemetas reports points here, by fs_id.
            case "/file?": download(x, byId(x.q.get("fid"))); break;
            case "/thumbnail?": thumbnail(x); break;
            default: x.json(404, map("errno", 3, "errmsg", "unknown api", "error_code", 3, "error_msg", "Unsupported openapi method"));
        }
    }

    // ---- sign-in: a page that asks for a name, then a redirect whose fragment holds the token or the error

    void authorize(Exchange x) throws IOException {
        // Fields come from the POST body; the first GET has no body, so grant is null and the name
        // page is shown.
        Map<String, String> form = params(new String(x.body, UTF_8));
        String grant = form.get("grant"), redirect = x.q.getOrDefault("redirect_uri", "oob");
        if (grant == null) {
            // The form posts back to this URL with the original query, HTML-escaped, so the POST
            // sees client_id, redirect_uri and the rest again.
            String page = "<html><head><meta name=viewport content='width=device-width'></head><body>"
                    + "<form method=post action='/oauth/2.0/authorize?" + html(x.rawQuery) + "'>"
                    + "<p>Stand-in cloud drive: sign in with any name</p><input name=user placeholder=name> "
                    + "<button name=grant value=allow>Allow</button> <button name=grant value=deny>Deny</button></form></body></html>";
            x.reply(200, "text/html; charset=utf-8", page.getBytes(UTF_8));
            return;
        }
        // A blank name signs in as "user".
        String fragment, user = form.getOrDefault("user", "").trim();
        // Checked in this order: response_type, then client_id, then the button; the first failure
        // becomes the error fragment.
        if (!"token".equals(x.q.get("response_type"))) {
            fragment = "error=unsupported_response_type&error_description=" + encode("only response_type=token is served");
        } else if (x.q.getOrDefault("client_id", "").isEmpty()) {
            fragment = "error=invalid_client&error_description=" + encode("client_id missing");
        } else if (!"allow".equals(grant)) {
            fragment = "error=access_denied&error_description=" + encode("the user denied access");
        } else {
            // Expiry is now in seconds plus EXPIRES_IN; e.g. now = 1,000,000 gives 3,592,000.
            fragment = "access_token=" + token(user.isEmpty() ? "user" : user, System.currentTimeMillis() / 1000 + EXPIRES_IN)
                    + "&expires_in=" + EXPIRES_IN + "&scope=" + encode(x.q.getOrDefault("scope", ""));
        }
        // "oob", and a missing redirect_uri, go to this server's success page.
        if (redirect.equals("oob")) redirect = base() + "/oauth/2.0/login_success";
        // A 302 with an empty body; the token or error travels in the fragment after '#', where an
        // implicit-grant client reads it.
        x.reply(302, "text/plain", new byte[0], "Location: " + redirect + "#" + fragment);
    }

    /** A token names its user and expiry and is signed with a key of this drive, so it outlives a restart. */
    String token(String user, long expires) {
        // Form: base64url name without padding, ".", expiry, ".", hex HMAC of the first two parts;
        // e.g. user "ab" gives "YWI.<expiry>.<64 hex digits>". base64url has no '.', so the first
        // dot always ends the name.
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(UTF_8)) + "." + expires;
        return body + "." + sign(body);
    }

    String user(String token) {
        // The first dot ends the name and the last dot starts the signature; last <= first means
        // fewer than two dots, or a null token (both -1).
        int first = token == null ? -1 : token.indexOf('.'), last = first < 0 ? -1 : token.lastIndexOf('.');
        // The signature is compared first, so the expiry is parsed only for a token that token()
        // wrote; a past expiry also gives null.
        if (last <= first || !sign(token.substring(0, last)).equals(token.substring(last + 1))
                || Long.parseLong(token.substring(first + 1, last)) < System.currentTimeMillis() / 1000) return null;
        return new String(Base64.getUrlDecoder().decode(token.substring(0, first)), UTF_8);
    }

    String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the canonical root path's bytes, so tokens stay valid across restarts
            // over the same folder and fail against another root.
            mac.init(new SecretKeySpec(root.getPath().getBytes(UTF_8), "HmacSHA256"));
            // A 32-byte MAC, written as 64 hex digits.
            return hex(mac.doFinal(s.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the drive

    void list(Exchange x, boolean all) throws IOException {
        // listall reads "path", list reads "dir"; both default to "/", the root.
        File dir = file(x.q.getOrDefault(all ? "path" : "dir", "/"));
        if (dir == null || !dir.isDirectory()) {
            // Both failures are answered with 200 and an errno: -7 for a path outside root, -9 for
            // one that is not a directory.
            x.json(200, map("errno", dir == null ? -7 : -9, "errmsg", dir == null ? "no access" : "file does not exist"));
            return;
        }
        List<File> files = new ArrayList<>();
        if (all && "1".equals(x.q.get("recursion"))) {
            try (Stream<Path> walk = Files.walk(dir.toPath())) {
                // skip(1) drops dir itself, the first element of the walk; the rest covers every
                // level below it.
                walk.skip(1).forEach(p -> files.add(p.toFile()));
            }
        } else {
            files.addAll(Arrays.asList(dir.listFiles()));
        }
        // folder=1 keeps only folders, for list alone.
        if (!all && "1".equals(x.q.get("folder"))) files.removeIf(f -> !f.isDirectory());
        String order = x.q.getOrDefault("order", "name");
        Comparator<File> by = order.equals("time") ? Comparator.comparingLong(File::lastModified)
                : order.equals("size") ? Comparator.comparingLong(File::length) : Comparator.comparing(File::getName);
        if ("1".equals(x.q.get("desc"))) by = by.reversed();
        // Folders first (false sorts before true), then the chosen order, so desc reverses only
        // within each group.
        files.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(by));
        // Paging: e.g. 25 entries with start 20 and limit 10 give entries 20 to 24; a start past
        // the end gives an empty list.
        int start = Integer.parseInt(x.q.getOrDefault("start", "0")), limit = Integer.parseInt(x.q.getOrDefault("limit", "1000"));
        List<Object> list = new ArrayList<>();
        for (File f : files.subList(Math.min(start, files.size()), Math.min(start + limit, files.size()))) {
            Map<String, Object> entry = entry(f);
            // showempty=1 adds dir_empty, 1 for a folder with no entries.
            if (f.isDirectory() && "1".equals(x.q.get("showempty"))) entry.put("dir_empty", f.list().length == 0 ? 1 : 0);
            list.add(entry);
        }
        Map<String, Object> result = map("errno", 0, "list", list);
        if (all) {
            // cursor is the next start and has_more tells whether entries remain; e.g. 25 entries,
            // start 0, limit 10 give cursor 10 and has_more 1.
            result.put("cursor", start + list.size());
            result.put("has_more", start + list.size() < files.size() ? 1 : 0);
        }
        x.json(200, result);
    }

    void filemetas(Exchange x) throws IOException {
        List<Object> list = new ArrayList<>();
        // Each run of digits counts as one id, so "[1,2]", "1,2" and raw or encoded brackets all
        // read the same.
        Matcher ids = Pattern.compile("\\d+").matcher(x.q.getOrDefault("fsids", ""));
        while (ids.find()) {
            File f = byId(ids.group());
            // Unknown ids are skipped; the 404 comes only when none is found.
            if (f == null) continue;
            Map<String, Object> entry = entry(f);
            entry.put("filename", f.getName());
            // Folders get no dlink; files get one through the /file route.
            if (f.isFile()) entry.put("dlink", base() + "/file?fid=" + entry.get("fs_id"));
            list.add(entry);
        }
        if (list.isEmpty()) x.json(404, map("errno", -9, "errmsg", "file does not exist"));
        else x.json(200, map("errno", 0, "list", list));
    }

    void filemanager(Exchange x) throws IOException {
        // filelist is a JSON list in the form body; strings() pulls out every quoted string in it.
        List<String> names = strings(params(new String(x.body, UTF_8)).getOrDefault("filelist", ""));
        if ("delete".equals(x.q.get("opera"))) {
            // Paths are deleted in order and the loop stops at the first bad one; those removed
            // before it stay removed.
            for (String path : names) {
                File f = file(path);
                // The root itself cannot be deleted.
                if (f == null || f.equals(root)) { x.json(403, map("errno", -7, "errmsg", "no access: " + path)); return; }
                if (!f.exists()) { x.json(404, map("errno", -9, "errmsg", "file does not exist: " + path)); return; }
                delete(f);
            }
        } else if ("rename".equals(x.q.get("opera")) && names.contains("path") && names.contains("newname")) {
            File f = file(names.get(names.indexOf("path") + 1));
            String name = names.get(names.indexOf("newname") + 1);
            // A name with no "/" and not ".." keeps the file in its own folder.
            if (f == null || f.equals(root) || name.isEmpty() || name.contains("/") || name.equals("..")) {
                x.json(403, map("errno", -7, "errmsg", "invalid file name"));
                return;
            }
            if (!f.exists()) { x.json(404, map("errno", -9, "errmsg", "file does not exist")); return; }
            File target = new File(f.getParentFile(), name);
            // The same name is a no-op; otherwise free() turns "b.jpg" into "b(1).jpg" when
            // "b.jpg" exists, and a failed rename gives 500.
            if (!target.equals(f) && !f.renameTo(free(target))) { x.json(500, map("errno", 2, "errmsg", "rename failed")); return; }
        } else {
            x.json(400, map("errno", 2, "errmsg", "params error"));
            return;
        }
        x.json(200, map("errno", 0, "info", new ArrayList<>()));
    }

    void precreate(Exchange x) throws IOException {
        Map<String, String> form = params(new String(x.body, UTF_8));
        // find() walks the whole drive and hashes each file not already in md5s.
        File target = file(form.get("path")), same = find(form.getOrDefault("content-md5", ""));
        if (target == null || target.equals(root)) {
            x.json(400, map("errno", -7, "errmsg", "invalid path"));
            return;
        }
        if (same != null) {
            // the content is already on the drive: the file is made from it at once
            if (!(target.isFile() && md5(target).equals(md5(same)))) {
                target = free(target);
                target.getParentFile().mkdirs();
                Files.copy(same.toPath(), target.toPath());
            }
            // return_type 2 means the file is done and no blocks are needed; 1 below asks for
            // them.
            x.json(200, map("errno", 0, "return_type", 2, "info", entry(target)));
            return;
        }
        // A random id, valid for superfile2 and create until create consumes it.
        String id = UUID.randomUUID().toString();
        uploads.add(id);
        // block_list is echoed as given.
        x.json(200, map("errno", 0, "return_type", 1, "uploadid", id, "path", form.get("path"),
                "block_list", new ArrayList<>(strings(form.getOrDefault("block_list", "")))));
    }

    void superfile2(Exchange x) throws IOException {
        String id = x.q.getOrDefault("uploadid", "");
        // The block is the multipart part named "file".
        byte[] data = x.part("file");
        if (!uploads.contains(id) || data == null) {
            x.json(400, map("error_code", 31299, "error_msg", "unknown uploadid or no file part"));
            return;
        }
        // Stored as <uploadid>.<partseq> in tmp; sending the same partseq again replaces the
        // block.
        Files.write(new File(tmp, id + "." + Integer.parseInt(x.q.getOrDefault("partseq", "0"))).toPath(), data);
        // The block's MD5 is returned, the value create later expects in block_list.
        x.json(200, map("md5", hex(md5().digest(data)), "uploadid", id, "partseq", x.q.getOrDefault("partseq", "0")));
    }

    void create(Exchange x) throws IOException {
        Map<String, String> form = params(new String(x.body, UTF_8));
        String id = form.getOrDefault("uploadid", "");
        List<String> blocks = strings(form.getOrDefault("block_list", ""));
        File target = file(form.get("path"));
        if (target == null || target.equals(root) || !uploads.contains(id)) {
            x.json(400, map("errno", 2, "errmsg", "params error"));
            return;
        }
        long size = 0;
        // Block i must exist as <uploadid>.i with the MD5 listed at i; one miss sets size to -1,
        // after which nothing is added.
        for (int i = 0; i < blocks.size(); i++) {
            File part = new File(tmp, id + "." + i);
            if (!part.isFile() || !hex(md5().digest(Files.readAllBytes(part.toPath()))).equals(blocks.get(i))) size = -1;
            if (size >= 0) size += part.length();
        }
        // The sum must equal the declared size; e.g. blocks of 4,194,304 and 1,048,576 bytes need
        // size=5242880.
        if (size != Long.parseLong(form.getOrDefault("size", "0"))) {
            x.json(400, map("errno", 31363, "errmsg", "block miss in superfile2 or size mismatch"));
            return;
        }
        // An existing file is never overwritten: free() picks the next free name.
        target = free(target);
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            for (int i = 0; i < blocks.size(); i++) {
                // Blocks are joined in list order and each is removed once copied.
                Files.copy(new File(tmp, id + "." + i).toPath(), out);
                new File(tmp, id + "." + i).delete();
            }
        }
        // The id is dropped, so create cannot run twice for one upload.
        uploads.remove(id);
        // The answer is the new file's entry plus errno 0.
        Map<String, Object> result = entry(target);
        result.put("errno", 0);
        x.json(200, result);
    }

    void download(Exchange x, File f) throws IOException {
        // Folders and missing files both answer 404 with error_code 31066.
        if (f == null || !f.isFile()) x.json(404, map("errno", -9, "error_code", 31066, "error_msg", "file does not exist"));
        else x.file(f, type(f.getName()));
    }

    /** A picture scaled to the asked size (the picture's own bytes when it can't be read here), or a small PNG for a video. */
    void thumbnail(Exchange x) throws IOException {
        File f = byId(x.q.get("fid"));
        // 0 for an unknown or missing file; only videos (1) and pictures (3) get a thumbnail.
        int category = f == null || !f.isFile() ? 0 : category(f.getName());
        if (category != 1 && category != 3) {
            x.json(404, map("errno", -9, "error_code", 31066, "error_msg", "file does not exist"));
            return;
        }
        BufferedImage picture = category == 3 ? ImageIO.read(f) : null, thumb;
        // A picture ImageIO cannot decode is sent whole, with its own type.
        if (category == 3 && picture == null) {
            x.file(f, type(f.getName()));
            return;
        }
        // size such as "c360_u270" asks for at most 360 by 270; without it 140 by 90.
        Matcher size = Pattern.compile("c(\\d+)_u(\\d+)").matcher(x.q.getOrDefault("size", ""));
        boolean sized = size.find();
        int w = sized ? Integer.parseInt(size.group(1)) : 140, h = sized ? Integer.parseInt(size.group(2)) : 90;
        if (picture != null) {
            // Fits inside w by h and never enlarges (scale capped at 1); e.g. 1000 by 500 into 140
            // by 90: min(0.14, 0.18) = 0.14, so 140 by 70.
            double scale = Math.min(1, Math.min((double) w / picture.getWidth(), (double) h / picture.getHeight()));
            // At least one pixel each way, however thin the picture.
            thumb = new BufferedImage(Math.max(1, (int) (picture.getWidth() * scale)), Math.max(1, (int) (picture.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(picture, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            g.dispose();
        } else {
            // Videos get a fixed 160 by 90 frame whatever size asks, with a white triangle on a
            // colour taken from the file.
            thumb = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            // The first six hex digits of the content MD5 give a 24-bit colour, so one content
            // always gets one colour.
            g.setColor(new Color(Integer.parseInt(md5(f).substring(0, 6), 16)));
            g.fillRect(0, 0, 160, 90);
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[]{66, 66, 98}, new int[]{29, 61, 45}, 3);
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        x.reply(200, "image/png", png.toByteArray());
    }

    // ---- upgrades

    void upgrade(Exchange x, String name) throws IOException {
        // Only names such as "120_1.2.0.apk" count; no folder or no match gives 404.
        File[] apks = upgradeDir == null ? null : upgradeDir.listFiles((d, n) -> n.matches("\\d+_.+\\.apk"));
        if (apks == null || apks.length == 0) {
            x.json(404, map("errno", -9, "errmsg", "no upgrade"));
            return;
        }
        // Highest leading version code first.
        Arrays.sort(apks, Comparator.comparingLong((File f) -> Long.parseLong(f.getName().split("_")[0])).reversed());
        // Any name other than the JSON one is an APK download by exact file name.
        if (!name.equals("selmezo_upgrade.json")) {
            for (File apk : apks) {
                if (apk.getName().equals(name)) {
                    x.file(apk, "application/vnd.android.package-archive");
                    return;
                }
            }
            x.json(404, map("errno", -9, "errmsg", "file does not exist"));
            return;
        }
        List<Object> history = new ArrayList<>();
        for (File apk : apks) {
            // "120_1.2.0.apk" gives "120_1.2.0": version_code 120, version_name "1.2.0", desc from
            // "120_1.2.0.txt" or "".
            String base = apk.getName().substring(0, apk.getName().length() - 4);
            File desc = new File(upgradeDir, base + ".txt");
            history.add(map("version_code", Integer.parseInt(base.substring(0, base.indexOf('_'))),
                    "version_name", base.substring(base.indexOf('_') + 1),
                    "desc", desc.isFile() ? new String(Files.readAllBytes(desc.toPath()), UTF_8).trim() : ""));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> newest = (Map<String, Object>) history.remove(0);
        // Only the newest carries apk_md5 and apk_url, and the URL leads back to this route.
        newest.put("apk_md5", md5(apks[0]));
        newest.put("apk_url", base() + "/upgrade/selmezo/" + encode(apks[0].getName()));
        newest.put("history", history);
        x.json(200, newest);
    }

    // ---- helpers

    /** The file at a drive path, null when the path leaves the drive. */
    File file(String path) {
        if (path == null) return null;
        // File(root, path) joins even a leading "/", and normalize() folds ".."; e.g. "/a/../b"
        // gives root/b, while "/../x" leaves root and gives null.
        Path p = new File(root, path).toPath().normalize();
        return p.startsWith(root.toPath()) ? p.toFile() : null;
    }

    String pathOf(File f) {
        // The inverse of file(): root itself gives "/", and separators become "/".
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    File byId(String fsid) throws IOException {
        // A null or non-numeric id becomes -1; id() never yields a negative, so -1 matches
        // nothing.
        long id = fsid == null || !fsid.matches("\\d+") ? -1 : Long.parseLong(fsid);
        File f = byId.get(id);
        // A cached file is used only while it exists; a renamed file has a new path and so a new
        // id.
        if (f != null && f.exists()) return f;
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            // Fallback: hash the path of every entry under root, root included, until one matches.
            for (Path p : (Iterable<Path>) walk::iterator) if (id(pathOf(p.toFile())) == id) return p.toFile();
        }
        return null;
    }

    /** A drive file holding content of this md5, or null. */
    File find(String md5) throws IOException {
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            // The first regular file in walk order whose MD5 matches; folders are skipped.
            for (Path p : (Iterable<Path>) walk::iterator) if (Files.isRegularFile(p) && md5(p.toFile()).equals(md5)) return p.toFile();
        }
        return null;
    }

    Map<String, Object> entry(File f) throws IOException {
        String path = pathOf(f);
        long id = id(path);
        // Every id reported to a client is recorded for byId().
        byId.put(id, f);
        boolean dir = f.isDirectory();
        // Folders get category 6, the same as unrecognised file types.
        int category = dir ? 6 : category(f.getName());
        // Creation time in seconds from the file system; local and server times are reported
        // equal.
        long ctime = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().to(TimeUnit.SECONDS);
        long mtime = f.lastModified() / 1000;
        Map<String, Object> entry = map("category", category, "isdir", dir ? 1 : 0, "server_ctime", ctime, "server_mtime", mtime,
                "local_ctime", ctime, "local_mtime", mtime, "size", dir ? 0 : f.length(), "server_filename", f.getName(),
                "path", path, "fs_id", id);
        // Only files carry an md5.
        if (!dir) entry.put("md5", md5(f));
        if (category == 1 || category == 3) {
            String url = base() + "/thumbnail?fid=" + id + "&size=";
            // Three sizes in the c<width>_u<height> form that thumbnail() parses.
            entry.put("thumbs", map("url1", url + "c140_u90", "url2", url + "c360_u270", "url3", url + "c850_u580"));
        }
        return entry;
    }

    static int category(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // 1 video, 2 audio, 3 picture, 4 document, 6 anything else, by the lowercased ending.
        return n.matches(".*\\.(mp4|mkv|avi|mov|3gp|wmv|flv|rmvb|m4v|ts|webm)") ? 1
                : n.matches(".*\\.(mp3|wav|aac|flac|m4a|ogg|wma|amr)") ? 2
                : n.matches(".*\\.(jpe?g|png|gif|bmp|webp|heic)") ? 3
                : n.matches(".*\\.(docx?|xlsx?|pptx?|pdf|txt)") ? 4 : 6;
    }

    static String type(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        // Unknown types are sent as application/octet-stream.
        return type == null ? "application/octet-stream" : type;
    }

    String md5(File f) throws IOException {
        // Editing a file changes its length or time and so its key, forcing a fresh hash.
        String key = f.getPath() + ':' + f.length() + ':' + f.lastModified(), md5 = md5s.get(key);
        if (md5 == null) {
            MessageDigest digest = md5();
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                // Hashed in 64 KiB reads until the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            }
            md5s.put(key, md5 = hex(digest.digest()));
        }
        return md5;
    }

    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** fs_id: stable per drive path. */
    static long id(String path) {
        // The low 48 bits of the MD5 of the drive path, so one path always gives one non-negative
        // id.
        return new BigInteger(1, md5().digest(path.getBytes(UTF_8))).longValue() & 0xFFFFFFFFFFFFL;
    }

    static String hex(byte[] b) {
        // Zero-padded to two digits per byte, so leading zero bytes survive; 16 bytes give 32
        // digits.
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    /** The next free name: a(1).jpg, a(2).jpg, ... */
    static File free(File f) {
        String name = f.getName();
        // A dot at index 0, as in ".hidden", counts as no extension: "a.jpg" gives "a(1).jpg",
        // ".hidden" gives ".hidden(1)".
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        // Counts up until a name is free, keeping the extension after the number.
        for (int i = 1; f.exists(); i++) f = new File(f.getParentFile(), name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
        return f;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles() gives null for a plain file, ending the recursion; children go first so each
        // folder is empty when it is deleted.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** The quoted strings of a JSON list, e.g. ["/a","/b"], with their escapes (\" \\ \/) undone. */
    static List<String> strings(String json) {
        List<String> result = new ArrayList<>();
        // Keys count as well as values, which the rename branch of filemanager relies on.
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) result.add(m.group(1).replaceAll("\\\\(.)", "$1"));
        return result;
    }

    /** Query or form pairs, URL-decoded as a server does ('+' is a space); a value with a stray '%' stays raw. */
    static Map<String, String> params(String s) {
        Map<String, String> result = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                // A pair without '=' maps to ""; a repeated key keeps its last value; pluses in
                // values become spaces before decoding.
                result.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1).replace('+', ' ')));
            }
        }
        return result;
    }

    static String decode(String s) {
        try {
            // '+' becomes %2B first so URLDecoder keeps it as a plus; only params() turns pluses
            // into spaces, so request paths keep them.
            return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray '%' makes URLDecoder throw, and the text is kept raw; e.g. "100%" stays
            // "100%".
            return s;
        }
    }

    static String encode(String s) {
        // URLEncoder writes spaces as '+', swapped for %20 for use in URLs and fragments.
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    static String html(String s) {
        // Enough to place the text inside a quoted HTML attribute; '>' is left as it is.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Alternating key and value; LinkedHashMap keeps the argument order as the JSON field
        // order.
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (List<?>) o) j.add(json(v));
            return j.toString();
        }
        // Numbers and booleans are written bare; anything else, null included, becomes a string
        // ("null").
        if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    /** One HTTP/1.1 request read from a socket, and its answer (one per connection). */
    static class Exchange {
        String method, path, rawQuery;
        Map<String, String> q, headers = new HashMap<>();
        byte[] body;
        OutputStream out;
        boolean sent;

        static Exchange read(InputStream in, OutputStream out) throws IOException {
            String line = line(in);
            // null on end of stream before a line, or for a line with no space.
            if (line == null || line.indexOf(' ') < 0) return null;
            Exchange x = new Exchange();
            x.out = out;
            int first = line.indexOf(' '), last = line.lastIndexOf(' ');
            x.method = line.substring(0, first);
            // the target runs to the last space: raw spaces and UTF-8 in query values stay in it
            String target = last > first ? line.substring(first + 1, last) : line.substring(first + 1);
            int q = target.indexOf('?');
            // Only the path is percent-decoded; the raw query is kept for the sign-in form and
            // parsed by params().
            x.path = decode(q < 0 ? target : target.substring(0, q));
            x.rawQuery = q < 0 ? "" : target.substring(q + 1);
            x.q = params(x.rawQuery);
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                // Header names are lowercased; a repeated header keeps its last value.
                if (colon > 0) x.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            // Exactly Content-Length bytes, none without the header; fewer when the stream ends
            // early.
            x.body = in.readNBytes(Integer.parseInt(x.headers.getOrDefault("content-length", "0")));
            return x;
        }

        static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Byte by byte up to LF, dropping CR; the bytes are decoded together so multi-byte
            // UTF-8 survives.
            for (int c; (c = in.read()) != '\n'; ) {
                // End of stream: null only when nothing was read, else the partial line.
                if (c < 0) return b.size() == 0 ? null : b.toString(UTF_8);
                if (c != '\r') b.write(c);
            }
            return b.toString(UTF_8);
        }

        /** The bytes of the multipart part with this name. */
        byte[] part(String name) {
            String type = headers.getOrDefault("content-type", "");
            int at = type.indexOf("boundary=");
            if (at < 0) return null;
            // The boundary runs to the next ';', without quotes, and the delimiter adds "--"
            // before it.
            byte[] sep = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim()).getBytes(UTF_8);
            // Walks from delimiter to delimiter; each part's headers end at the first blank line
            // after its delimiter.
            for (int start = indexOf(body, sep, 0), next; start >= 0; start = next) {
                next = indexOf(body, sep, start + sep.length);
                int data = indexOf(body, "\r\n\r\n".getBytes(UTF_8), start);
                // No following delimiter or no header end means no such part.
                if (next < 0 || data < 0) return null;
                if (data < next && new String(body, start, data - start, UTF_8).contains("name=\"" + name + "\"")) {
                    // Data runs from after the blank line to two bytes before the next delimiter,
                    // dropping the CRLF that precedes it.
                    return Arrays.copyOfRange(body, data + 4, next - 2);
                }
            }
            return null;
        }

        static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        void head(int code, String type, long length, String... extra) throws IOException {
            // The reason phrase: 206, 302, "OK" for other codes below 300, "Error" for the rest.
            StringBuilder h = new StringBuilder("HTTP/1.1 " + code + (code == 206 ? " Partial Content" : code == 302 ? " Found" : code < 300 ? " OK" : " Error"));
            // Content-Length must equal the bytes written afterwards, since the connection closes
            // after one answer.
            h.append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(length).append("\r\nConnection: close");
            for (String e : extra) h.append("\r\n").append(e);
            out.write(h.append("\r\n\r\n").toString().getBytes(UTF_8));
            // Lets serve() know an error reply can no longer be sent.
            sent = true;
        }

        void reply(int code, String type, byte[] data, String... extra) throws IOException {
            head(code, type, data.length, extra);
            out.write(data);
        }

        void json(int code, Object o) throws IOException {
            reply(code, "application/json; charset=utf-8", CloudServer.json(o).getBytes(UTF_8));
        }

        /** The file, or the part a "Range: bytes=a-[b]" asks for (206). */
        void file(File f, String type) throws IOException {
            // For an empty file to is -1, so without a range the length is 0.
            long length = f.length(), from = 0, to = length - 1;
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(headers.getOrDefault("range", ""));
            // matches() needs the whole header in this single-range form; anything else sends the
            // whole file with 200.
            boolean partial = range.matches();
            if (partial) {
                from = Long.parseLong(range.group(1));
                // The end is capped at the last byte; e.g. length 1000 and "bytes=900-2000" give
                // 900-999, 100 bytes.
                if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
                // A start past the end, including "bytes=0-" on an empty file, gives 416.
                if (from > to) {
                    reply(416, "text/plain", new byte[0], "Content-Range: bytes */" + length);
                    return;
                }
            }
            head(partial ? 206 : 200, type, to - from + 1, partial ? "Content-Range: bytes " + from + "-" + to + "/" + length : "Accept-Ranges: bytes");
            // HEAD gets the headers only.
            if (method.equals("HEAD")) return;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(from);
                byte[] buf = new byte[65536];
                for (long left = to - from + 1; left > 0; ) {
                    // At most 64 KiB per read, never past the asked range.
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }
    }
}
