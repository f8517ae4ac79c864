/*
 * Shows a bottom sheet of add-post actions and reports the chosen one to an AddPostListener, then
 * dismisses itself. onCreateView inflates the layout and gives each action view a fixed code
 * through bindAction. Code 1 opens a paste popup instead of reporting at once; the popup reads
 * clipboard text and reports it through deliverResult. onViewCreated makes the sheet's parent and
 * the dialog window transparent, so only the inflated layout's own background shows.
 */
package dorvaria;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calnovia.gigiprikol.ActionPopup;
import com.calnovia.gigiprikol.R;

public class AddPostDialog extends BottomSheetDialogFragment {
    /**
     * Set by the two-argument constructor, or filled from requireContext in onCreateView when the
     * no-argument constructor was used; the popup and the clipboard lookup both need it.
     */
    Context context;
    /**
     * Stays null after the no-argument constructor, and then deliverResult neither reports nor
     * dismisses.
     */
    AddPostListener listener;
    View rootView;
    ProgressBar progressBar;

    public interface AddPostListener {
        public void onAction(int action, String data);
    }


    public AddPostDialog() {
        super();
    }

    public AddPostDialog(Context context, AddPostListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    void showPasteMenu(View view) {
        ActionPopup actionPopup = new ActionPopup(context)
                .addItem(new ActionPopup.ActionItem(1, R.string.msg_paste_url, 0))
                .addItem(new ActionPopup.ActionItem(2, R.string.msg_paste_description, 0))
                .addItem(new ActionPopup.ActionItem())
                .addItem(new ActionPopup.ActionItem(-1, R.string.txt_cancel, 0));
        actionPopup.setOnItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(int action) {
                // Starts empty, so item 2 and a failed clipboard read both report an empty string
                // rather than null.
                String result = "";
                //Handle Paste here
                if (action == 1) {
                    try {
                        // An empty clipboard makes getPrimaryClip return null, so the next line
                        // throws; the catch logs it and result stays empty.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = clipboard.getPrimaryClip();
                        // Concatenating with "" turns a null item text into the four-letter string
                        // "null" instead of a null reference.
                        result = "" + clip.getItemAt(0).getText();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Cancel has id -1 and reports nothing. Items 1 and 2 are both reported under
                // action code 1: item 1 sends clipboard text, and item 2 sends an empty string.
                if (action > 0) {
                    deliverResult(1, result);
                }
            }
        });
        actionPopup.show(view);
    }

    void deliverResult(int action, String result) {
        // The sheet closes only when a listener received the result; without one the tap does
        // nothing visible.
        if (listener != null) {
            listener.onAction(action, result);
            dismiss();
        }
    }

    /**
     * The captured code is what the listener receives. Code 1 opens the paste popup anchored at
     * rootView; every other code is reported with null data.
     */
    void bindAction(View control, int action) {
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action == 1) {
                    showPasteMenu(rootView);
                } else {
                    deliverResult(action, null);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) {
            // Covers instances built with the no-argument constructor, where context was never
            // set.
            context = requireContext();
        }
        rootView = inflater.inflate(R.layout.layout_add_post, container, false);

        ImageView closeButton =
                (ImageView) rootView
                        .findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        // Codes 0, 2, 3, 4, 6 and 7 reach the listener directly; no view is bound to code 5.
        bindAction(rootView.findViewById(R.id.add_link_action), 0);
        bindAction(rootView.findViewById(R.id.add_paste_action), 1);
        bindAction(rootView.findViewById(R.id.add_camera_action), 2);
        bindAction(rootView.findViewById(R.id.add_gallery_action), 3);
        bindAction(rootView.findViewById(R.id.add_retrieve_action), 4);
        bindAction(rootView.findViewById(R.id.add_cliplink_action), 6);
        bindAction(rootView.findViewById(R.id.add_camdemo_action), 7);


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BottomSheetBehavior.from(
                (View) rootView.getParent());
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getDialog can return null, and the design_bottom_sheet container may not be found, so
        // each step is checked before use.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

        if (dialog != null) {
            FrameLayout bottomSheet = dialog
                    .findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                View parent = (View) bottomSheet.getParent();
                if (parent != null) {
                    parent.setBackgroundColor(
                            Color.TRANSPARENT);
                }

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }
}
