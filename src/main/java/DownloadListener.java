/** Receives a Downloader's progress: status 0 start, 1 done, 2 percent, 3 error. */
public interface DownloadListener {
    void onStatus(int status, int code);
}
