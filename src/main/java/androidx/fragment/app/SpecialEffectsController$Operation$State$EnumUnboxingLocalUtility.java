package androidx.fragment.app;

/** Ordinal of an unboxed enum value (values start at 1, 0 stands for null). */
public final class SpecialEffectsController$Operation$State$EnumUnboxingLocalUtility {
  private SpecialEffectsController$Operation$State$EnumUnboxingLocalUtility() {}

  public static int ordinal(int value) {
    if (value == 0) throw new NullPointerException();
    return value - 1;
  }
}
