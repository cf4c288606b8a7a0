package xy.ixbero.vvlive.android;

/** Ordinal lookup table used by switches over {@link LiveContract.Role}. */
public final class RoleSwitchMap {
  public static final int[] $SwitchMap$xy$ixbero$vvlive$android$Account$Role =
      new int[LiveContract.Role.values().length];

  static {
    // Only Liver gets 1; every other role stays 0 and matches no case.
    $SwitchMap$xy$ixbero$vvlive$android$Account$Role[LiveContract.Role.Liver.ordinal()] = 1;
  }
}
