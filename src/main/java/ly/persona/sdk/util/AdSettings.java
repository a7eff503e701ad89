package ly.persona.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ly.persona.sdk.Personaly;

/**
 * Where the SDK keeps its cached ads, and which server it talks to. Loaded on init: the cache
 * folders from the app (a temporary folder by default), then the overrides: when the Java system
 * property {@value #API_URL_PROPERTY} is set (e.g. {@code http://127.0.0.1:8080/api}), its scheme,
 * host and port replace those of every server address the code names.
 */
public final class AdSettings {

    public static final String API_URL_PROPERTY = "persona.api.url";

    private static volatile File cacheRoot;
    private static volatile String serverOrigin;

    private AdSettings() {
    }

    public static void loadSettings() {
        cacheRoot = new File(Personaly.getContext().getCacheDir(), "personaly");
    }

    public static void loadDefaults() {
        if (cacheRoot == null) cacheRoot = new File(System.getProperty("java.io.tmpdir"), "personaly");
    }

    public static void applyOverrides() {
        String url = System.getProperty(API_URL_PROPERTY);
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        serverOrigin = uri == null ? null : uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * The given server address, moved to the overriding server when one is set.
     */
    public static String serverUrl(String url) {
        String origin = serverOrigin;
        return origin == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", origin);
    }

    public static File playableDir() {
        return dir("playable");
    }

    public static File videoDir() {
        return dir("video");
    }

    public static File popupDir() {
        return dir("popup");
    }

    public static File nativeDir() {
        return dir("native");
    }

    private static File dir(String name) {
        if (cacheRoot == null) loadSettings();
        File dir = new File(cacheRoot, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * The URL of the ad page in dir, for a WebView.
     */
    public static String getPath(File dir) {
        return Uri.fromFile(getFile(dir)).toString();
    }

    public static File getFile(File dir) {
        return new File(dir, "index.html");
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static boolean writeFile(String content, File dir, String name) {
        if (content == null) return false;
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The last path segment of the URL, with its query string if it has one.
     */
    public static String getFileName(String url) {
        int end = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
        int query = url.indexOf('?');
        int slash = url.lastIndexOf('/', query < 0 || query > end ? end - 1 : query - 1);
        return url.substring(slash + 1, end);
    }

    /**
     * The cached video of the campaign with this hash: videoDir/hash/hash.
     */
    public static Uri parseUri(String hash) {
        return Uri.fromFile(new File(new File(videoDir(), hash), hash));
    }
}
