package app.util;

/**
 * Mutable byte count handed into a build step that fills it in.
 */
public class SizeHolder {

    public int size;

    public SizeHolder(int size) {
        this.size = size;
    }
}
