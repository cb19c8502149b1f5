package listeners;

/**
 * Line-by-line outcome of the CSV import of statuses and profiles. Line numbers are zero-based.
 */
public interface ImportProgressListener {
    void onStatusAlreadyExists(int lineNumber, String statusName);

    void onWrongLineFormat(int lineNumber);

    void onKeywordsLimitExceeded(int lineNumber);

    void onNoOptionsSelected(int lineNumber);

    void onImportCompleted();

    void onImportLineFailed(int lineNumber);
}
