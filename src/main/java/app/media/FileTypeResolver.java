/*
 * Reads and writes the .snd container and sorts files into picture, video, audio or document.
 * resolve and readHeader fill a resolver from a path or from header bytes, and its nonce is then
 * the input every key derivation uses. encryptFile writes the header with an empty MAC slot, then
 * the thumbnail and the payload while feeding the MAC, and finally writes the MAC into its slot;
 * decryptFile checks the key, decrypts while recomputing the MAC, and deletes its output when
 * length or MAC disagree. Thumbnails are read on their own through decryptThumbnail, so a listing
 * needs only a file's first bytes.
 */
package app.media;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import app.netdisk.KeyStoreCipher;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.util.FileItem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Type of a local file, and the .snd format of encrypted files ("a.jpg" becomes "a.jpg.snd").
 * A .snd file is: a clear header of HEAD_SIZE bytes, the encrypted thumbnail (at most THUMB_MAX
 * bytes, none when thumbLength is 0), then the payload. The header holds, big-endian: magic,
 * version, a 16-byte nonce, a 16-byte key check, a 32-byte HMAC-SHA256 over everything after it,
 * original time, clear length, thumbnail offset and length, key tip and original MIME type (each
 * a short length and UTF-8 bytes), zero padded. Every file key is HMAC-SHA256(raw key, nonce |
 * purpose): the key check, the payload key (AES/CTR from counter 0, so it decrypts from any
 * offset), the thumbnail key (AES/GCM, zero IV, used once) and the MAC key.
 */
public class FileTypeResolver {
    public static final int HEAD_SIZE = 1024;
    public static final int THUMB_MAX = 64 * 1024;
    private static final int MAGIC = 0x534e4446;     // "SNDF"
    private static final int VERSION = 1;
    /**
     * The MAC follows magic (4), version (4), nonce (16) and check (16), so it fills bytes 40 to
     * 71, and the MAC input starts at byte 72.
     */
    private static final int MAC_POS = 40, MAC_END = 72;
    /**
     * Purpose bytes appended to the nonce in derive; distinct values give distinct keys from one
     * raw key.
     */
    private static final int KEY_CHECK = 1, PAYLOAD_KEY = 2, THUMB_KEY = 3, MAC_KEY = 4;
    private static final int THUMB_SIDE = 256;

    public long timestamp;          // original time (seconds), 0 none
    public String keyTip;           // null for a plain file
    public String mimeType;
    public long length;
    public long dataOffset;
    public long thumbOffset;
    public int thumbLength;
    private boolean encrypted = false;
    /**
     * False by default, so a plain file from resolve is valid but not encrypted.
     */
    private boolean invalid = false;
    private byte[] nonce = new byte[16];
    private byte[] check = new byte[16];
    private byte[] mac = new byte[32];

