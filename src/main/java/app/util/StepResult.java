package app.util;

/**
 * Mutable outcome of a build step; false until the step reports success.
 */
public class StepResult {

    public boolean success;
}
