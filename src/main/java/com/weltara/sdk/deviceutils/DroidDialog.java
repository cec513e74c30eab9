/*
 * Shows a full-width, centered dialog that displays text, typically a log file loaded through the
 * Builder. Builder collects the content and cancel behaviour. Its show method constructs a
 * DroidDialog, whose constructor inflates the layout, wires the close and delete actions and shows
 * the dialog at once. Two static fields are shared by all instances: the most recently created
 * dialog, and the most recently read file path, which the delete action empties after a
 * confirmation prompt.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltara.sdk.mufsdk.R;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DroidDialog {

    public Dialog dialog = null;


    /**
     * Last dialog created by the constructor; cleared by the close action and by dismiss.
     */
    public static Dialog mStaticCurrentDialog = null;
    /**
     * Set by readFile and read by every delete handler, so deletion targets the file read last,
     * not necessarily the one this dialog shows.
     */
    public static String mStaticLogFilePath = "";


    public static class Builder {

        private Context context;
        private String content = "Content Description";
        private boolean isCancelable = true;
        /**
         * By default a back press cancels the dialog but touching outside does not.
         */
        private boolean isCancelableTouchOutside = false;


        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The first flag controls back-press cancel, the second controls touch-outside cancel.
         */
        public Builder cancelable(boolean val, boolean val1) {
            this.isCancelable = val;
            this.isCancelableTouchOutside = val1;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }


        //读取文件操作
        public Builder readFile(String filepath) {
            // Loads the file line by line, ending each line with a newline. Files of 30 lines or
            // fewer get extra newlines: a 10-line file gets 21 more (i runs from 10 through 30),
            // while a file over 30 lines gets none. A read error replaces the content with the
            // exception message.
            int nLineNumber = 0;
            mStaticLogFilePath = filepath;
            File file = new File(filepath);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                    nLineNumber += 1;
                }
                br.close();

                if (nLineNumber <= 30) {
                    for (int i = nLineNumber; i <= 30; i++) {
                        text.append('\n');
                    }
                }

                this.content = text.toString();

            } catch (IOException e) {
                this.content = e.getMessage();
            }

            return this;
        }

        public DroidDialog show() {
            // Construction also shows the dialog, so the result needs no separate show call.
            return new DroidDialog(this);
        }
    }


    public DroidDialog(final Builder builder) {

        // Any exception during setup is swallowed, so the returned object may hold a dialog that
        // was never shown.
        try {
            //创建对话框
            dialog = new Dialog(builder.context);
            mStaticCurrentDialog = dialog;

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(builder.context).inflate(R.layout.layout_dialog, null);
            dialog.setContentView(view);

            //调整对话框大小：宽度铺满，高度自适应，居中显示
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the window's current attributes before overriding size and gravity, so the
            // other settings are kept.
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            final TextView closeText = (TextView) view.findViewById(R.id.closelogview);
            closeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mStaticCurrentDialog = null;
                }
            });

            final TextView deleteText = (TextView) view.findViewById(R.id.deletefile);
            // Opens a YES/NO confirmation on ActivityUtil's current activity; errors while
            // building it are ignored.
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Activity context = ActivityUtil.getInstance().getCurrentActivity();

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("DELETE").setMessage("Are u sure to delete the log file?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // YES truncates the file to zero length, creating it if
                                    // absent, rather than removing it; the text already shown in
                                    // this dialog is left unchanged.
                                    File file = new File(mStaticLogFilePath);
                                    try {
                                        if (!file.exists()) {
                                            file.createNewFile();
                                        }

                                        FileWriter fileWrite = new FileWriter(file);
                                        fileWrite.write("");
                                        fileWrite.flush();
                                        fileWrite.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                        } catch (Throwable th) {
                        }

                    } catch (Throwable th) {
                    }
                }
            });


            RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
            topLayout.setBackgroundColor(Color.rgb(230, 230, 230));
            RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottomLayout);
            bottomLayout.setBackgroundColor(Color.rgb(230, 230, 230));

            TextView txtContent = (TextView) view.findViewById(R.id.txtContent);
            // Empty content hides the text view; the Builder's default placeholder text is shown
            // if content was never set.
            if (TextUtils.isEmpty(builder.content)) {
                txtContent.setVisibility(View.GONE);
            } else {
                txtContent.setVisibility(View.VISIBLE);
                txtContent.setText(builder.content);
            }

            dialog.setCancelable(builder.isCancelable);
            dialog.setCanceledOnTouchOutside(builder.isCancelableTouchOutside);

            dialog.show();

        } catch (Throwable th) {

        }
    }

    /**
     * Clears the shared static reference even when it points to a dialog created later.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }

        mStaticCurrentDialog = null;
    }

}
