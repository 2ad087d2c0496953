/*
 * Shows four subscription plans (one, three, six and twelve months) from the RevenueCat Purchases
 * SDK, lets the user buy one, restore earlier purchases or open the subscription management page,
 * and marks each plan with a lock icon. onCreate binds views and wires the restore link. Each
 * onResume asks for purchaser info, which sets the manage and restore links and the locks, and for
 * offerings, which showScreen turns into prices, descriptions and purchase buttons through
 * setupPackageButton. A purchase or restore sets disableBack, makes the window untouchable and
 * shows pbMakePurchase, and the matching callbacks undo all three. The UI language comes from a
 * stored preference applied in attachBaseContext.
 */
package com.eltevex.taximeter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds view references bound once in onCreate plus the in-progress flag. SDK callbacks, timers
 * and click handlers all write to the same views, so the busy state (disableBack, untouchable
 * window, visible spinner) is always set and cleared as a group.
 */
public class PurchaseActivity extends AppCompatActivity {


    /**
     * Per-plan labels, filled by showScreen from the matching package or set to placeholder or
     * error text. tvResumeSubscription doubles as the restore-purchases link, and its enabled
     * state and text drive the restore flow.
     */
    TextView tvDescription, tv1MonthDescription, tv3MonthDescription, tv6MonthDescription, tv1YearDescription, tv1MonthPrice, tv3MonthPrice, tv6MonthPrice, tv1YearPrice, tv1MonthDuration, tv3MonthDuration, tv6MonthDuration, tv1YearDuration, tvResumeSubscription;
    /**
     * Link to the subscription management page. It is enabled, with a click handler, only when
     * purchaser info carries a management URL.
     */
    TextView tvManageSubscription;
    /**
     * Purchase buttons, one per plan. setupPackageButton stores each label in the button's tag and
     * sets its click handler once a package is found, and showLoading toggles the button while a
     * purchase runs.
     */
    Button btnPurchase1Month, btnPurchase3Month, btnPurchase6Month, btnPurchase1Year;
    /**
     * Close icon. Tapping it follows the same path as the system back key.
     */
    ImageView ivClose;

    // Obtain the FirebaseAnalytics instance.
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Intent extra naming the caller. onBackPressed returns to MainActivity only when this equals
     * "MainActivity"; any other value, including null, leads to SettingsActivity.
     */
    String started_from;

    /**
     * True while a purchase or restore is in flight, and onBackPressed does nothing while it is
     * set. Every path that sets it also makes the window untouchable, and every completion path
     * clears both.
     */
    private boolean disableBack = false;
    /**
     * Spinner shown over the screen during a purchase or restore. onCreate hides it at start.
     */
    private ProgressBar pbMakePurchase;

