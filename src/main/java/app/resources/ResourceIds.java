/*
 * Holds one resource ID constant, assigned once in a static initializer.
 */
package app.resources;

public final class ResourceIds {

  public static final int androidx_startup;

  static {
    androidx_startup = 2131820627;
  }
}
