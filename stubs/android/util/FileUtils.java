// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. A file's type is its lower-case
// extension; its MIME type is the device's (MimeTypeMap).
package util;

import android.webkit.MimeTypeMap;

public class FileUtils {

    public static String getFileType(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    public static String getMimeType(String type) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        return mime == null ? "*/*" : mime;
    }
}
