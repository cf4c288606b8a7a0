/*
 * Builds and shows a dialog from a layout resource, filling a title, message, list or custom view
 * and up to three buttons chosen through Builder setters. create() inflates the layout, runs setup
 * steps that hide unused panels, then makes the CustomDialog, tags each button with it and binds
 * listeners. A button click becomes a Handler message that calls the listener, followed by a
 * second message that dismisses the dialog. The dialog itself only adds an option to stretch its
 * window to full width when it starts.
 */
package xy.ixbero.android.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import xy.ixbero.android.base.R;

public class CustomDialog extends Dialog {

    /**
     * False here, but Builder's own flag starts true and create() hands it over, so dialogs built
     * through Builder stretch in onStart().
     */
    private boolean fullScreen = false;

    /**
     * Most setters return the builder for chaining; create() reads the fields only when it runs,
     * so a setter called afterwards affects only the next create().
     */
    public static class Builder {


        private Context context;

        private CharSequence title;

        private CharSequence message;

        /**
         * Assigned in setupButtons() from the inflated layout, so they stay null until create()
         * has run.
         */
        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;

        private CharSequence positiveButtonText;
        private CharSequence negativeButtonText;
        private CharSequence neutralButtonText;

        private DialogInterface.OnClickListener positiveButtonListener;
        private DialogInterface.OnClickListener negativeButtonListener;
        private DialogInterface.OnClickListener neutralButtonListener;

        /**
         * Messages that a button click copies and sends; filled by setButton(), either directly or
         * through bindButtons() in create().
         */
        private Message positiveMessage;
        private Message neutralMessage;
        private Message negativeMessage;

        private CharSequence[] items;
        /**
         * A set adapter takes precedence over items; with neither, no list is built.
         */
        private ListAdapter adapter;
        /**
         * Inflated by setupList() from its own layout and put where the message scroll view was.
         */
        private ListView listView;

        /**
         * Called with the dialog and the clicked row position.
         */
        private DialogInterface.OnClickListener itemListener;

        private int checkedItem = 0; //用于保存ListView中被点中的Item
        /**
         * Chooses the row layout and the list's choice mode, and whether an item click leaves the
         * dialog open.
         */
        private boolean singleChoice = false;

        private float density;

        /**
         * Root view from the latest create(); the setup steps find every panel and button in it by
         * id.
         */
        private View contentView;

        private View customView;

        /**
         * Applied to the dialog with Dialog.setCancelable() in create().
         */
        private boolean cancelable = true;

        private DialogInterface.OnCancelListener cancelListener;

        /**
         * Assigned in create(); setButton() needs it when given a listener without a message, so
         * that call works only once create() has made it.
         */
        private Handler handler;

        /**
         * The latest dialog from create(); the list click listener reads it at click time.
         */
        private CustomDialog dialog;

        /**
         * Zero selects the built-in cad__custom_dialog layout in create().
         */
        private int layoutResId = 0;

        private boolean fullScreen = true;

        public Builder(Context context) {
            this.context = context;
            this.density = context.getResources().getDisplayMetrics().density;
        }

        /**
         * 设置对话框标题资源ID
         *
         * @param aTitleRID 标题资源ID
         */
        public Builder setTitle(int aTitleRID) {
            // Resolved to text immediately, so create() only ever sees the string.
            this.title = context.getString(aTitleRID);
            return this;
        }

        /**
         * 设置对话框标题
         *
         * @param aTitle 标题
         */
        public Builder setTitle(CharSequence aTitle) {
            this.title = aTitle;
            return this;
        }

        /**
         * 设置对话框默认内容项
         *
         * @param aMessageRID 默认内容项资源ID
         */
        public Builder setMessage(int aMessageRID) {
            this.message = context.getString(aMessageRID);
            return this;
        }

        /**
         * 设置对话框默认内容项
         *
         * @param aMessage 默认内容项
         */
        public Builder setMessage(CharSequence aMessage) {
            this.message = aMessage;
            return this;
        }


