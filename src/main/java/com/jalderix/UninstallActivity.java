/*
 * Shows the uninstall dialog layout with the package string from the launching intent. The close
 * image dismisses it, and the go-to-app button logs an analytics event and restarts MainActivity
 * on the "junkFiles" start page.
 */
package com.jalderix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.metrica.YandexMetrica;

public final class UninstallActivity extends AppCompatActivity {
    private ImageView mCloseBtn;
    private Button mGotoAppBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall);
        this.mCloseBtn = this.findViewById(R.id.btn_close);
        this.mGotoAppBtn = this.findViewById(R.id.btn_goto_app);

        this.mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Closes only this dialog; no analytics event is reported.
                UninstallActivity.this.finish();
            }
        });

        TextView labelView = this.findViewById(R.id.label_package);
        // The "package" extra is shown as given; if the intent has no such extra, getStringExtra
        // returns null and the label shows empty text.
        labelView.setText(this.getIntent().getStringExtra("package"));

        this.mGotoAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                YandexMetrica.reportEvent("uninstall app dialog, clean button");
                StartPageLauncher.launchStartPage(UninstallActivity.this, "junkFiles");
            }
        });
    }
}
