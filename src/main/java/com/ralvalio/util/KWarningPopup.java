/*
 * Builds and configures one Dialog per instance from an inflated layout and keeps it in the dialog
 * field, so later calls can resize, restyle or show it. The title-and-message constructor shows
 * the dialog at once and ignores outside touches. The two message constructors leave it hidden
 * until show() and let an outside touch cancel it. In those two, each wired image button first
 * cancels the dialog and then forwards the click to the caller's listener, so a registered
 * OnCancelListener runs as well. The static helpers build title-and-message popups from string
 * resources.
 */
package com.ralvalio.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalio.background.KApplication;
import com.ralvalio.ui.ui.R;

public class KWarningPopup {
    final String tag = KWarningPopup.class.getSimpleName();
    /**
     * Created once in each constructor; every instance method works on it.
     */
    Dialog dialog = null;
    Context mContext = null;
    String mTitle = "";
    String mType = "";
    /**
     * Plain text of the message; when the message is a Spanned, its spans are dropped here.
     */
    String mMsg = null;

    public KWarningPopup(String warningTitle,
                         String warningMsg, ViewGroup root, Context ctx) {
        mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.generic_warning_popup,
                root, false);
        TextView textView = (TextView) v.findViewById(R.id.warning_title);
        textView.setText(warningTitle);
        TextView textView1 = (TextView) v.findViewById(R.id.warning_msg);
        textView1.setText(warningMsg);
        // Measured with no size limits so the dialog first gets the content's natural size; the
        // attributes set below then replace that width and height.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(v.getMeasuredWidth(), v.getMeasuredHeight());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the close button can dismiss this popup.
        dialog.setCanceledOnTouchOutside(false);
        // setting the popup layout parameters
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Multiplication binds first: a 1080-pixel screen with a 24-pixel margin gives 1080 - 96 =
        // 984 pixels.
        wlp.width =
                CommonUtil.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                * 4;
        window.setAttributes(wlp);