        /**
         * 设置确认按钮
         *
         * @param aTextRID 按钮文本资源ID
         * @param aListener 按钮监听器
         */
        public Builder setPositiveButton(int aTextRID, DialogInterface.OnClickListener aListener) {
            this.positiveButtonText = context.getString(aTextRID);
            this.positiveButtonListener = aListener;
            return this;
        }


        /**
         * 设置确认按钮
         *
         * @param aText 按钮文本
         * @param aListener 按钮监听器
         */
        public Builder setPositiveButton(CharSequence aText, DialogInterface.OnClickListener aListener) {
            this.positiveButtonText = aText;
            this.positiveButtonListener = aListener;
            return this;
        }

        /**
         * 设置否定按钮
         *
         * @param aTextRID 按钮文本资源ID
         * @param aListener 按钮监听器
         */
        public Builder setNegativeButton(int aTextRID, DialogInterface.OnClickListener aListener) {
            this.negativeButtonText = context.getString(aTextRID);
            this.negativeButtonListener = aListener;
            return this;
        }

        /**
         * 设置否定按钮
         *
         * @param aText 按钮文本
         * @param aListener 按钮监听器
         */
        public Builder setNegativeButton(CharSequence aText, DialogInterface.OnClickListener aListener) {
            this.negativeButtonText = aText;
            this.negativeButtonListener = aListener;
            return this;
        }

        /**
         * 设置中立按钮
         *
         * @param aText 按钮文本
         * @param aListener 按钮监听器
         */
        public Builder setNeutralButton(CharSequence aText, DialogInterface.OnClickListener aListener) {
            this.neutralButtonText = aText;
            this.neutralButtonListener = aListener;
            return this;
        }

        /**
         * Records the Message a button click will send. With no message but a listener, one is
         * built on handler with what set to whichButton and obj set to the listener, which
         * ButtonHandler later casts back and calls. Any whichButton other than the three
         * DialogInterface button constants throws IllegalArgumentException.
         */
        public void setButton(int whichButton, DialogInterface.OnClickListener listener,
                              Message msg) {

            // With both msg and listener null the button keeps a null message, so clicking it only
            // dismisses the dialog.
            if (msg == null && listener != null) {
                msg = handler.obtainMessage(whichButton, listener);
            }

            switch (whichButton) {

                case DialogInterface.BUTTON_POSITIVE:
                    positiveMessage = msg;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    negativeMessage = msg;
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    neutralMessage = msg;
                    break;

                default:
                    throw new IllegalArgumentException("Button does not exist");
            }
        }

        /**
         * 设置自定内容项
         * <p/>
         * 注意：如果该项设置，那么当前项为替换ListAdapter.
         *
         * @param aView 内容视图
         */
        public Builder setCustomView(View aView) {
            // create() empties and hides contentPanel when this is set, so a message or list is
            // dropped in favour of the view.
            this.customView = aView;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;

            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.cancelListener = onCancelListener;

            return this;
        }

