/*
 * Maps each HomeContract.ContentType ordinal to the same case numbers as ContentTypeSwitchMap, for
 * switches that index this array instead.
 */
package xy.ixbero.vvlive.android.ui;

// Ordinal lookup table for switches over HomeContract.ContentType.
public final class ContentTypeSwitchMapAlt{
  /**
   * Sized by the enum's constant count, so any ordinal is a valid index; a constant not set below
   * reads 0 and falls to a switch's default branch.
   */
  public static final int[] $SwitchMap$xy$ixbero$vvlive$android$ui$HomeContract$ContentType =
      new int[HomeContract.ContentType.values().length];

  static {
    $SwitchMap$xy$ixbero$vvlive$android$ui$HomeContract$ContentType[HomeContract.ContentType.SERVER.ordinal()] = 1;
    $SwitchMap$xy$ixbero$vvlive$android$ui$HomeContract$ContentType[HomeContract.ContentType.BANNER.ordinal()] = 2;
    $SwitchMap$xy$ixbero$vvlive$android$ui$HomeContract$ContentType[HomeContract.ContentType.CHAT_ROOM.ordinal()] = 3;
    $SwitchMap$xy$ixbero$vvlive$android$ui$HomeContract$ContentType[HomeContract.ContentType.LABEL.ordinal()] = 4;
  }
}
