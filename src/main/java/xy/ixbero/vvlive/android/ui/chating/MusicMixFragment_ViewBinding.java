/*
 * Extends the music list binding with playback controls. The superclass constructor binds its own
 * fields first, then this one binds stop, the volume seek bar, add-music, the single-loop toggle,
 * previous, next and play-to-speaker from the same source view.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.media.music.MusicListFragment_ViewBinding;

public final class MusicMixFragment_ViewBinding extends MusicListFragment_ViewBinding {
  private MusicMixFragment target;

  public MusicMixFragment_ViewBinding(MusicMixFragment target, View source) {
    super(target, source);
    this.target = target;

    target.stop = Utils.findRequiredViewAsType(source, R.id.stop, "field 'stop'", ImageButton.class);
    target.volumeSeek = Utils.findRequiredViewAsType(source, R.id.volume, "field 'volumeSeek'", AppCompatSeekBar.class);
    target.addMusic = Utils.findRequiredView(source, R.id.add_music, "field 'addMusic'");
    // signleLoop and playToSpeaker are CheckedTextView, so each carries a checked state; addMusic,
    // previous and next are bound as plain View.
    target.signleLoop = Utils.findRequiredViewAsType(source, R.id.single_loop, "field 'signleLoop'", CheckedTextView.class);
    target.previous = Utils.findRequiredView(source, R.id.music_previous, "field 'previous'");
    target.next = Utils.findRequiredView(source, R.id.music_next, "field 'next'");
    target.playToSpeaker = Utils.findRequiredViewAsType(source, R.id.play_to_speaker, "field 'playToSpeaker'", CheckedTextView.class);
  }
}