    // 普通文件按扩展名取类型，.snd 文件读取文件头
    public static FileTypeResolver resolve(String path) {
        if (!path.endsWith(".snd")) {
            FileTypeResolver resolver = new FileTypeResolver();
            resolver.mimeType = FileUtils.getMimeType(path);
            return resolver;
        }
        byte[] head = new byte[HEAD_SIZE];
        // A file shorter than HEAD_SIZE makes readFully throw; the empty array then fails in
        // readHeader and the result is invalid.
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(head);
        } catch (IOException e) {
            head = new byte[0];
        }
        return readHeader(head);
    }

    // A short, foreign or damaged header gives a resolver whose isInvalid() is true.
    public static FileTypeResolver readHeader(byte[] head) {
        FileTypeResolver r = new FileTypeResolver();
        // Set first so that an early return or any runtime error while parsing leaves the resolver
        // invalid.
        r.invalid = true;
        try {
            // Arrays shorter than HEAD_SIZE throw here; longer ones, like the 66560 bytes
            // DecryptTask passes, are read only in their first HEAD_SIZE bytes.
            ByteBuffer buf = ByteBuffer.wrap(head, 0, HEAD_SIZE);
            if (buf.getInt() != MAGIC || buf.getInt() != VERSION)
                return r;
            buf.get(r.nonce).get(r.check).get(r.mac);
            r.timestamp = buf.getLong();
            r.length = buf.getLong();
            r.thumbOffset = buf.getLong();
            r.thumbLength = buf.getInt();
            // A negative or oversized string length throws a runtime exception that the catch
            // below turns into an invalid result.
            r.keyTip = getString(buf);
            r.mimeType = getString(buf);
            r.dataOffset = r.thumbOffset + r.thumbLength;
            // The thumbnail must start after the header and end within HEAD_SIZE + THUMB_MAX:
            // offset 1024 with length 20000 gives dataOffset 21024, accepted, while length 70000
            // gives 71024, rejected.
            r.invalid = r.length < 0 || r.thumbLength < 0 || r.thumbOffset < HEAD_SIZE
                    || r.dataOffset > HEAD_SIZE + THUMB_MAX;
            r.encrypted = !r.invalid;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return r;
    }

    public FileItem.Type getType() {
        if (invalid)
            return FileItem.Type.UNKNOWN;
        if (mimeType.startsWith("image/"))
            return FileItem.Type.PICTURE;
        if (mimeType.startsWith("video/"))
            return FileItem.Type.VIDEO;
        if (mimeType.startsWith("audio/"))
            return FileItem.Type.AUDIO;
        return FileItem.Type.DOC;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isInvalid() {
        return invalid;
    }

    // 用本地kek解开原始密钥
    public static byte[] unwrapKey(KeyItem key) throws MyException {
        if (key == null)
            throw new MyException(MyException.KEY_NOT_FOUND, "未找到对应的密钥");
        byte[] raw = null;
        // A missing or empty encKey, or a decrypt that returns null, ends in DECRYPT_KEY_FAIL.
        if (key.encKey != null && key.encKey.length > 0)
            raw = new KeyStoreCipher("com.safedisk.local.kkey").decrypt(key.encKey);
        if (raw == null)
            throw new MyException(MyException.DECRYPT_KEY_FAIL, "解密密钥失败");
        return raw;
    }

    public void checkKey(byte[] rawKey) throws MyException {
        // Compares the first 16 of the 32 derived bytes with the stored check, in constant time.
        if (!MessageDigest.isEqual(Arrays.copyOf(derive(rawKey, KEY_CHECK), check.length), check))
            throw new MyException(MyException.KEY_HEAD_FAIL, "密钥与文件不匹配");
    }

    // in starts at dataOffset + offset; the key stream before offset is skipped.
    public InputStream decryptStream(byte[] rawKey, InputStream in, long offset) {
        return new CipherInputStream(in, payloadCipher(rawKey, Cipher.DECRYPT_MODE, offset));
    }

    public byte[] decryptThumbnail(byte[] rawKey, byte[] enc) throws MyException {
        // Checked first so a wrong key reports KEY_HEAD_FAIL rather than a damaged thumbnail.
        checkKey(rawKey);
        try {
            // GCM verifies the 16-byte tag in doFinal; a mismatch raises a
            // GeneralSecurityException, mapped to DECRYPT_FILE_FAIL.
            return thumbCipher(rawKey, Cipher.DECRYPT_MODE).doFinal(enc);
        } catch (GeneralSecurityException e) {
            throw new MyException(MyException.DECRYPT_FILE_FAIL, "缩略图数据已损坏");
        }
    }

    public static void encryptFile(KeyItem key, String in, String out) throws MyException, IOException {
        byte[] rawKey = unwrapKey(key);
        File src = new File(in);
        FileTypeResolver r = new FileTypeResolver();
        // A new nonce per file gives every file its own derived keys, so each thumbnail key
        // encrypts only one thumbnail.
        new SecureRandom().nextBytes(r.nonce);
        r.check = Arrays.copyOf(r.derive(rawKey, KEY_CHECK), r.check.length);
        r.keyTip = key.keyTip;
        r.mimeType = FileUtils.getMimeType(in);
        r.timestamp = src.lastModified() / 1000;
        r.length = src.length();
        r.thumbOffset = HEAD_SIZE;
        byte[] thumb = makeThumbnail(in, r.mimeType);
        try {
            if (thumb.length > 0)
                thumb = r.thumbCipher(rawKey, Cipher.ENCRYPT_MODE).doFinal(thumb);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        r.thumbLength = thumb.length;
        Mac mac = r.macOf(rawKey);
        byte[] head = r.toHeader();
        // Feeds the header after the MAC slot, then the encrypted thumbnail, matching what
        // decryptFile feeds before the payload.
        mac.update(head, MAC_END, HEAD_SIZE - MAC_END);
        mac.update(thumb);
        try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            // The header is written with the mac field still zero; bytes 40 to 71 are overwritten
            // below once the payload is done.
            os.write(head);
            os.write(thumb);
            pipe(is, os, r.payloadCipher(rawKey, Cipher.ENCRYPT_MODE, 0), mac, true);
        }
        try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
            file.seek(MAC_POS);
            // doFinal covers everything fed so far, including the whole encrypted payload from
            // pipe.
            file.write(mac.doFinal());
        }
    }

    public static void decryptFile(KeyItem key, String in, String out) throws MyException {
        FileTypeResolver r = resolve(in);
        if (r.isInvalid())
            throw new MyException(MyException.HEAD_DATA_INVALID, "文件头数据非法");
        byte[] rawKey = unwrapKey(key);
        // The key is checked before the output file is opened, so a wrong key creates no output.
        r.checkKey(rawKey);
        Mac mac = r.macOf(rawKey);
        long total;
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            // Reads header and thumbnail together, leaving the stream at the start of the payload.
            byte[] head = new byte[(int) r.dataOffset];
            new DataInputStream(is).readFully(head);
            mac.update(head, MAC_END, head.length - MAC_END);
            total = pipe(is, os, r.payloadCipher(rawKey, Cipher.DECRYPT_MODE, 0), mac, false);
        } catch (IOException e) {
            e.printStackTrace();
            // -1 never equals length, so a read or write failure also deletes the output and
            // throws.
            total = -1;
        }
        if (total != r.length || !MessageDigest.isEqual(mac.doFinal(), r.mac)) {
            new File(out).delete();
            throw new MyException(MyException.DECRYPT_FILE_FAIL, "文件数据已损坏");
        }
    }

    // Copies in through the cipher; the MAC covers the encrypted side.
    private static long pipe(InputStream in, OutputStream out, Cipher cipher, Mac mac, boolean encrypt) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        // A read of 0 or -1 ends the copy; total counts the bytes read.
        for (int n; (n = in.read(buf)) > 0; total += n) {
            byte[] res = cipher.update(buf, 0, n);
            mac.update(encrypt ? res : buf, 0, n);
            out.write(res);
        }
        return total;
    }

    private byte[] derive(byte[] rawKey, int purpose) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(rawKey, "HmacSHA256"));
            hmac.update(nonce);
            // HMAC-SHA256 over the nonce then the purpose byte gives 32 bytes, used whole as an
            // AES-256 or MAC key or cut to 16 for the check.
            return hmac.doFinal(new byte[]{(byte) purpose});
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher payloadCipher(byte[] rawKey, int mode, long offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The counter block keeps the AES block index in its last 8 bytes: offset 100 gives
            // block 6, and the next step skips 4 more bytes (100 = 6 * 16 + 4).
            byte[] counter = ByteBuffer.allocate(16).putLong(8, offset / 16).array();
            cipher.init(mode, new SecretKeySpec(derive(rawKey, PAYLOAD_KEY), "AES"), new IvParameterSpec(counter));
            // The output of this update is thrown away; it only advances the key stream inside the
            // block.
            cipher.update(new byte[(int) (offset % 16)]);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher thumbCipher(byte[] rawKey, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is the same 12 zero bytes for every file; only the derived key varies, through
        // the nonce.
        cipher.init(mode, new SecretKeySpec(derive(rawKey, THUMB_KEY), "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher;
    }

    private Mac macOf(byte[] rawKey) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(derive(rawKey, MAC_KEY), "HmacSHA256"));
            return hmac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] toHeader() {
        ByteBuffer buf = ByteBuffer.allocate(HEAD_SIZE);
        buf.putInt(MAGIC).putInt(VERSION).put(nonce).put(check).put(mac);
        // Field order matches readHeader; what the strings leave of the 1024 bytes stays zero from
        // allocate.
        buf.putLong(timestamp).putLong(length).putLong(thumbOffset).putInt(thumbLength);
        putString(buf, keyTip);
        putString(buf, mimeType);
        return buf.array();
    }

    private static void putString(ByteBuffer buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buf.putShort((short) bytes.length).put(bytes);
    }

    private static String getString(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getShort()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // 图片按比例解码，视频取一帧；取不到时没有缩略图
    private static byte[] makeThumbnail(String path, String mimeType) {
        Bitmap bm = null;
        try {
            if (mimeType.startsWith("image/") || mimeType.startsWith("video/"))
                bm = FileUtils.getFileBitmap(null, path);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (bm == null)
            return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Scaled and center-cropped to 256 by 256, then stored as JPEG at quality 80.
        ThumbnailUtils.extractThumbnail(bm, THUMB_SIDE, THUMB_SIDE).compress(Bitmap.CompressFormat.JPEG, 80, out);
        // the GCM tag adds 16 bytes
        return out.size() + 16 > THUMB_MAX ? new byte[0] : out.toByteArray();
    }
}
