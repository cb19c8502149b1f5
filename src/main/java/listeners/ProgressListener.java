package listeners;

/**
 * Progress of a long export or import: percent done, then one finish call with a result code and
 * a message (a file path or an error text).
 */
public interface ProgressListener {
    void onProgress(int percent);

    void onFinish(int code, String message);
}