        /**
         * 创建自定对话框视图
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Any other layout must carry the same view ids, because the setup steps look them up
            // and cast them without checks.
            int layoutResId = this.layoutResId == 0 ? R.layout.cad__custom_dialog : this.layoutResId;
            View tmpView = inflater.inflate(layoutResId, null);
            // On a null view no dialog is built and create() returns null.
            if (tmpView == null) {
                return null;
            }

            contentView = tmpView;

            // setupMessage() may hide contentPanel when the message is empty; the tmpHasList
            // branch below shows it again when a list was put into that panel.
            setupTitle();
            setupMessage();
            boolean tmpHasList = prepareListAdapter();
            // Assigns the three button fields that are tagged after the dialog is made, so it must
            // run before those setTag calls.
            boolean tmpHasButton = setupButtons();
            boolean tmpHasCustom = attachCustomView();

            // The list lives inside contentPanel, so the panel is shown even without a message,
            // and customPanel's weight drops to zero to leave the space to the list.
            if (tmpHasList) {
                ((LinearLayout) contentView.findViewById(R.id.contentPanel)).setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) contentView.findViewById(R.id.customPanel).getLayoutParams()).weight = 0f;
            }

            // A custom view takes over from the content panel completely; without one, the empty
            // custom panel is hidden instead.
            if (tmpHasCustom) {
                ((LinearLayout) contentView.findViewById(R.id.contentPanel)).removeAllViews();
                contentView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
            } else {
                contentView.findViewById(R.id.customPanel).setVisibility(View.GONE);
            }

            // When no button has text the panel is hidden and also removed from the root; the
            // removal only has effect if the panel is a direct child of that root.
            if (!tmpHasButton) {
                View tmpButtonPanel = contentView.findViewById(R.id.buttonPanel);
                tmpButtonPanel.setVisibility(View.GONE);
                ((ViewGroup) contentView).removeView(tmpButtonPanel);
            }

            CustomDialog tmpDialog = new CustomDialog(context, R.style.CustomDialog);
            tmpDialog.setContentView(contentView);
            tmpDialog.setFullScreen(fullScreen);
            dialog = tmpDialog;
            // Each tag is the dialog, and buttonHandler sends it as the object of the dismiss
            // message; hidden buttons are tagged as well.
            positiveButton.setTag(tmpDialog);
            negativeButton.setTag(tmpDialog);
            neutralButton.setTag(tmpDialog);

            dialog.setCancelable(cancelable);

            // The handler needs the dialog for its constructor and bindButtons() needs the
            // handler, which fixes this order.
            handler = new ButtonHandler(dialog);

            bindButtons();

            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            return dialog;
        }

        /**
         * Shared by all three buttons. The clicked button is found by its id, and its tag holds the
         * dialog it belongs to.
         */
        View.OnClickListener buttonHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message.obtain copies the stored message, because a message sent to a handler is
                // recycled after handling; the original stays ready for the next click.
                Message wMessageToSend = null;
                // Buttons are told apart by view id; a button whose stored message is null sends
                // nothing here but is still dismissed below.
                if (v.getId() == R.id.button1 && positiveMessage != null) {
                    wMessageToSend = Message.obtain(positiveMessage);
                } else if (v.getId() == R.id.button2 && negativeMessage != null) {
                    wMessageToSend = Message.obtain(negativeMessage);
                } else if (v.getId() == R.id.button3 && neutralMessage != null) {
                    wMessageToSend = Message.obtain(neutralMessage);
                }
                if (wMessageToSend != null) {
                    wMessageToSend.sendToTarget();
                }
                // Post a message so we dismiss after the above handlers are
                // executed
                handler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, v.getTag()).sendToTarget();
            }
        };


        /**
         * Passes each stored message back in, so a listener is wrapped into a new handler message
         * only when none was stored; buttons without text still get one if a listener was given.
         */
        private void bindButtons() {
            setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonListener, positiveMessage);

            setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonListener, negativeMessage);
            setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonListener, neutralMessage);
        }

        /**
         * Adds customView to the custom frame, filling it; customView must not have a parent yet,
         * since addView rejects a child that already has one.
         */
        private boolean attachCustomView() {
            if (customView == null) {
                return false;
            }

            FrameLayout tmpCustomLayout = (FrameLayout) contentView.findViewById(R.id.custom);
            tmpCustomLayout.addView(customView, new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            return true;
        }

        /**
         * Returns false only when no button has text, which create() uses to remove the button
         * panel.
         */
        private boolean setupButtons() {
            int tmpCount = 1; // Bit mask of visible buttons
            boolean tmpHasButton = true;

            // Hide or show buttons
            positiveButton = (Button) contentView.findViewById(R.id.button1);
            positiveButton.setOnClickListener(buttonHandler);
            // The mask starts at bit 1 for the positive button and falls to 0 when that button is
            // hidden; the negative button adds 2 and the neutral button adds 4.
            if (TextUtils.isEmpty(positiveButtonText)) {
                positiveButton.setVisibility(View.GONE);
                tmpCount = 0;
            } else {
                // Update buttons
                positiveButton.setText(positiveButtonText);
                positiveButton.setVisibility(View.VISIBLE);
            }

            negativeButton = (Button) contentView.findViewById(R.id.button2);
            negativeButton.setOnClickListener(buttonHandler);
            if (TextUtils.isEmpty(negativeButtonText)) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setText(negativeButtonText);
                negativeButton.setVisibility(View.VISIBLE);
                tmpCount |= 2;
            }

            neutralButton = (Button) contentView.findViewById(R.id.button3);
            neutralButton.setOnClickListener(buttonHandler);
            if (TextUtils.isEmpty(neutralButtonText)) {
                neutralButton.setVisibility(View.GONE);
            } else {
                neutralButton.setText(neutralButtonText);
                neutralButton.setVisibility(View.VISIBLE);
                tmpCount |= 4;
            }

            // A lone visible button is centred; any other mask goes to updateDividers, for example
            // positive plus neutral gives 1|4 = 5, and no buttons give 0, which also makes this
            // method return false.
            if (tmpCount == 1) {
                setupSingleButton(positiveButton);
            } else if (tmpCount == 2) {
                setupSingleButton(negativeButton);
            } else if (tmpCount == 4) {
                setupSingleButton(neutralButton);
            } else {
                updateDividers(tmpCount);
            }

            if (tmpCount == 0) {
                tmpHasButton = false;
            }

            return tmpHasButton;
        }

        /**
         * Centres the lone button with weight 0.5 between the two spacers, which are made visible,
         * and hides both dividers.
         */
        private void setupSingleButton(Button button) {
            LinearLayout.LayoutParams tmpLinearLayoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            tmpLinearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            tmpLinearLayoutParams.weight = 0.5f;
            button.setLayoutParams(tmpLinearLayoutParams);

            contentView.findViewById(R.id.leftSpacer).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.rightSpacer).setVisibility(View.VISIBLE);

            // Hide dividers as only need between buttons
            View tmpDivider1 = contentView.findViewById(R.id.button_divider1);
            View tmpDivider2 = contentView.findViewById(R.id.button_divider2);
            tmpDivider1.setVisibility(View.GONE);
            tmpDivider2.setVisibility(View.GONE);
        }

        /**
         * Show or hide dividers as are needed
         *
         * @param count the bit mask of visible buttons
         */
        private void updateDividers(int count) {
            // Show hide dividers
            View tmpDivider1 = contentView.findViewById(R.id.button_divider1);
            View tmpDivider2 = contentView.findViewById(R.id.button_divider2);

            // Only masks 0, 3, 5, 6 and 7 arrive here, since single buttons are handled by
            // setupSingleButton; 7, all three buttons, matches no branch and leaves both dividers
            // as the layout has them.
            if (count == 0) {
                tmpDivider1.setVisibility(View.GONE);
                tmpDivider2.setVisibility(View.GONE);
            } else if (count == 3) {
                tmpDivider2.setVisibility(View.GONE);
            } else if (count == 5) {
                tmpDivider1.setVisibility(View.GONE);
            } else if (count == 6) {
                tmpDivider2.setVisibility(View.GONE);
            }
        }

        /**
         * Uses a set adapter as given; otherwise items are wrapped in an ArrayAdapter with the row
         * layout chosen by singleChoice and android.R.id.text1 as the text view.
         */
        private boolean prepareListAdapter() {
            boolean tmpHasList = true;
            int layout = singleChoice ? R.layout.cad__select_dialog_singlechoice :
                    R.layout.cad__select_dialog_item;

            ListAdapter tmpAdapter = adapter;
            if (tmpAdapter == null) {// 使用默认的内容项
                // With neither adapter nor items there is no list, and create() leaves
                // contentPanel as setupMessage() set it.
                if (items == null) {
                    tmpHasList = false;
                } else {
                    tmpAdapter = new ArrayAdapter<CharSequence>(context, layout,
                            android.R.id.text1, items) {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            return super.getView(position, convertView, parent);
                        }
                    };

                }
            }

            if (tmpHasList) {
                setupList(tmpAdapter);
            }

            return tmpHasList;
        }


        /**
         * Puts a freshly inflated ListView into contentPanel in place of the message scroll view
         * and gives the panel weight 1 with zero height, so it takes the remaining space.
         */
        private void setupList(ListAdapter adapter) {
            LinearLayout tmpParent = (LinearLayout) contentView.findViewById(R.id.contentPanel);
            tmpParent.removeView(contentView.findViewById(R.id.scrollView));

            listView = (ListView) LayoutInflater.from(context).inflate(
                    R.layout.cad__custom_dialog_listview, null);
            int tmpChoiceMode = singleChoice ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE;
            listView.setChoiceMode(tmpChoiceMode);

            listView.setCacheColorHint(Color.TRANSPARENT);
            tmpParent.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));

            tmpParent.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));


            listView.setAdapter(adapter);
            // checkedItem starts at 0, so the first row is marked in single-choice mode; in
            // CHOICE_MODE_NONE the list ignores this call.
            listView.setItemChecked(checkedItem, true);

            if (itemListener != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // dialog is read at click time, so it holds the dialog that create()
                        // assigned after this listener was attached; unless singleChoice is set,
                        // the click also dismisses it.
                        itemListener.onClick(dialog, position);
                        if (!singleChoice) {
                            dialog.dismiss();
                        }
                    }
                });

            }
        }

        /**
         * An empty or null message hides the whole contentPanel; a list added later makes it
         * visible again.
         */
        private boolean setupMessage() {
            boolean tmpHasMessage = true;

            if (!TextUtils.isEmpty(message)) {
                ((TextView) contentView.findViewById(R.id.message)).setText(this.message);
            } else {
                contentView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
                tmpHasMessage = false;
            }

            return tmpHasMessage;
        }


        /**
         * An empty or null title hides the whole title panel, not just its text view.
         */
        private boolean setupTitle() {
            boolean tmpHasTitle = true;
            if (!TextUtils.isEmpty(title)) {
                ((TextView) contentView.findViewById(R.id.title_message)).setText(this.title);
            } else {
                contentView.findViewById(R.id.title_panel).setVisibility(View.GONE);

                tmpHasTitle = false;
            }

            return tmpHasTitle;
        }

        /**
         * 显示对话框
         */
        public CustomDialog show() {
            // Each call runs create() again and shows and returns a newly built dialog.
            CustomDialog tmpDialog = create();
            tmpDialog.show();

            return tmpDialog;
        }

        /**
         * Handler() binds to the looper of the thread that calls create(); click messages carry
         * the listener in obj and dismiss messages carry the dialog.
         */
        private static final class ButtonHandler extends Handler {
            // Button clicks have Message.what as the BUTTON{1,2,3} constant
            private static final int MSG_DISMISS_DIALOG = 1;

            /**
             * The weak reference does not keep the dialog from being collected; if it has been
             * collected, listeners receive null as the dialog.
             */
            private WeakReference<DialogInterface> dialogRef;

            public ButtonHandler(DialogInterface dialog) {
                dialogRef = new WeakReference<DialogInterface>(dialog);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case DialogInterface.BUTTON_POSITIVE:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        ((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
                        break;

                    // Dismisses the dialog carried in msg.obj, which is the one tagged on the
                    // clicked button, not the one in dialogRef.
                    case MSG_DISMISS_DIALOG:
                        ((DialogInterface) msg.obj).dismiss();
                }
            }
        }
    }

    /**
     * Read only in onStart(), so a change takes effect the next time the dialog starts.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The current window attributes are copied first so that only the size fields change when
        // they are written back.
        if (fullScreen) {
            WindowManager.LayoutParams wmDlgParams = new WindowManager.LayoutParams();
            Window wDialogWindow = this.getWindow();
            wmDlgParams.copyFrom(wDialogWindow.getAttributes());
            wmDlgParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // 视图窗口宽度，此处
            //  设置为填充窗体
            wmDlgParams.height = WindowManager.LayoutParams.WRAP_CONTENT;// 视图窗口高度，
            // 此处设置为适应内容
            wDialogWindow.setAttributes(wmDlgParams);
        }

    }
}
