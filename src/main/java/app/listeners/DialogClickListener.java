package app.listeners;

/**
 * Receives the button clicks of an app.dialog.AlertDialogFragment, together with the id the dialog
 * was created with. checked is the state of the dialog's check box (false when it has none).
 * Hosts that handle only the positive button need not implement the other two.
 */
public interface DialogClickListener {
    void doPositiveClick(int id, boolean checked);

    default void doNegativeClick(int id) {
    }

    default void doNeutralClick(int id, boolean checked) {
    }
}
