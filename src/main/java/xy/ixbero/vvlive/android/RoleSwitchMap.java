package xy.ixbero.vvlive.android;

/** Ordinal lookup table used by switches over {@link Account.Role}. */
public final class RoleSwitchMap {
  public static final int[] $SwitchMap$xy$ixbero$vvlive$android$Account$Role =
      new int[Account.Role.values().length];

  static {
    // Only Liver gets 1; every other role stays 0 and matches no case.
    $SwitchMap$xy$ixbero$vvlive$android$Account$Role[Account.Role.Liver.ordinal()] = 1;
  }
}
