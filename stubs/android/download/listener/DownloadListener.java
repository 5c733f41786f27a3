// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. Called from the download's worker
// thread.
package download.listener;

public interface DownloadListener {
    void onSuccess(String path);

    /** progress: percent done (0-100); max: the file's length in bytes (-1 when the server names none). */
    void onProgress(int progress, long max);

    void onFailure();
}