    /**
     * Applies the user's stored language before any resources load. The preference holds a tag
     * such as "en_US", which is split on the underscore into language and country. It is read from
     * newBase because the activity's own context is not attached yet, and "en_US" is the value
     * used when the key is missing.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        SharedPreferences stored_preferences = newBase.getSharedPreferences("com.eltevex.taximeter_preferences", MODE_PRIVATE);

        String stored_language = stored_preferences.getString("language", "en_US");

        // Example: "en_US" gives ["en", "US"] and a Locale for English in the US. "pt_BR_x" gives
        // three parts and "fr" gives one, and both fall back to the device default.
        String[] temp = stored_language.split("_");

        Locale locale;

        // Only an exact language_country pair is used. Any other shape keeps the device locale
        // rather than building a partial Locale.
        if (temp.length == 2) {

            String language = temp[0];
            String country = temp[1];
            locale = new Locale(language, country);

            // Both branches pass the base context and the chosen locale to ContextWrapper.wrap and
            // attach the result through the superclass.
            super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
        } else {
            locale = Locale.getDefault();
            super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
        }
    }


    // This will set the ActionBar in the activity.
    private void setupActionBar() {
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Binds every view, sets the initial spinner and restore-link states, and wires the close and
     * restore handlers. Plan data is loaded in onResume, not here, so it refreshes each time the
     * screen returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Plays the enter/exit animation pair on arriving at this screen; onBackPressed plays the
        // right-hand pair when leaving.
        overridePendingTransition(R.anim.enter, R.anim.exit);

        setContentView(R.layout.activity_purchase);
        setupActionBar();
        pbMakePurchase = findViewById(R.id.pbMakePurchase);
        // The spinner stays hidden until a purchase or restore starts.
        pbMakePurchase.setVisibility(View.GONE);
        //Initialize the Firebase Analytics instance, preferring the one stored on the Application class
        if (((Taximeter) getApplication()).getFirebaseAnalytics() != null) {
            // Uses the analytics instance held by the application object when it has one, and
            // otherwise falls back to FirebaseAnalytics.getInstance for this context.
            mFirebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
        } else {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Because the close icon goes through onBackPressed, it is also ignored while
                // disableBack is set.
                onBackPressed();

            }
        });


        // Buttons keep their layout text and have no click handler until showScreen finds a
        // package for them.
        btnPurchase1Month = findViewById(R.id.btnPurchase1Month);
        btnPurchase3Month = findViewById(R.id.btnPurchase3Month);
        btnPurchase6Month = findViewById(R.id.btnPurchase6Month);
        btnPurchase1Year = findViewById(R.id.btnPurchase1Year);


        tvDescription = findViewById(R.id.tvDescription);
        tv1MonthDuration = findViewById(R.id.tv1MonthDuration);
        tv3MonthDuration = findViewById(R.id.tv3MonthDuration);
        tv6MonthDuration = findViewById(R.id.tv6MonthDuration);
        tv1YearDuration = findViewById(R.id.tv1YearDuration);

        tv1MonthPrice = findViewById(R.id.tv1MonthPrice);
        tv3MonthPrice = findViewById(R.id.tv3MonthPrice);
        tv6MonthPrice = findViewById(R.id.tv6MonthPrice);
        tv1YearPrice = findViewById(R.id.tv1YearPrice);

        tv1MonthDescription = findViewById(R.id.tv1MonthDescription);
        tv3MonthDescription = findViewById(R.id.tv3MonthDescription);
        tv6MonthDescription = findViewById(R.id.tv6MonthDescription);
        tv1YearDescription = findViewById(R.id.tv1YearDescription);

        tvResumeSubscription = findViewById(R.id.tvResumeSubscription);
        // The restore link starts disabled and grey. onResume enables it only when purchaser info
        // shows none of the four entitlements active.
        tvResumeSubscription.setEnabled(false);
        tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));

        tvResumeSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler acts only while the link is enabled, and it disables the link just
                // below, so a second tap during the request does nothing.
                if (tvResumeSubscription.isEnabled()) {
                    // Enters the busy state: back is ignored, the window stops taking touches and
                    // the spinner appears. The timer callbacks below undo each of these.
                    disableBack = true;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
                    pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
                    pbMakePurchase.setVisibility(View.VISIBLE);

                    tvResumeSubscription.setText("Connecting server...");
                    tvResumeSubscription.setEnabled(false);
                    // Restore purchases
                    Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
                        @Override
                        public void onReceived(@NonNull PurchaserInfo purchaserInfo) {

                            // Success means the restored purchaser info lists at least one active
                            // subscription, whatever its entitlement. An empty list is reported as
                            // a failed restore.
                            boolean tempSubscribed = false;
                            tvResumeSubscription.setEnabled(false);

                            if (!purchaserInfo.getActiveSubscriptions().isEmpty()) {
                                tempSubscribed = true;
                                tvResumeSubscription.setText("Successfully restore purchase");
                            } else {
                                tempSubscribed = false;
                                tvResumeSubscription.setText("Unsuccessfully restore purchase");
                            }


                            // tempSubscribed is reassigned above, so the anonymous classes below
                            // cannot capture it. This effectively final copy carries the result
                            // into the timer.
                            boolean tempSubscribedLocal = tempSubscribed;
                            // The status text stays visible for 1000 ms before the link resets.
                            // Timer tasks run on the timer's own background thread, so the view
                            // updates are posted back with runOnUiThread.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {

                                            // Resets the link label and re-enables it whatever the
                                            // outcome, then leaves the busy state: spinner hidden,
                                            // touches restored, back allowed.
                                            tvResumeSubscription.setText("Restore Purchases");
                                            tvResumeSubscription.setEnabled(true);
                                            int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
                                            pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                            DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
                                            pbMakePurchase.setVisibility(View.GONE);
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            disableBack = false;

                                            // The toast repeats the outcome from the captured
                                            // copy, since tempSubscribed itself cannot be read
                                            // here.
                                            if (tempSubscribedLocal) {
                                                Toast toast = Toast.makeText(PurchaseActivity.this, "Successfully restore purchase.", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            } else {
                                                Toast toast = Toast.makeText(PurchaseActivity.this, "Unsuccessfully restore purchase.", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }, 1000);

                        }

                        @Override
                        public void onError(@NonNull PurchasesError purchasesError) {

                            // On failure the link shows an error text for the same 1000 ms. The
                            // SDK message is logged and kept in errorStr so the anonymous timer
                            // classes can capture it.
                            tvResumeSubscription.setEnabled(false);
                            tvResumeSubscription.setText("Error restoring purchase");
                            Log.e("Purchases Sample", purchasesError.getMessage());

                            String errorStr = purchasesError.getMessage();
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Same recovery as the success path, followed by a
                                            // toast carrying the SDK's error message.
                                            tvResumeSubscription.setText("Restore Purchases");
                                            tvResumeSubscription.setEnabled(true);
                                            int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
                                            pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                            DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
                                            pbMakePurchase.setVisibility(View.GONE);
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            disableBack = false;

                                            Toast toast = Toast.makeText(PurchaseActivity.this, "Error restoring purchase, Error: " + errorStr, Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    });
                                }
                            }, 1000);
                        }
                    });
                }
            }
        });

        // The manage link keeps its layout state until onResume or a purchase result decides
        // whether a management URL exists.
        tvManageSubscription = findViewById(R.id.tvManageSubscription);


        //Get intent to verify if the intent comes from MainActivity or SettingsActivity
        started_from = getIntent().getStringExtra("started_from");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


    }


    /**
     * Leaves the screen by explicitly starting the caller's screen. While disableBack is set the
     * whole method does nothing, so neither navigation nor the superclass back handling happens
     * during a purchase or restore.
     */
    @Override
    public void onBackPressed() {

        Intent intent;

        if (!disableBack) {

            // started_from is checked for null before comparing. Anything other than
            // "MainActivity" goes to SettingsActivity in a fresh task, because NEW_TASK plus
            // CLEAR_TASK clears the existing task before starting it.
            if (started_from != null && started_from.equals("MainActivity")) {
                intent = new Intent(this, MainActivity.class);

            } else {
                intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            // finish runs first. The next screen is then started with the right-hand exit/enter
            // animation pair, and super.onBackPressed runs last on this already-finishing
            // activity.
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
            super.onBackPressed();

        }
    }


    /**
     * Refreshes state each time the screen comes forward, using two independent SDK requests.
     * Purchaser info sets the manage and restore links and the lock icons, and offerings fill the
     * plan rows through showScreen. Neither request waits for the other, so their callbacks may
     * arrive in either order.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                // The manage link is enabled only when the SDK reports a management URL. The click
                // handler reads the URL from this purchaserInfo snapshot, not from a fresh fetch.
                if (purchaserInfo.getManagementURL() != null) {

                    tvManageSubscription.setEnabled(true);
                    tvManageSubscription.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_pressed));

                    tvManageSubscription.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                // ACTION_VIEW opens the URL in whatever app handles it. If no such
                                // app exists, the exception is only printed and the user sees
                                // nothing.
                                startActivity(new Intent(Intent.ACTION_VIEW, purchaserInfo.getManagementURL()));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });


                } else {
                    tvManageSubscription.setEnabled(false);
                    tvManageSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
                }


                // Entitlements are looked up by four identifiers that match the offering
                // identifiers used in showScreen. get returns null for an identifier that is
                // absent from the map, so each check tests for null before calling isActive.
                EntitlementInfo entitlement1Month = purchaserInfo.getEntitlements().get("taximeter.subscription.1month");
                EntitlementInfo entitlement3Months = purchaserInfo.getEntitlements().get("taximeter.subscription.3months");
                EntitlementInfo entitlement6Months = purchaserInfo.getEntitlements().get("taximeter.subscription.6months");
                EntitlementInfo entitlement1Year = purchaserInfo.getEntitlements().get("taximeter.subscription.12months");


                // Restore is offered only when none of the four entitlements is active. Example:
                // if only the 3-month entitlement is active, the whole condition is true, so the
                // link is disabled and greyed out.
                if ((entitlement1Month != null && entitlement1Month.isActive()) || (entitlement3Months != null && entitlement3Months.isActive()) || (entitlement6Months != null && entitlement6Months.isActive()) || (entitlement1Year != null && entitlement1Year.isActive())) {

                    tvResumeSubscription.setEnabled(false);
                    tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
                } else {
                    tvResumeSubscription.setEnabled(true);
                    tvResumeSubscription.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_pressed));

                }


                // Each plan row gets an open padlock in the unlock color when its own entitlement
                // is active, and a closed padlock in the lock color otherwise, including when the
                // entitlement is missing.
                ImageView lock1Month = findViewById(R.id.ivLock1Month);
                if (entitlement1Month != null && entitlement1Month.isActive()) {
                    lock1Month.setImageResource(R.drawable.ic_baseline_lock_open_24);
                    lock1Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
                } else {
                    lock1Month.setImageResource(R.drawable.ic_baseline_lock_24);
                    lock1Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
                }

                ImageView lock3Month = findViewById(R.id.ivLock3Month);
                if (entitlement3Months != null && entitlement3Months.isActive()) {
                    lock3Month.setImageResource(R.drawable.ic_baseline_lock_open_24);
                    lock3Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
                } else {
                    lock3Month.setImageResource(R.drawable.ic_baseline_lock_24);
                    lock3Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
                }

                ImageView lock6Month = findViewById(R.id.ivLock6Month);
                if (entitlement6Months != null && entitlement6Months.isActive()) {
                    lock6Month.setImageResource(R.drawable.ic_baseline_lock_open_24);
                    lock6Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
                } else {
                    lock6Month.setImageResource(R.drawable.ic_baseline_lock_24);
                    lock6Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
                }

                ImageView lock1Year = findViewById(R.id.ivLock1Year);
                if (entitlement1Year != null && entitlement1Year.isActive()) {
                    lock1Year.setImageResource(R.drawable.ic_baseline_lock_open_24);
                    lock1Year.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
                } else {
                    lock1Year.setImageResource(R.drawable.ic_baseline_lock_24);
                    lock1Year.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
                }

            }


            @Override
            public void onError(@NonNull PurchasesError purchasesError) {

                // When purchaser info cannot be fetched, both links are disabled and every plan
                // row shows error text with a disabled Buy button.
                Log.e("Purchases Sample", purchasesError.getMessage());
                tvResumeSubscription.setEnabled(false);
                tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
                tvManageSubscription.setEnabled(false);
                tvManageSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
                btnPurchase1Month.setText("Buy");
                btnPurchase1Month.setEnabled(false);

                btnPurchase3Month.setText("Buy");
                btnPurchase3Month.setEnabled(false);

                btnPurchase6Month.setText("Buy");
                btnPurchase6Month.setEnabled(false);

                btnPurchase1Year.setText("Buy");
                btnPurchase1Year.setEnabled(false);

                tvDescription.setText("Error loading products");
                tv1MonthDescription.setText("Error loading products");
                tv3MonthDescription.setText("Error loading products");
                tv6MonthDescription.setText("Error loading products");
                tv1YearDescription.setText("Error loading products");

                tv1MonthDuration.setText("Error loading products");
                tv3MonthDuration.setText("Error loading products");
                tv6MonthDuration.setText("Error loading products");
                tv1YearDuration.setText("Error loading products");

                tv1MonthPrice.setText("Error");
                tv3MonthPrice.setText("Error");
                tv6MonthPrice.setText("Error");
                tv1YearPrice.setText("Error");

            }
        });


        // The try covers only starting the request. Failures reported later arrive in onError,
        // which logs them and leaves the rows as they are.
        try {
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
                @Override
                public void onReceived(@NonNull Offerings offerings) {
                    // showScreen also handles a null offerings value by showing loading
                    // placeholders.
                    showScreen(offerings);
                }

                @Override
                public void onError(@NonNull PurchasesError purchasesError) {
                    Log.e("Purchases Sample", purchasesError.getMessage());
                }
            });
        } catch (Exception e) {

            // An exception while starting the request gets the same error treatment as a failed
            // purchaser info fetch, and its stack trace is printed.
            tvResumeSubscription.setEnabled(false);
            tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
            tvManageSubscription.setEnabled(false);
            tvManageSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
            btnPurchase1Month.setText("Buy");
            btnPurchase1Month.setEnabled(false);

            btnPurchase3Month.setText("Buy");
            btnPurchase3Month.setEnabled(false);

            btnPurchase6Month.setText("Buy");
            btnPurchase6Month.setEnabled(false);

            btnPurchase1Year.setText("Buy");
            btnPurchase1Year.setEnabled(false);

            tvDescription.setText("Error loading products");
            tv1MonthDescription.setText("Error loading products");
            tv3MonthDescription.setText("Error loading products");
            tv6MonthDescription.setText("Error loading products");
            tv1YearDescription.setText("Error loading products");

            tv1MonthDuration.setText("Error loading products");
            tv3MonthDuration.setText("Error loading products");
            tv6MonthDuration.setText("Error loading products");
            tv1YearDuration.setText("Error loading products");

            tv1MonthPrice.setText("Error");
            tv3MonthPrice.setText("Error");
            tv6MonthPrice.setText("Error");
            tv1YearPrice.setText("Error");

            e.printStackTrace();

        }


    }


    /**
     * Fills each plan row from its own offering. The offering is looked up by identifier, and one
     * specific package is taken from it: monthly, three-month, six-month or annual. A missing
     * offering only logs and leaves that row as it was. A present offering with a missing package
     * still goes through setupPackageButton, which logs as well.
     */
    private void showScreen(Offerings offerings) {
        // A null offerings value puts every row into a disabled Loading... state.
        if (offerings == null) {
            btnPurchase1Month.setText("Loading...");
            btnPurchase1Month.setEnabled(false);

            btnPurchase3Month.setText("Loading...");
            btnPurchase3Month.setEnabled(false);

            btnPurchase6Month.setText("Loading...");
            btnPurchase6Month.setEnabled(false);

            btnPurchase1Year.setText("Loading...");
            btnPurchase1Year.setEnabled(false);


            tvDescription.setText("Loading...");
            tv1MonthDescription.setText("Loading...");
            tv3MonthDescription.setText("Loading...");
            tv6MonthDescription.setText("Loading...");
            tv1YearDescription.setText("Loading...");

            tv1MonthDuration.setText("Loading...");
            tv3MonthDuration.setText("Loading...");
            tv6MonthDuration.setText("Loading...");
            tv1YearDuration.setText("Loading...");

            tv1MonthPrice.setText("Loading...");
            tv3MonthPrice.setText("Loading...");
            tv6MonthPrice.setText("Loading...");
            tv1YearPrice.setText("Loading...");

        } else {

            //1 MONTH
            final Offering offering1Month = offerings.getOffering("taximeter.subscription.1month");

            if (offering1Month != null) {
                // setupPackageButton runs before the null check because it handles a null package
                // itself.
                setupPackageButton(offering1Month.getMonthly(), btnPurchase1Month);

                if (offering1Month.getMonthly() != null) {

                    // The duration comes from a fixed string resource and the price from the
                    // product's own formatted price text.
                    tv1MonthDuration.setText(getString(R.string.stringMsg184));
                    tv1MonthPrice.setText(offering1Month.getMonthly().getProduct().getPrice());

                    // The description depends on the product's free trial period string: "P1W"
                    // selects the 7-day trial text, "P2W" the 14-day trial text, and any other
                    // value falls back to the product description. Example: a monthly product
                    // whose trial period is "P2W" shows includes_free_trial_14d.
                    if (offering1Month.getMonthly().getProduct().getFreeTrialPeriod().equals("P1W")) {
                        tv1MonthDescription.setText(getString(R.string.includes_free_trial_7d));
                    } else if (offering1Month.getMonthly().getProduct().getFreeTrialPeriod().equals("P2W")) {
                        tv1MonthDescription.setText(getString(R.string.includes_free_trial_14d));
                    } else {
                        tv1MonthDescription.setText(offering1Month.getMonthly().getProduct().getDescription());

                    }


                }


            } else {
                Log.e("Purchases", "Offering 1 Month, Error loading current offering");
            }


            //3 Month
            final Offering offering3Month = offerings.getOffering("taximeter.subscription.3months");

            if (offering3Month != null) {

                // The 3-month row takes the offering's three-month package, and the same trial
                // rule as the monthly row picks its description.
                setupPackageButton(offering3Month.getThreeMonth(), btnPurchase3Month);

                if (offering3Month.getThreeMonth() != null) {

                    tv3MonthDuration.setText(getString(R.string.stringMsg185));
                    tv3MonthPrice.setText(offering3Month.getThreeMonth().getProduct().getPrice());


                    if (offering3Month.getThreeMonth().getProduct().getFreeTrialPeriod().equals("P1W")) {
                        tv3MonthDescription.setText(getString(R.string.includes_free_trial_7d));
                    } else if (offering3Month.getThreeMonth().getProduct().getFreeTrialPeriod().equals("P2W")) {
                        tv3MonthDescription.setText(getString(R.string.includes_free_trial_14d));
                    } else {
                        tv3MonthDescription.setText(offering3Month.getThreeMonth().getProduct().getDescription());
                    }


                }


            } else {
                Log.e("Purchases", "Offering 3 MonthS, Error loading current offering");
            }


            //6 Month
            final Offering offering6Month = offerings.getOffering("taximeter.subscription.6months");

            if (offering6Month != null) {

                // The 6-month row takes the offering's six-month package, with the same trial
                // rule.
                setupPackageButton(offering6Month.getSixMonth(), btnPurchase6Month);

                if (offering6Month.getSixMonth() != null) {

                    tv6MonthDuration.setText(getString(R.string.stringMsg186));
                    tv6MonthPrice.setText(offering6Month.getSixMonth().getProduct().getPrice());

                    if (offering6Month.getSixMonth().getProduct().getFreeTrialPeriod().equals("P1W")) {
                        tv6MonthDescription.setText(getString(R.string.includes_free_trial_7d));
                    } else if (offering6Month.getSixMonth().getProduct().getFreeTrialPeriod().equals("P2W")) {
                        tv6MonthDescription.setText(getString(R.string.includes_free_trial_14d));
                    } else {
                        tv6MonthDescription.setText(offering6Month.getSixMonth().getProduct().getDescription());
                    }


                }


            } else {
                Log.e("Purchases", "Offering 6 Months, Error loading current offering");
            }


            //1 Year
            final Offering offering1Year = offerings.getOffering("taximeter.subscription.12months");

            if (offering1Year != null) {

                // The 1-year row takes the offering's annual package, with the same trial rule.
                setupPackageButton(offering1Year.getAnnual(), btnPurchase1Year);

                if (offering1Year.getAnnual() != null) {

                    tv1YearDuration.setText(getString(R.string.stringMsg187));
                    tv1YearPrice.setText(offering1Year.getAnnual().getProduct().getPrice());

                    if (offering1Year.getAnnual().getProduct().getFreeTrialPeriod().equals("P1W")) {
                        tv1YearDescription.setText(getString(R.string.includes_free_trial_7d));
                    } else if (offering1Year.getAnnual().getProduct().getFreeTrialPeriod().equals("P2W")) {
                        tv1YearDescription.setText(getString(R.string.includes_free_trial_14d));
                    } else {
                        tv1YearDescription.setText(offering1Year.getAnnual().getProduct().getDescription());
                    }


                }


            } else {
                Log.e("Purchases", "Offering 1 Year, Error loading current offering");
            }
            // The header description comes from the annual product only. Without an annual package
            // it keeps its layout text.
            if (offering1Year != null && offering1Year.getAnnual() != null) {
                tvDescription.setText(offering1Year.getAnnual().getProduct().getDescription());
            }


        }


    }


    /**
     * Gives a plan button its label and purchase handler. The label is stored in the tag before
     * showLoading runs, because showLoading(false) reads the button text back from the tag. A null
     * package leaves the button without a handler and only logs.
     */
    private void setupPackageButton(final Package aPackage, final Button button) {
        if (aPackage != null) {
            button.setTag(getString(R.string.stringMsg182));
            showLoading(button, false);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap starts makePurchase with this row's package. The button is passed
                    // along so its label can be restored when the purchase completes.
                    makePurchase(aPackage, button);

                }
            });
        } else {
            Log.e("Purchases Sample", "Error loading package");
        }
    }

    /**
     * Switches a plan button between busy and idle. Busy shows Loading... and disables the button;
     * idle restores the label saved in the tag and enables it. The cast requires the tag to be a
     * String, as setupPackageButton sets it.
     */
    private void showLoading(Button button, boolean purchasing) {
        String str = "Loading...";
        if (purchasing) {
            button.setText(str);
        } else {
            str = (String) button.getTag();
            button.setText(str);
        }
        // Enabled is the inverse of purchasing, so a busy button cannot be tapped again.
        button.setEnabled(!purchasing);

    }


    /**
     * Starts a purchase of one package and keeps the screen busy until the SDK answers. The tapped
     * button shows Loading..., back and touches are blocked, the spinner appears and both links
     * are disabled. Success hands the new purchaser info to checkForProEntitlement, which clears
     * the busy state; failure re-fetches purchaser info, which resets the links and clears it.
     */
    private void makePurchase(final Package packageToPurchase, final Button button) {
        showLoading(button, true);

        disableBack = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
        pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
        pbMakePurchase.setVisibility(View.VISIBLE);
        tvManageSubscription.setEnabled(false);
        tvManageSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
        tvResumeSubscription.setEnabled(false);
        tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
        // purchasePackage receives this activity along with the package. The listener below
        // handles both outcomes.
        Purchases.getSharedInstance().purchasePackage(PurchaseActivity.this, packageToPurchase, new MakePurchaseListener() {
            @Override
            public void onCompleted(@NonNull Purchase purchase, @NonNull PurchaserInfo purchaserInfo) {
                // The button returns to its saved label before checkForProEntitlement refreshes
                // the links, the locks and the busy state.
                showLoading(button, false);
                checkForProEntitlement(purchaserInfo);
                // The event name is "a_" plus the class's simple name plus "_Purchases_success: "
                // plus the package's offering. The bundle stores the package identifier under the
                // class name as key.
                if (mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(PurchaseActivity.class.getSimpleName(), "Purchases success: " + packageToPurchase.getIdentifier());
                    mFirebaseAnalytics.logEvent("a_" + PurchaseActivity.class.getSimpleName() + "_Purchases_success: " + packageToPurchase.getOffering(), bundle);
                }


            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError, boolean cancelled) {
                // A cancellation by the user is neither logged nor sent to analytics. On this
                // error path the event name ends with the package identifier and the bundle holds
                // the offering, the reverse of the success event.
                if (!cancelled) {
                    Log.e("Purchases Sample", purchasesError.getMessage());
                    if (mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(PurchaseActivity.class.getSimpleName(), "Purchases error: " + packageToPurchase.getOffering());
                        mFirebaseAnalytics.logEvent("a_" + PurchaseActivity.class.getSimpleName() + "_Purchases_Error: " + packageToPurchase.getIdentifier(), bundle);
                    }

                }


                // Purchaser info is fetched again after every failure, cancelled or not, so the
                // links reflect the current state. Unlike onResume, the restore link here is
                // enabled when the active-subscription list is empty rather than by checking the
                // four entitlements, and the lock icons are not updated.
                Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
                    @Override
                    public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                        if (purchaserInfo.getManagementURL() != null) {

                            tvManageSubscription.setEnabled(true);
                            tvManageSubscription.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_pressed));

                            tvManageSubscription.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, purchaserInfo.getManagementURL()));
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });


                        } else {
                            tvManageSubscription.setEnabled(false);
                            tvManageSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
                        }


                        if (!purchaserInfo.getActiveSubscriptions().isEmpty()) {
                            tvResumeSubscription.setEnabled(false);
                            tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
                        } else {
                            tvResumeSubscription.setEnabled(true);
                            tvResumeSubscription.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_pressed));

                        }
                        // The busy state is left only after both links have been set.
                        int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
                        pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
                        pbMakePurchase.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        disableBack = false;

                    }

                    @Override
                    public void onError(@NonNull PurchasesError purchasesError) {
                        // If the refresh fails too, the busy state is still cleared, while both
                        // links stay disabled as makePurchase left them.
                        int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
                        pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
                        pbMakePurchase.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        Log.e("Purchases Sample", purchasesError.getMessage());
                        disableBack = false;

                    }
                });


            }
        });


    }


    /**
     * Applies fresh purchaser info after a successful purchase. It sets the manage link from the
     * management URL, and the restore link and lock icons from the four entitlements using the
     * same rules as onResume. It then ends the busy state that makePurchase began.
     */
    private void checkForProEntitlement(PurchaserInfo purchaserInfo) {

        if (purchaserInfo.getManagementURL() != null) {

            tvManageSubscription.setEnabled(true);
            tvManageSubscription.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_pressed));

            tvManageSubscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, purchaserInfo.getManagementURL()));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });


        } else {
            tvManageSubscription.setEnabled(false);
            tvManageSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
        }


        // Same identifiers and null checks as in onResume.
        EntitlementInfo entitlement1Month = purchaserInfo.getEntitlements().get("taximeter.subscription.1month");
        EntitlementInfo entitlement3Months = purchaserInfo.getEntitlements().get("taximeter.subscription.3months");
        EntitlementInfo entitlement6Months = purchaserInfo.getEntitlements().get("taximeter.subscription.6months");
        EntitlementInfo entitlement1Year = purchaserInfo.getEntitlements().get("taximeter.subscription.12months");


        // Example: purchaser info whose 12months entitlement is active makes this condition true,
        // so the restore link is disabled, and further down only ivLock1Year gets the open
        // padlock.
        if ((entitlement1Month != null && entitlement1Month.isActive()) || (entitlement3Months != null && entitlement3Months.isActive()) || (entitlement6Months != null && entitlement6Months.isActive()) || (entitlement1Year != null && entitlement1Year.isActive())) {

            tvResumeSubscription.setEnabled(false);
            tvResumeSubscription.setTextColor(getResources().getColor(R.color.colorButtonNoteActivity));
        } else {
            tvResumeSubscription.setEnabled(true);
            tvResumeSubscription.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_pressed));

        }


        ImageView lock1Month = findViewById(R.id.ivLock1Month);
        if (entitlement1Month != null && entitlement1Month.isActive()) {
            lock1Month.setImageResource(R.drawable.ic_baseline_lock_open_24);
            lock1Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
        } else {
            lock1Month.setImageResource(R.drawable.ic_baseline_lock_24);
            lock1Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
        }

        ImageView lock3Month = findViewById(R.id.ivLock3Month);
        if (entitlement3Months != null && entitlement3Months.isActive()) {
            lock3Month.setImageResource(R.drawable.ic_baseline_lock_open_24);
            lock3Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
        } else {
            lock3Month.setImageResource(R.drawable.ic_baseline_lock_24);
            lock3Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
        }

        ImageView lock6Month = findViewById(R.id.ivLock6Month);
        if (entitlement6Months != null && entitlement6Months.isActive()) {
            lock6Month.setImageResource(R.drawable.ic_baseline_lock_open_24);
            lock6Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
        } else {
            lock6Month.setImageResource(R.drawable.ic_baseline_lock_24);
            lock6Month.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
        }

        ImageView lock1Year = findViewById(R.id.ivLock1Year);
        if (entitlement1Year != null && entitlement1Year.isActive()) {
            lock1Year.setImageResource(R.drawable.ic_baseline_lock_open_24);
            lock1Year.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
        } else {
            lock1Year.setImageResource(R.drawable.ic_baseline_lock_24);
            lock1Year.setColorFilter(ContextCompat.getColor(PurchaseActivity.this, R.color.lock_color), PorterDuff.Mode.SRC_IN);
        }

        // This is the step that ends a successful purchase: touches and the back key work again
        // only once it runs.
        int color = ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite);
        pbMakePurchase.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(pbMakePurchase.getIndeterminateDrawable(), ContextCompat.getColor(PurchaseActivity.this, R.color.fontColorWhite));
        pbMakePurchase.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        disableBack = false;

    }


}