        ImageView vClose = (ImageView) v.findViewById(R.id.close_bttn);
        vClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Shown immediately, with no call to show() needed.
        dialog.show();
    }

    /**
     * The dialog stays hidden until show() is called.
     */
    public KWarningPopup(
            String warningMessage, ViewGroup root, Context ctx, OnCancelListener onCancelListener, final OnClickListener onClickListener,
            int resIdFirst, int resIdSecond, boolean onlyShowSmallCloseBttn) {
        mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.warning, root, false);
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(v.getMeasuredWidth(), v.getMeasuredHeight());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside cancels the dialog, which fires onCancelListener but not
        // onClickListener.
        dialog.setCanceledOnTouchOutside(true);
        // setting the popup layout parameters
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.width =
                CommonUtil.getScreenWidth(ctx) - KApplication.getHorizontalMargin() * 4;
        window.setAttributes(wlp);
        // setting the widget
        TextView tv = (TextView) v.findViewById(R.id.message);
        tv.setText(warningMessage);
        mMsg = warningMessage;
        ImageView okV = (ImageView) v.findViewById(R.id.warning_bttn1);
        // setting the image
        if (resIdFirst != 0) {
            okV.setImageResource(resIdFirst);
        }
        // Hides the main button and rebinds okV to the small close view, so the click handler
        // below attaches there. In this case resIdFirst only changes the hidden button.
        if (onlyShowSmallCloseBttn) {
            okV.setVisibility(View.GONE);
            okV = (ImageView) v.findViewById(R.id.warning_right_close);
            okV.setVisibility(View.VISIBLE);
            okV.setImageResource(R.drawable.close_button);
        }
        // Cancel is requested before the caller's listener runs.
        okV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        // With zero, the second button is never made visible here and gets no handler.
        if (resIdSecond != 0) {
            ImageView cancelV = (ImageView) v.findViewById(R.id.warning_bttn2);
            cancelV.setImageResource(resIdSecond);
            cancelV.setVisibility(View.VISIBLE);
            BitmapMgr.scaleViewByDefaultFactorWithImageReloadingForMdpi(cancelV, resIdSecond, ctx.getApplicationContext().hashCode());
            cancelV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                }
            });
        }
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * Variant for Spanned text. The dialog wraps its content in both directions and stays hidden
     * until show().
     */
    public KWarningPopup(Spanned msg, ViewGroup root, Context ctx, OnCancelListener onCancelListener, final OnClickListener onClickListener,
                         int resIdFirst, int resIdSecond, boolean showSmallCloseBttn, boolean showMajorButtons) {
        mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.warning_link_out, root, false);
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dialog = new Dialog(ctx);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(v.getMeasuredWidth(), v.getMeasuredHeight());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        // setting the popup layout parameters
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        // setting the widget
        TextView tv = (TextView) v.findViewById(R.id.message);
        tv.setText(msg);
        mMsg = msg.toString();
        // Below 4.9, the size scales by display size over 5: a 30-pixel dimension at display size
        // 4.0 gives 30 × 4.0 / 5 = 24 pixels. From 4.9 up, the full dimension is used.
        if (CommonUtil.getDisplaySize(mContext) < 4.9f) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KApplication.getDimenPixelSize(R.dimen.link_out_text_size)
                    * CommonUtil.getDisplaySize(mContext) / 5.0f);
        }
        else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KApplication.getDimenPixelSize(R.dimen.link_out_text_size));
        }
        ImageView okV = (ImageView) v.findViewById(R.id.warning_bttn1);
        // setting the image
        if (resIdFirst != 0) {
            okV.setImageResource(resIdFirst);
        }
        else {
            // change the default resId to the android default img
            resIdFirst = android.R.drawable.btn_default;
        }
        // Without major buttons, neither image button is wired: the block below is skipped, so
        // resIdSecond is ignored.
        if (!showMajorButtons) {
            okV.setVisibility(View.GONE);
        }
        // The small close button does not depend on showMajorButtons and gets the same
        // cancel-then-forward handler.
        if (showSmallCloseBttn) {
            ImageView smallCloseBttn = (ImageView) v.findViewById(R.id.warning_right_close);
            smallCloseBttn.setVisibility(View.VISIBLE);
            smallCloseBttn.setImageResource(R.drawable.close_button);
            smallCloseBttn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                }
            });
        }
        if (showMajorButtons) {
            BitmapMgr.scaleViewByDefaultFactorWithImageReloadingForMdpi(okV, resIdFirst, ctx.getApplicationContext().hashCode());
            okV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                }
            });

            if (resIdSecond != 0) {
                ImageView cancelV = (ImageView) v.findViewById(R.id.warning_bttn2);
                cancelV.setImageResource(resIdSecond);
                cancelV.setVisibility(View.VISIBLE);
                BitmapMgr.scaleViewByDefaultFactorWithImageReloadingForMdpi(cancelV, resIdSecond, ctx.getApplicationContext().hashCode());
                cancelV.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                    }
                });
            }
        }
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * A null listener is ignored, so an existing listener cannot be cleared this way.
     */
    public void setOnCancelListener(OnCancelListener onCancelListener) {
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * Uses the title-and-message constructor, which already shows the dialog.
     */
    public static void showGenericMsg(ViewGroup root, Context ctx) {
        KWarningPopup p = new KWarningPopup(KApplication.getResString(R.string.generic_error_title),
                KApplication.getResString(R.string.generic_error_msg), root, ctx);
        p.show();
    }

    public static void showNoInternetConnection(ViewGroup root, Context ctx) {
        KWarningPopup p = new KWarningPopup(KApplication.getResString(R.string.no_internet_title),
                KApplication.getResString(R.string.no_internet_msg), root, ctx);
        p.show();
    }

    /**
     * Looks up the message view filled by the two message constructors. A maxLine of 0 keeps the
     * current line limit.
     */
    public void setMessageTextSizeMaxLine(float pixels, int maxLine) {
        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        if (maxLine != 0) {
            tv.setMaxLines(maxLine);
        }
    }

    /**
     * Widens the popup only when the message is wider than the button row, and never narrows it.
     * Text of 800 pixels, buttons of 500 and a 20-pixel popup_margin give 800 + 40 = 840 pixels.
     */
    public void setPopupWidthUsingText() {
        TextView tmsg = (TextView) dialog.findViewById(R.id.message);
        tmsg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        View v = dialog.findViewById(R.id.bottom_button_wrapper);
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (v.getMeasuredWidth() < tmsg.getMeasuredWidth()) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.width = tmsg.getMeasuredWidth() + KApplication.getDimenPixelSize(R.dimen.popup_margin) * 2;
            window.setAttributes(wlp);
        }
    }

    /**
     * Needed after the second and third constructors, which do not show the dialog themselves.
     */
    public void show() {
        dialog.show();
    }
}
