/*
 * Settings screen built entirely in code. onCreate calls buildFeedbackLayout, which assembles a
 * vertical layout holding a feedback form and a privacy-policy link and installs it as the content
 * view. The submit button only checks that both fields are non-empty and shows a toast; the
 * entered text is not sent or stored. The privacy link opens a viewer on a URL built from the
 * PRODUCT meta-data value that getProductName reads.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    private void buildFeedbackLayout() {
        // Density converts dp to pixels, so 15 dp becomes 45 px at density 3.0; the title's top
        // padding of 80 is raw pixels and is not scaled.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(15*density), 0, 0, (int)(100*density));
        TextView feedbackTitle = new TextView(this);
        feedbackTitle.setText("问题反馈");
        feedbackTitle.setPadding(0, 80, 0, (int) (15*density));
        layout.addView(feedbackTitle);

        LinearLayout inputLayout = new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(inputLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView problemLabel = new TextView(this);
        problemLabel.setText("问题描述：  ");
        inputLayout.addView(problemLabel);

        // Both EditTexts share these params with weight 1, so they split the row's width left over
        // after the two labels equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        final EditText problemInput = new EditText(this);
        inputLayout.addView(problemInput, params);

        TextView contactLabel = new TextView(this);
        contactLabel.setText("   联系方式：  ");
        inputLayout.addView(contactLabel);

        final EditText contactInput = new EditText(this);
        inputLayout.addView(contactInput, params);

        Button submit = new Button(this);
        submit.setText("提交");
        layout.addView(submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "";
                // Each field must hold at least one character, and whitespace-only text counts as
                // filled.
                if(problemInput.getText().length() > 0 && contactInput.getText().length() > 0)
                {
                    message = "谢谢反馈";
                }
                else
                {
                    message = "请正确完整填写反馈信息";
                }
                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

        TextView privacy = new TextView(this);
        privacy.setText("查看隐私政策");
        privacy.setPadding(0, (int) (15*density), 0, 0);
        privacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        layout.addView(privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("settings", "onclick");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // If getProductName returns null, string concatenation puts the literal "null"
                // into the page name.
                intent.setData(Uri.parse("http://product.example/privacy/" + getProductName(SettingsActivity.this) + ".html"));
                startActivity(intent);
            }
        });

        setContentView(layout);
    }

    /**
     * Reads the PRODUCT string from the application's meta-data. Any exception, including a null
     * metaData bundle, is printed and the method returns null; a missing key also gives null
     * through Bundle.getString.
     */
    public static String getProductName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the UI after super.onCreate so the activity is initialized before setContentView
        // runs.
        buildFeedbackLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
