package listener;

import java.util.ArrayList;

/**
 * Result of a contacts CSV import into a group: the imported count with the line ids that were
 * invalid, duplicate or failed, or an error code when the file could not be read.
 */
public interface ImportListener {
    void onImportResult(int importedCount, ArrayList<Integer> invalidIds, ArrayList<Integer> duplicateIds,
                        ArrayList<Integer> errorIds);

    void onImportError(int errorCode);
}
