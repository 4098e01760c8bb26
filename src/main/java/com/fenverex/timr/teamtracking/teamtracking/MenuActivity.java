/*
 * Base menu screen whose start, stop, resume, pause, delete, add and status buttons are all
 * handled by the subclass's onClick. On every resume, each action button is enabled according to
 * isEnabled with a fixed index, and location updates are registered. On pause, those updates are
 * unregistered unless navigateDeeper is true.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;

public abstract class MenuActivity extends SherlockFragmentActivity implements View.OnClickListener {

    Button btnStart;
    Button btnStop;
    Button btnResume;
    Button btnPause;
    Button btnDelete;
    Button btnAdd;
    /**
     * When true, onPause leaves location updates registered, so they stay active while a further
     * screen is opened.
     */
    protected boolean navigateDeeper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_tracking_menu);

        btnStart = (Button) findViewById(R.id.menu_btn_start);
        btnStart.setOnClickListener(this);

        btnStop = (Button) findViewById(R.id.menu_btn_stop);
        btnStop.setOnClickListener(this);

        btnResume = (Button) findViewById(R.id.menu_btn_resume);
        btnResume.setOnClickListener(this);

        btnPause = (Button) findViewById(R.id.menu_btn_pause);
        btnPause.setOnClickListener(this);

        btnDelete = (Button) findViewById(R.id.menu_btn_delete);
        btnDelete.setOnClickListener(this);

        btnAdd = (Button) findViewById(R.id.menu_btn_add);
        btnAdd.setOnClickListener(this);

        findViewById(R.id.menu_btn_status).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button indexes passed to isEnabled: 1 start, 2 stop, 3 resume, 4 pause, 5 delete, 6 add.
        // The status button is never disabled here.
        btnStart.setEnabled(isEnabled(1));
        btnStop.setEnabled(isEnabled(2));
        btnResume.setEnabled(isEnabled(3));
        btnPause.setEnabled(isEnabled(4));
        btnDelete.setEnabled(isEnabled(5));
        btnAdd.setEnabled(isEnabled(6));

        TimrApplication application = (TimrApplication) getApplication();
        if (!application.isLocationServiceRegistered()) {
            application.registerLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!navigateDeeper) {
            TimrApplication application = (TimrApplication) getApplication();
            if (application.isLocationServiceRegistered()) {
                application.unregisterLocationUpdates();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, including the up button, closes the menu.
        finish();
        return true;
    }

    /**
     * Receives a button index from onResume and decides whether that button is enabled.
     */
    protected abstract boolean isEnabled(int btn);
}
