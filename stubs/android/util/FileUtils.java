// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites. A file's type is its lower-case extension.
package util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class FileUtils {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] pairs = {"txt", "text/plain", "pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "zip", "application/zip", "amr", "audio/amr", "mp3", "audio/mpeg", "wav", "audio/x-wav",
                "mp4", "video/mp4", "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv", "jpg", "image/jpeg", "png", "image/png"};
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    public static String getFileType(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    public static String getMimeType(String type) {
        String mime = TYPES.get(type);
        if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        return mime == null ? "*/*" : mime;
    }
}
