package net.dorlevia.fsim;

public final class Placeholders {
  
  public static final class EmptyHolder {
  }
  
}
