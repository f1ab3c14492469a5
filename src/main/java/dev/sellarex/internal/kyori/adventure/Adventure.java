package dev.sellarex.internal.kyori.adventure;

/**
 * The Minecraft specific Adventure API.
 */
public final class Adventure {
  /**
   * The canonical namespace for all things related to the Adventure text
   * library.
   */
  public static final String NAMESPACE = "adventure";

  /**
   * Holds only the constant and cannot be instantiated.
   */
  private Adventure() {
  }
}
