/*
 * Acts as the launch screen and gates entry to WebActivity behind a one-time privacy consent. A
 * flag in the private preferences file "NB_First_START" decides the path. While the flag is unset
 * or true, a custom dialog is shown, and the flag becomes false only when the user accepts.
 * Otherwise the app waits two seconds and opens WebActivity. Each path that leaves the screen
 * calls finish(), so Back does not return here.
 */
package com.by.listing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Address opened by the policy link's ACTION_VIEW intent, handled by whatever app claims that
     * URI.
     */
    private final String YsUrl = "https://note.example/s/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstStart();
    }

    /**
     * The "FIRST_START" default of true means a fresh install, or a user who never accepted, gets
     * the dialog; rejecting leaves the flag untouched, so the dialog returns on next launch.
     */
    public void isFirstStart() {
        SharedPreferences sp = getSharedPreferences("NB_First_START", MODE_PRIVATE);
        if(sp.getBoolean("FIRST_START",true)){
            TextView title = new TextView(this);
            title.setText(Html.fromHtml("<font color='#008b8b'>隐私协议</font>"));
            title.setPadding(0, 30, 0, 15);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(18);
            title.setTextColor(Color.BLACK);
            // The message reads as lead text, then the clickable teal policy title, then the
            // instruction; both spans cover the whole title, and the exclusive flags keep the
            // later appended text plain.
            SpannableStringBuilder sb = new SpannableStringBuilder("请务必仔细阅读");
            SpannableString sp1 = new SpannableString("《隐私政策》");
            sp1.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(YsUrl));
                    startActivity(intent);
                }
            }, 0, sp1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp1.setSpan(new ForegroundColorSpan(Color.parseColor("#008b8b")), 0, sp1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(sp1);
            sb.append("如果您同意该协议，请点击“同意”按钮，开始接受我们的服务");
            TextView tv_msg = new TextView(this);
            // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
            tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
            tv_msg.setText(sb);
            tv_msg.setPadding(40, 0, 40, 0);
            tv_msg.setTextSize(16);
            tv_msg.setLineSpacing(8, 1);
            tv_msg.setTextColor(Color.parseColor("#5C5C5C"));

            // Rounded white shape used as the dialog window background, replacing the default
            // frame.
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(30);
            gd.setColor(Color.WHITE);

            showDig(title,tv_msg,sp,gd);

        }else{
            // The flag is already false on this branch, so this write leaves it unchanged.
            sp.edit().putBoolean("FIRST_START",false).apply();
            Handler handler = new Handler();
            // The 2000 ms delay keeps this screen visible as a splash; finish() then drops it from
            // the back stack.
            handler.postDelayed(() -> {
                startActivity(new Intent(MainActivity.this, WebActivity.class));
                finish();
            }, 2000);
        }
    }

    /**
     * Variant in which "同意" saves consent and continues at once, and "拒绝" closes the activity.
     */
    private void showDig1(TextView title, TextView tv_msg, SharedPreferences sp, GradientDrawable gd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setCustomTitle(title)
                .setView(tv_msg)
                .setCancelable(false)
                .setPositiveButton("同意", (dialogInterface, which) -> {
                    sp.edit().putBoolean("FIRST_START",false).apply();
                    startActivity(new Intent(MainActivity.this, WebActivity.class));
                    finish();
                })
                .setNeutralButton("拒绝", (dialogInterface, which) -> {
                    finish();
                }).create();
        dialog.getWindow().setBackgroundDrawable(gd);

        dialog.show();
    }

    /**
     * Stricter variant: confirming works only after the single checkbox item is ticked.
     */
    private void showDig(TextView title, TextView tv_msg, SharedPreferences sp, GradientDrawable gd) {
        String[] items = new String[]{"同意隐私协议"};// 多选列表选项
        // A one-element array lets the listeners below update state that the final local they
        // capture cannot reassign.
        final boolean[] checkedItems = new boolean[]{false};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setCustomTitle(title)
                .setView(tv_msg)
                .setCancelable(false)
                .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() { // 多选列表
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // With one item, which is always 0, so index 0 mirrors the checkbox.
                        checkedItems[0] = isChecked;
                    }
                })
                .setNeutralButton("拒绝", (dialogInterface, which) -> finish()).create();
        // A positive button with a null listener is added so the button exists; the real handler
        // is attached after showing, because a builder-set listener would dismiss the dialog on
        // every click.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", (DialogInterface.OnClickListener) null);
        // 显示后再设置点击事件，未勾选时对话框不会自动关闭
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been shown, hence wiring
                // it in onShow.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(checkedItems[0]){
                            sp.edit().putBoolean("FIRST_START",false).apply();
                            startActivity(new Intent(MainActivity.this, WebActivity.class));
                            finish();
                        }else{
                            // Unticked: only a toast is shown, and the dialog stays open.
                            Toast.makeText(MainActivity.this, "请先同意隐私协议", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        dialog.getWindow().setBackgroundDrawable(gd);
        dialog.show();
    }
}
