/*
 * Gives the decrypted bytes of an encrypted file, local when remote is null and otherwise fetched
 * through the wrapped HttpUrlSource. readHeader reads the plain file header once, finds the key
 * named by its key tip, checks it and keeps both resolver and raw key; length, getMime and open
 * all go through it, so whichever runs first does the header work. open positions the underlying
 * stream past the header at the requested plaintext offset and wraps it in a decrypting stream
 * that read drains, and close closes both that stream and the remote.
 */
package app.netdisk.proxy;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.videocache.ProxyCacheException;

import app.media.FileTypeResolver;
import app.netdisk.KeyBackupManager;
import app.netdisk.ui.EncryptionKeyHelper;
import proxy.cache.Source;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 加密视频（.snd）：remote 不为空时是网盘上的文件（"snd://" + dlink），否则是本地文件；
 * 可从任意偏移解密
 */
public class SndSource implements Source {
    public final String url;
    public final HttpUrlSource remote;
    /**
     * header and rawKey are set together, only after the key check passes.
     */
    public FileTypeResolver header = null;
    public byte[] rawKey = null;
    /**
     * Non-null between open and close; isOpen reports exactly this.
     */
    public InputStream input = null;

    public SndSource(String url, HttpUrlSource remote) {
        this.url = url;
        this.remote = remote;
    }

    @Override
    public boolean isOpen() {
        return input != null;
    }

    @Override
    public String getMime() throws ProxyCacheException {
        return readHeader().mimeType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public long length() throws ProxyCacheException {
        return readHeader().length;
    }

    @Override
    public void open(long offset) throws ProxyCacheException {
        FileTypeResolver resolver = readHeader();
        // The offset counts plaintext bytes, so the header is skipped on top of it: with a
        // dataOffset of 64, offset 1000 opens the file at 1064.
        long start = resolver.dataOffset + offset;
        InputStream in;
        try {
            if (remote != null) {
                remote.open(start);
                in = remote.input;
            } else {
                FileInputStream file = new FileInputStream(url);
                file.getChannel().position(start);
                in = file;
            }
            // The decrypting stream gets the plaintext offset as well as the positioned stream.
            input = resolver.decryptStream(rawKey, in, offset);
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + url, e);
        }
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        try {
            return input.read(buffer);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading data from " + url, e);
        }
    }

    @Override
    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (remote != null) {
            remote.close();
        }
        // Cleared so isOpen turns false and a later open starts fresh.
        input = null;
    }

    /**
     * 读明文文件头，按其中的 key 提示找到密钥并校验；失败时 ProxyCacheException 的 cause 为 MyException
     */
    public synchronized FileTypeResolver readHeader() throws ProxyCacheException {
        // The method is synchronized, so concurrent callers decode the header once; a failure
        // leaves header null and the next call tries again.
        if (header != null) {
            return header;
        }
        try {
            FileTypeResolver resolver;
            KeyItem key;
            if (remote == null) {
                resolver = FileTypeResolver.resolve(url);
                key = EncryptionKeyHelper.findKey(url);
            } else {
                byte[] head = new byte[FileTypeResolver.HEAD_SIZE];
                // The remote is opened at 0 only to read the header, and it is closed in finally
                // so a later open can reposition it.
                remote.open(0);
                try {
                    // A read may return fewer bytes than asked, so the loop continues until
                    // HEAD_SIZE bytes arrive; end of stream before that counts as an invalid
                    // header.
                    for (int n = 0, r; n < head.length; n += r) {
                        r = remote.input.read(head, n, head.length - n);
                        if (r < 0) {
                            throw new MyException(MyException.HEAD_DATA_INVALID, "文件头数据非法");
                        }
                    }
                } finally {
                    remote.close();
                }
                resolver = FileTypeResolver.readHeader(head);
                // A local file finds its key through EncryptionKeyHelper.findKey, while a remote
                // header is looked up by its key tip directly in the key store.
                key = KeyBackupManager.instance.keyStore.getKeyItem(resolver.keyTip);
            }
            if (resolver.isInvalid()) {
                throw new MyException(MyException.HEAD_DATA_INVALID, "文件头数据非法");
            }
            byte[] k = FileTypeResolver.unwrapKey(key);
            resolver.checkKey(k);
            rawKey = k;
            header = resolver;
            return header;
        } catch (MyException e) {
            // The MyException becomes the cause, so callers can read its fail reason.
            throw new ProxyCacheException("Error decrypting " + url, e);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading header of " + url, e);
        }
    }
}
