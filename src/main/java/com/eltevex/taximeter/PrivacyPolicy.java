package com.eltevex.taximeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's privacy policy. Back goes to MainActivity when started from it ("started_from"
 * = "MainActivity"), else to SettingsActivity, as PurchaseActivity does.
 */
public class PrivacyPolicy extends AppCompatActivity {

    String started_from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        started_from = getIntent().getStringExtra("started_from");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        if (started_from != null && started_from.equals("MainActivity")) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
        super.onBackPressed();
    }
}
