/*
 * Looks up the chat room fragment's whole layout by id in the source view and stores each view in
 * a field of ChatRoomFragment. These are a host seat and eight numbered seats, the control panel,
 * host name and popularity text, the chat list, the message input area, and controls for gifts,
 * music, mic and new-message alerts. unbind clears every one of those fields in the same order and
 * drops the target, after which a second unbind throws.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.chat.SeatView;

public final class ChatRoomFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment only between construction and unbind; null means the bindings are gone.
   */
  private ChatRoomFragment target;

  public ChatRoomFragment_ViewBinding(ChatRoomFragment target, View source) {
    this.target = target;

    // All nine seats use SeatView; a layout lacking any of host or seat1 to seat8 makes
    // construction throw before the later fields are set.
    target.seatHost = Utils.findRequiredViewAsType(source, R.id.host, "field 'seatHost'", SeatView.class);
    target.seat1 = Utils.findRequiredViewAsType(source, R.id.seat1, "field 'seat1'", SeatView.class);
    target.seat2 = Utils.findRequiredViewAsType(source, R.id.seat2, "field 'seat2'", SeatView.class);
    target.seat3 = Utils.findRequiredViewAsType(source, R.id.seat3, "field 'seat3'", SeatView.class);
    target.seat4 = Utils.findRequiredViewAsType(source, R.id.seat4, "field 'seat4'", SeatView.class);
    target.seat5 = Utils.findRequiredViewAsType(source, R.id.seat5, "field 'seat5'", SeatView.class);
    target.seat6 = Utils.findRequiredViewAsType(source, R.id.seat6, "field 'seat6'", SeatView.class);
    target.seat7 = Utils.findRequiredViewAsType(source, R.id.seat7, "field 'seat7'", SeatView.class);
    target.seat8 = Utils.findRequiredViewAsType(source, R.id.seat8, "field 'seat8'", SeatView.class);
    target.ctrlPanel = Utils.findRequiredViewAsType(source, R.id.ctrl_panel, "field 'ctrlPanel'", LinearLayout.class);
    target.hostName = Utils.findRequiredViewAsType(source, R.id.host_name, "field 'hostName'", TextView.class);
    target.popularity = Utils.findRequiredViewAsType(source, R.id.popularity, "field 'popularity'", TextView.class);
    // showRoomInfo, more, send, sendButton, sendFace and chatInput are bound as plain View, so
    // their concrete type is not checked.
    target.showRoomInfo = Utils.findRequiredView(source, R.id.show_room_info, "field 'showRoomInfo'");
    target.chatList = Utils.findRequiredViewAsType(source, R.id.chat_list, "field 'chatList'", RecyclerView.class);
    target.godsListLayout = Utils.findRequiredViewAsType(source, R.id.godList, "field 'godsListLayout'", LinearLayout.class);
    target.contribution = Utils.findRequiredViewAsType(source, R.id.contribution, "field 'contribution'", TextView.class);
    target.upLive = Utils.findRequiredViewAsType(source, R.id.upLive, "field 'upLive'", Button.class);
    // The voice id fills micMute as an ImageView; the field and the id have different names, so a
    // search by one name alone will not find the other.
    target.micMute = Utils.findRequiredViewAsType(source, R.id.voice, "field 'micMute'", ImageView.class);
    target.inputView = Utils.findRequiredViewAsType(source, R.id.input, "field 'inputView'", EditText.class);
    target.more = Utils.findRequiredView(source, R.id.more, "field 'more'");
    target.gift = Utils.findRequiredViewAsType(source, R.id.gift, "field 'gift'", ImageView.class);
    target.send = Utils.findRequiredView(source, R.id.send, "field 'send'");
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", FrameLayout.class);
    target.sendButton = Utils.findRequiredView(source, R.id.send_button, "field 'sendButton'");
    target.sendFace = Utils.findRequiredView(source, R.id.send_face, "field 'sendFace'");
    target.chatInput = Utils.findRequiredView(source, R.id.chat_input, "field 'chatInput'");
    target.newMsgAlert = Utils.findRequiredViewAsType(source, R.id.new_msg_alert, "field 'newMsgAlert'", Button.class);
    // bgMusic is the last lookup; if any earlier id is missing, none of the fields after that one
    // are assigned.
    target.bgMusic = Utils.findRequiredViewAsType(source, R.id.bg_music, "field 'bgMusic'", ImageButton.class);
  }

  @Override
  public void unbind() {
    ChatRoomFragment target = this.target;
    // Copying target to a local, checking it, then nulling the field makes any repeat call throw
    // instead of clearing a fragment twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each view field lets the destroyed view tree be garbage-collected even while the
    // fragment object stays alive.
    target.seatHost = null;
    target.seat1 = null;
    target.seat2 = null;
    target.seat3 = null;
    target.seat4 = null;
    target.seat5 = null;
    target.seat6 = null;
    target.seat7 = null;
    target.seat8 = null;
    target.ctrlPanel = null;
    target.hostName = null;
    target.popularity = null;
    target.showRoomInfo = null;
    target.chatList = null;
    target.godsListLayout = null;
    target.contribution = null;
    target.upLive = null;
    target.micMute = null;
    target.inputView = null;
    target.more = null;
    target.gift = null;
    target.send = null;
    target.rootLayout = null;
    target.sendButton = null;
    target.sendFace = null;
    target.chatInput = null;
    target.newMsgAlert = null;
    target.bgMusic = null;
  }
}
