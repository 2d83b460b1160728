package dev.ivo.aigateway;

/** Ordinal of an unboxed enum value (values start at 1, 0 stands for null). */
public final class Unboxed {
  private Unboxed() {}

  public static int ordinal(int value) {
    if (value == 0) throw new NullPointerException();
    return value - 1;
  }
}
