/*
 * Shows the check-app layout with two controls. The close image dismisses the screen, and the
 * go-to-app button logs an analytics event and restarts MainActivity with the start page set to
 * "check_app".
 */
package com.jalderix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.metrica.YandexMetrica;

public final class CheckAppActivity extends AppCompatActivity {
    private ImageView mCloseBtn;
    private Button mGotoAppBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_app);
        // findViewById returns null if the layout lacks these ids, and the setOnClickListener
        // calls below would then throw.
        mCloseBtn = this.findViewById(R.id.btn_close);
        this.mGotoAppBtn = this.findViewById(R.id.btn_goto_app);

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // finish closes only this activity; no event is reported and no start page is
                // written.
                finish();
            }
        });

        mGotoAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                YandexMetrica.reportEvent("uninstall app dialog, clean button");
                StartPageLauncher.launchStartPage(CheckAppActivity.this, "check_app");
            }
        });
    }
}
