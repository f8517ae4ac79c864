/*
 * Shows a bottom sheet of "add content" buttons, each of which reports an integer command to the
 * caller's OnSelectListener and then closes the sheet. Button 1 first opens a popup menu to choose
 * clipboard text or blank text, and both choices are reported as command 1 with that text as the
 * parameter. Every other button reports its own index with a null parameter. The context and
 * listener arrive only through the two-argument constructor. onCreateView wires the buttons,
 * onViewCreated clears the sheet container's background, and onStart expands the sheet.
 */
package com.calnovia.gigiprikol.add;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calnovia.gigiprikol.IconPopupMenu;
import com.calnovia.gigiprikol.R;

public class AddContentDialog extends BottomSheetDialogFragment {
    Context context;
    /**
     * Receives every command; when it is null, menuAction neither calls back nor dismisses.
     */
    OnSelectListener listener;

    View mView;
    BottomSheetBehavior bottomSheetBehavior;

    ProgressBar pbLoading;

    /**
     * command is the button index (0, 2, 3, 4, 6 or 7) or 1 for text; param carries the text for
     * command 1 and is null otherwise.
     */
    public interface OnSelectListener
    {
        void OnSelect(int command,String param);
    }

    /**
     * Leaves context and listener null, so button presses report nothing and the sheet stays open.
     */
    public AddContentDialog()
    {
    }

    public AddContentDialog(Context ctx, OnSelectListener l)
    {
        context = ctx;
        listener = l;
    }

    void askTextMenu(View anchor)
    {

        // Item ids: 1 takes the clipboard text, 2 starts blank, the empty item separates, and -1
        // cancels without any callback.
        IconPopupMenu menu = new IconPopupMenu(context)
                .addItem(new IconPopupMenu.IconPopupMenuItem(1,R.string.str_create_text_clipboard,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(2,R.string.str_create_text_blank,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem())
                .addItem(new IconPopupMenu.IconPopupMenuItem(-1,R.string.str_menu_cancel,0));
        menu.setListener(new IconPopupMenu.OnClickMenuListener() {
            @Override
            public void OnCLick(int listener) {
                // Starts empty, so the blank option, or a failed clipboard read, sends "" rather
                // than null.
                String txt="";
                if(listener==1)
                {
                    try
                    {
                        // Any failure here is caught and only logged, for example an empty
                        // clipboard where getPrimaryClip returns null, so the editor then opens
                        // blank.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        // Concatenation turns the item's CharSequence into a String.
                        txt = "" + item.getText();

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                // both text options open the text editor (command 1), the clipboard one prefilled
                if(listener>0) menuAction(1,txt);
            }
        });
        menu.show(anchor);
    }

    /**
     * Dismisses only after a successful callback, so the listener sees the command while the sheet
     * is still showing.
     */
    void menuAction(int command,String txt)
    {
        if(listener!=null)
        {
            listener.OnSelect(command,txt);
            dismiss();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Kept in mView because onStart needs its parent and askTextMenu uses it as the popup
        // anchor.
        mView = inflater.inflate(R.layout.dlg_add_content,container,false);
        ImageView btnClose = (ImageView) mView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        pbLoading = (ProgressBar) mView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        // The number passed with each button becomes the command sent to the listener; no button
        // is given 5.
        setAddButton(mView.findViewById(R.id.btn_add0),0);
        setAddButton(mView.findViewById(R.id.btn_add1),1);
        setAddButton(mView.findViewById(R.id.btn_add2),2);
        setAddButton(mView.findViewById(R.id.btn_add3),3);
        setAddButton(mView.findViewById(R.id.btn_add4),4);
        setAddButton(mView.findViewById(R.id.btn_add6),6);
        setAddButton(mView.findViewById(R.id.btn_add7),7);

        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The container parent exists only once the dialog is showing, which is why this runs in
        // onStart and not in onCreateView.
        bottomSheetBehavior = BottomSheetBehavior.from((View) mView.getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    /**
     * The background tint setters used here need API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState)
    {
        View parent = (View)view.getParent();
        // Clears the tint, its mode and the colour of the sheet container, so only the inflated
        // layout's own background is seen.
        parent.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        parent.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    void setAddButton(View v, final int index)
    {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Index 1 takes a detour through the text menu, and every other index goes
                 // straight to menuAction.
                 if(index == 1)
                 {
                     askTextMenu(mView);
                 }
                else menuAction(index,null);
            }
        });
    }
}
