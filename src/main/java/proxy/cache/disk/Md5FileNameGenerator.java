/*
 * Turns a URL into a cache file name: the lowercase hex MD5 of the URL's bytes, plus the URL's
 * extension when that extension is short.
 */
package proxy.cache.disk;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FileNameGenerator {

    public Md5FileNameGenerator(){

    }

    public String generate(String url){
        int lastDot = url.lastIndexOf('.');
        int lastSlash = url.lastIndexOf('/');
        String extension = "";
        // The extension is kept only when the last dot comes after the last slash and at most four
        // characters follow it: "a/b.mp4" gives "mp4", while "a/b.json5x" gives none.
        if(lastDot != -1 && lastDot > lastSlash && lastDot + 2 + 4 > url.length()){
            extension = url.substring(lastDot + 1,url.length());
        }
        String fileName = generateName(url);
        return TextUtils.isEmpty(extension) ? fileName : fileName + '.' + extension;
    }

    private String generateName(String url) {
        String name;
        try{
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = messageDigest.digest(url.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (byte digestByte : digestBytes) {
                // Each digest byte becomes two hex digits, so the 16 MD5 bytes give a 32-character
                // name.
                buffer.append(String.format("%02x",digestByte));
            }
            name = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return name;
    }
}
