/*
 * Writes a chat presenter, a music mix fragment and a host activity directly into the matching
 * fields of a ChatRoomFragment, with one static method per field.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v4.app.FragmentActivity;

public final class ChatRoomFragmentInjector {
  public static void injectRepository(
      ChatRoomFragment instance, ChatRoomContract.ChatPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectMusicMix(ChatRoomFragment instance, MusicMixFragment musicMix) {
    instance.musicMix = musicMix;
  }

  public static void injectActivity(ChatRoomFragment instance, FragmentActivity hostAct) {
    instance.hostAct = hostAct;
  }
}
