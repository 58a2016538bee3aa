/*
 * Keeps one process-wide mode switch that other code reads to choose between two variants.
 */
package net.dorlevia.fsim;

public final class DeviceMode {
  // 0 selects the standard mode, 1 the alternate mode
  public static int mode = 0;
  
  public static boolean isStandard() {
    return mode == 0;
  }
  /**
   * A mode other than 0 or 1 makes both checks false.
   */
  public static boolean isAlternate() {
    return mode == 1;
  }
}
