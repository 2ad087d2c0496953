/*
 * Shows the saved trips as a list in which each row shows a number, the date, distance, duration,
 * price, how long ago the trip ended and a picture. Rows are numbered in reverse, so the first
 * item gets the highest number. Tapping a row opens the trip detail screen. The three-dot button
 * opens a menu with route, print and delete actions. Printing builds receipt text and writes it to
 * the Bluetooth socket kept in MainActivity through Print, and deleting calls a static
 * DetailsActivity method and then reloads the list. Every handler reads shared state straight from
 * the host DetailsActivity: the click sound, formatters, units, currency, subscription flag and
 * analytics.
 */
package com.eltevex.taximeter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.eltevex.taximeter.printer.Print;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Needs a DetailsActivity rather than any Context, because row handlers read its public fields and
 * call its static delete and reload helpers.
 */
public class DetailsActivityRecyclerViewAdapter extends RecyclerView.Adapter<DetailsActivityRecyclerViewAdapter.DetailsActivityViewHolder> {
    /**
     * Corner radius in pixels for Glide's RoundedCorners transform, equal to 6 dp. The constructor
     * sets it and each new view holder sets it again from its own view's context.
     */
    int roundCornerValue;
    DetailsActivity detailsActivity;
    /**
     * Stored as given, without a copy, so a caller that changes the same list must still notify
     * the adapter before rows update.
     */
    private ArrayList<DrivingItems> arrayListDrivingItems;

    public DetailsActivityRecyclerViewAdapter(ArrayList<DrivingItems> arrayList, DetailsActivity detailsActivity) {
        arrayListDrivingItems = arrayList;
        this.detailsActivity = detailsActivity;
        // Computed before any row binds, since bind passes this radius to Glide.
        roundCornerValue = dp2px(detailsActivity, 6);
    }

    /**
     * Converts density-independent pixels to physical pixels using the display density. For
     * example, at density 2.0, 6 dp gives 6*2.0+0.5 = 12.5, which truncates to 12. At density 1.5
     * it gives 9.5, which truncates to 9.
     */
    public int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel instead of
        // always rounding down.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public DetailsActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row layout's own layout params apply, and attachToRoot is
        // false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_row_item_driving,
                parent, false);
        return new DetailsActivityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DetailsActivityViewHolder holder, int position) {

        // The second argument is a display number counted from the end, not the adapter position.
        // With 5 items, position 0 is shown as 5 and position 4 as 1.
        holder.bind(arrayListDrivingItems.get(position), (arrayListDrivingItems.size()-position));

    }

    @Override
    public int getItemCount() {
        // The list must not be null, because the count and each bind read it directly.
        return arrayListDrivingItems.size();
    }

    /**
     * Swaps in a new list reference and rebinds every visible row. No diffing is done, so even a
     * one-item change redraws the whole list.
     */
    public void setDrivingItems(ArrayList<DrivingItems> arrayList) {
        arrayListDrivingItems = arrayList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list the adapter displays, not a copy.
     */
    public ArrayList<DrivingItems> getList() {
        return arrayListDrivingItems;
    }

    /**
     * Holds the row's widget references. Each one is looked up again with findViewById on every
     * bind rather than cached once in the constructor.
     */
    public class DetailsActivityViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llDelete;
        /**
         * Kept from the most recent bind only; each bind overwrites it.
         */
        String distanceString;
        String durationString;
        TextView textViewItemId, tvDate, tvDistance, tvDuration, tvPrice;
        RelativeTimeTextView tvWhen;
        ImageView ivDrivingPicture;
        RelativeLayout rlThreeDot;

        public DetailsActivityViewHolder(View itemView) {
            super(itemView);
            // Writes the adapter's shared radius field again from this row's context; the density
            // is the same, so the value does not change.
            roundCornerValue = dp2px(itemView.getContext(), 6);
        }

        /**
         * The position parameter is the reversed display number from onBindViewHolder. The
         * listeners below capture it together with drivingItems, so they act on the item bound
         * last.
         */
        public void bind(final DrivingItems drivingItems, int position) {
            // A new listener is set on each bind so that a recycled view never opens the trip it
            // showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the host's click sound at the host's chosen volume on both channels
                    // before navigating.
                    detailsActivity.mpClick.setVolume(detailsActivity.volClick, detailsActivity.volClick);
                    detailsActivity.mpClick.start();

                    // Opens the detail screen for this trip by id and also passes the display
                    // number. With request code 2, the host's onActivityResult receives the
                    // result.
                    Intent intent = new Intent(detailsActivity, DriveDetailsActivity.class);
                    intent.putExtra("id", drivingItems.getId());
                    intent.putExtra("recicle_view_position", position);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing detail screen on the back stack
                    // instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    detailsActivity.startActivityForResult(intent, 2);
                    // The enter and exit animations apply only when this is called right after
                    // starting the activity.
                    detailsActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            });

            textViewItemId = itemView.findViewById(R.id.tvId);
            // Shows the reversed display number, not the trip id.
            textViewItemId.setText(String.valueOf(position));

            tvDate = itemView.findViewById(R.id.tvDate);
            tvDate.setText(drivingItems.getDateString());

            tvDistance = itemView.findViewById(R.id.tvDistance);
            distanceString = drivingItems.getDistanceString();
            tvDistance.setText(distanceString);

            tvDuration = itemView.findViewById(R.id.tvDuration);
            durationString = drivingItems.getTotalTimeString();
            tvDuration.setText(durationString);

            tvPrice = itemView.findViewById(R.id.tvPrice);
            // The row price uses MainActivity's static currency and the host's decimal format. The
            // printed receipt below uses the host's own currency field instead.
            String priceString = MainActivity.currency + " " + detailsActivity.df.format(drivingItems.getPriceBD());
            tvPrice.setText(priceString);

            //Relative time , i.e. : 20 min. ago, ...
            tvWhen = itemView.findViewById(R.id.timestamp);
            // The widget shows the time elapsed since the trip's end timestamp and keeps it
            // updated.
            tvWhen.setReferenceTime(drivingItems.getEndDate());

            ivDrivingPicture = itemView.findViewById(R.id.ivDrivingPicture);
            // Loads whatever getNote returns as the row image, with rounded corners, a cross-fade
            // and a gray camera icon if loading fails. The signature is set to the current time,
            // so every bind uses a new cache key and the image is fetched again instead of reused
            // from Glide's cache.
            Glide.with(itemView).load(drivingItems.getNote()).apply(RequestOptions
                            .bitmapTransform(new RoundedCorners(roundCornerValue)))
                    .transition(new DrawableTransitionOptions().crossFade())
                    .error(R.drawable.ic_baseline_camera_alt_24_gray)
                    .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                    .into(ivDrivingPicture);

            rlThreeDot = itemView.findViewById(R.id.rlThreeDot);
            rlThreeDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new menu dialog is built on each tap, and its child views are looked up
                    // from the dialog after setContentView.
                    final Dialog alert = new Dialog(detailsActivity);
                    // Android requires window features to be requested before the content view is
                    // set.
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A transparent window background lets the custom layout's own shape show.
                    // requireNonNull throws at once if the dialog has no window.
                    Objects.requireNonNull(alert.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                    alert.setContentView(R.layout.dialog_driving_menu);

                    LinearLayout llRoute = alert.findViewById(R.id.llRoute);

                    // A trip with a null or zero start date has no route to show, so the route
                    // entry is hidden. The same test later chooses between the full and the short
                    // receipt.
                    if ((drivingItems.getStartDate() != null) && (drivingItems.getStartDate() != 0L)) {
                        llRoute.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(detailsActivity, DriveDetailsActivity.class);
                                intent.putExtra("id", drivingItems.getId());
                                intent.putExtra("recicle_view_position", position);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                detailsActivity.startActivityForResult(intent, 2);
                                detailsActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                                alert.dismiss();
                            }
                        });
                    } else {
                        // GONE also frees the row's space, so the remaining menu entries close up.
                        llRoute.setVisibility(View.GONE);
                    }

                    LinearLayout llPrint = alert.findViewById(R.id.llPrint);
                    ImageView ivLockPrint = alert.findViewById(R.id.ivLockPrint);
                    // INVISIBLE hides the lock icon but keeps its space, so the print row's layout
                    // is the same for subscribers and others.
                    if (detailsActivity.subscribed) {
                        ivLockPrint.setVisibility(View.INVISIBLE);
                    } else {
                        ivLockPrint.setVisibility(View.VISIBLE);
                    }
                    llPrint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The subscription is checked when the print row is tapped, not when
                            // the menu opens. Non-subscribers only get a toast, and the menu stays
                            // open.
                            if (detailsActivity.subscribed) {

                        // A yes/no confirmation dialog built with the same generic layout the
                        // delete flow uses.
                        final Dialog alertDlg = new Dialog(detailsActivity);
                        alertDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        alertDlg.setContentView(R.layout.dialog);
                        // set the custom dialog components - text and buttons
                        TextView text1 = alertDlg.findViewById(R.id.tvDlgMsg);
                        text1.setText(detailsActivity.getString(R.string.stringMsg053));

                        Button btnDlgYes = alertDlg.findViewById(R.id.btnDlgYes);
                        btnDlgYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Trips with a real start date get a detailed receipt with times,
                                // distance and extras. Others get a short receipt with only the
                                // price and date.
                                if ((drivingItems.getStartDate() != null) && (drivingItems.getStartDate() != 0L)) {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DetailsActivity", "Print");
                                        // The analytics event is logged before the connection
                                        // check, so a print attempt is recorded even when no
                                        // printer is connected.
                                        if (detailsActivity.firebaseAnalytics != null) {
                                            detailsActivity.firebaseAnalytics.logEvent("a_Print_receipt_DetailsActivity", bundle);
                                        }
                                        // The Bluetooth socket is a static field owned by
                                        // MainActivity. The adapter only writes to its output
                                        // stream and never opens or closes it.
                                        if ((MainActivity.mBluetoothSocket != null) && (MainActivity.mBluetoothSocket.isConnected())) {
                                            OutputStream printOut = MainActivity.mBluetoothSocket.getOutputStream();

                                            String title;
                                            String priceAmount;
                                            String totTime;
                                            String waitTime;
                                            String totDistance;

                                            // Truncates the price to two decimals instead of
                                            // rounding, so 12.349 becomes 12.34.
                                            BigDecimal bd = drivingItems.getPriceBD().setScale(2, RoundingMode.DOWN);

                                            // Total time is in milliseconds. For example,
                                            // 3,725,000 ms is 3725 s, which gives 1 hour,
                                            // (3725%3600)/60 = 2 minutes and 3725%60 = 5 seconds,
                                            // printed as "1:02:05".
                                            totTime = String.format(Locale.getDefault(), "%d:%02d:%02d",
                                                    (drivingItems.getTotalTime() / 1000) / 3600, ((drivingItems.getTotalTime() / 1000) % 3600) / 60,
                                                    ((drivingItems.getTotalTime() / 1000) % 3600) % 60);

                                            // Same hours:minutes:seconds formatting, applied to
                                            // the waiting time.
                                            waitTime = String.format(Locale.getDefault(), "%d:%02d:%02d",
                                                    (drivingItems.getWaitingTime() / 1000) / 3600, ((drivingItems.getWaitingTime() / 1000) % 3600) / 60,
                                                    ((drivingItems.getWaitingTime() / 1000) % 3600) % 60);

                                            // Distance is treated as meters. In km mode 12345
                                            // becomes 12.345, which truncates to "12.34 km". In mi
                                            // mode it is multiplied by 0.000621371.
                                            if(detailsActivity.units.equals("km")) {
                                                totDistance = BigDecimal.valueOf(drivingItems.getDistance() * 0.001).setScale(2, RoundingMode.DOWN).toString() + " km";
                                                priceAmount = detailsActivity.currency + " " +bd.toString();
                                            }
                                            else if (detailsActivity.units.equals("mi")){
                                                totDistance = BigDecimal.valueOf(drivingItems.getDistance() * 0.000621371).setScale(2, RoundingMode.DOWN).toString() + " mi";
                                                priceAmount = detailsActivity.currency + " " +bd.toString();
                                            } else {
                                                // Any units value other than "km" or "mi" falls back
                                                // to miles.
                                                totDistance = BigDecimal.valueOf(drivingItems.getDistance() * 0.000621371).setScale(2, RoundingMode.DOWN).toString() + " mi";
                                                priceAmount = detailsActivity.currency + " " +bd.toString();
                                            }

                                            // The resource text is followed directly by the
                                            // currency and truncated price, then a newline.
                                            title = detailsActivity.getResources().getString(R.string.stringMsg031) + priceAmount + "\n";

                                            // The sdf format is applied to the raw start and end
                                            // timestamps, so both must be non-null here, which the
                                            // check above guarantees for the start date.
                                            String info =
                                                    detailsActivity.getString(R.string.stringMsg027) + detailsActivity.sdf.format(drivingItems.getStartDate()) + "\n" +
                                                            detailsActivity.getString(R.string.stringMsg028) + detailsActivity.sdf.format(drivingItems.getEndDate()) + "\n" +
                                                            detailsActivity.getString(R.string.stringMsg029) + totTime + "\n" +
                                                            detailsActivity.getString(R.string.stringMsg167) + waitTime + "\n" +
                                                            detailsActivity.getString(R.string.stringMsg030) + totDistance + "\n";


                                            // Each extra with a positive count adds a line "name:"
                                            // padded to 12 characters, then "count*unitPrice". For
                                            // example, "Bag" (3 chars) gets 11-3 = 8 spaces after
                                            // "Bag:", then "2*1.50". Names of 11 or more
                                            // characters are not padded.
                                            if(drivingItems.getNoExtras1() > 0) {
                                                String name;
                                                if(drivingItems.getExtras1Name().length() < 11) {
                                                    int dif = 11 - drivingItems.getExtras1Name().length();
                                                    name = drivingItems.getExtras1Name() + ":";
                                                    for (int i= 0; i < dif; i++) {
                                                        name = name + " ";
                                                    }
                                                } else {
                                                    name = drivingItems.getExtras1Name() + ":";
                                                }

                                                String extras = name + drivingItems.getNoExtras1() + "*" + drivingItems.getExtras1Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                                info = info + extras;
                                            }

                                            if(drivingItems.getNoExtras2() > 0) {
                                                String name;
                                                if(drivingItems.getExtras2Name().length() < 11) {
                                                    int dif = 11 - drivingItems.getExtras2Name().length();
                                                    name = drivingItems.getExtras2Name() + ":";
                                                    for (int i= 0; i < dif; i++) {
                                                        name = name + " ";
                                                    }
                                                } else {
                                                    // For extras 2 to 4, long names get a colon and one
                                                    // space, while extras 1 gets only the colon.
                                                    name = drivingItems.getExtras2Name() + ": ";
                                                }
                                                String extras =  name + drivingItems.getNoExtras2() + "*" + drivingItems.getExtras2Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                                info = info + extras ;
                                            }

                                            if(drivingItems.getNoExtras3() > 0) {
                                                String name;
                                                if(drivingItems.getExtras3Name().length() < 11) {
                                                    int dif = 11 - drivingItems.getExtras3Name().length();
                                                    name = drivingItems.getExtras3Name() + ":";
                                                    for (int i= 0; i < dif; i++) {
                                                        name = name + " ";
                                                    }
                                                } else {
                                                    name = drivingItems.getExtras3Name() + ": ";
                                                }
                                                String extras =  name + drivingItems.getNoExtras3() + "*" + drivingItems.getExtras3Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                                info = info + extras ;
                                            }

                                            if(drivingItems.getNoExtras4() > 0) {
                                                String name;
                                                if(drivingItems.getExtras4Name().length() < 11) {
                                                    int dif = 11 - drivingItems.getExtras4Name().length();
                                                    name = drivingItems.getExtras4Name() + ":";
                                                    for (int i= 0; i < dif; i++) {
                                                        name = name + " ";
                                                    }
                                                } else {
                                                    name = drivingItems.getExtras4Name() + ": ";
                                                }
                                                String extras =  name + drivingItems.getNoExtras4() + "*" + drivingItems.getExtras4Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                                info = info + extras ;
                                            }

                                            // Receipt header details come from default shared
                                            // preferences and fall back to fixed default strings
                                            // when the user has not set them.
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(detailsActivity);
                                            String company = sharedPref.getString("company", "Cab Company");
                                            String web = sharedPref.getString("web", "http://www.cabco.example");
                                            String email = sharedPref.getString("email", "office@cabco.example");

                                            // Print is built with the host's date format. It
                                            // receives the assembled info, the title, the header
                                            // fields and the socket stream, and writes the receipt
                                            // from them.
                                            Print mPrint = new Print(detailsActivity.sdf);
                                            mPrint.PrintBill(info, title, company, web, email, printOut, detailsActivity);

                                        } else {
                                            // Shown when there is no socket or it is not
                                            // connected. The same message is shown when printing
                                            // throws.
                                            Toast.makeText(detailsActivity, detailsActivity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        // Any exception during formatting or writing is caught
                                        // here, so a failed print never crashes the list and only
                                        // shows a toast.
                                        Log.e("DetailsActivity", "You need to connect the printer!", e);
                                        Toast.makeText(detailsActivity, detailsActivity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DetailsActivity", "Print");
                                        if (detailsActivity.firebaseAnalytics != null) {
                                            detailsActivity.firebaseAnalytics.logEvent("a_Print_receipt_DetailsActivity", bundle);
                                        }

                                        if ((MainActivity.mBluetoothSocket != null) && (MainActivity.mBluetoothSocket.isConnected())) {

                                            // The short receipt has the title, the formatted date
                                            // string and a dashed separator line.
                                            BigDecimal bd = drivingItems.getPriceBD().setScale(2, RoundingMode.DOWN);
                                            OutputStream printOut = MainActivity.mBluetoothSocket.getOutputStream();
                                            String title = detailsActivity.getString(R.string.stringMsg080) + ": " + detailsActivity.currency + " " +bd.toString() + "\n\n";
                                            String info = detailsActivity.getString(R.string.stringMsg079) + ": " + drivingItems.getDateString() + "\n--------------------------------\n\n" ;

                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(detailsActivity);
                                            String company = sharedPref.getString("company", "Cab Company");
                                            String web = sharedPref.getString("web", "http://www.cabco.example");
                                            String email = sharedPref.getString("email", "office@cabco.example");

                                            Print mPrint = new Print(detailsActivity.sdf);
                                            mPrint.PrintBill(info, title, company, web, email, printOut, detailsActivity);
                                        } else {
                                            Toast.makeText(detailsActivity, detailsActivity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Log.e("DetailsActivity", "Printing bill: ", e);
                                        Toast.makeText(detailsActivity, detailsActivity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Runs after either branch ends, including after a caught
                                // exception, so the confirmation always closes after Yes.
                                alertDlg.dismiss();
                            }
                        });

                        Button btnDlgNo = alertDlg.findViewById(R.id.btnDlgNo);
                        btnDlgNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancels only the confirmation; the menu is already gone.
                                alertDlg.dismiss();
                            }
                        });

                        alertDlg.show();

                        // The menu closes as soon as the confirmation appears, so pressing No
                        // returns to the list, not to the menu.
                        alert.dismiss();
                    } else {
                        Toast.makeText(detailsActivity, detailsActivity.getResources().getString(R.string.need_premium_access), Toast.LENGTH_SHORT).show();
                    }

                        }
                    });

                    // Stored on the holder field, so it is reassigned each time a menu opens from
                    // this row.
                    llDelete = alert.findViewById(R.id.llDelete);
                    llDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Dialog alertDlg = new Dialog(detailsActivity);
                            alertDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            alertDlg.setContentView(R.layout.dialog);
                            // set the custom dialog components - text and buttons
                            TextView text1 = alertDlg.findViewById(R.id.tvDlgMsg);
                            text1.setText(detailsActivity.getString(R.string.stringMsg050));

                            Button btnDlgYes = alertDlg.findViewById(R.id.btnDlgYes);
                            btnDlgYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes by id and also passes the start and end times, the
                                    // application and the note, which the static helper uses for
                                    // the row and its linked data. It returns whether the deletion
                                    // succeeded.
                                    boolean ret = DetailsActivity.deleteDrivingRow(drivingItems.getId(), drivingItems.getStartDate(), drivingItems.getEndDate(), detailsActivity.getApplication(), drivingItems.getNote());
                                    // The list is reloaded whether or not the deletion succeeded.
                                    // The reload replaces the adapter's data, so rows never need
                                    // to be removed by hand here.
                                    new DetailsActivity.GetDriving(detailsActivity).execute();
                                    if (ret) {
                                        Toast.makeText(detailsActivity, detailsActivity.getString(R.string.stringMsg051), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(detailsActivity, detailsActivity.getString(R.string.stringMsg052), Toast.LENGTH_LONG).show();
                                    }
                                    alertDlg.dismiss();
                                }
                            });

                            Button btnDlgNo = alertDlg.findViewById(R.id.btnDlgNo);
                            btnDlgNo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDlg.dismiss();
                                }
                            });

                            // The confirmation is shown before the menu is dismissed, so the
                            // screen always has a dialog on it.
                            alertDlg.show();

                            alert.dismiss();
                        }
                    });

                    // Shows the menu after all three entries are wired up, or after the route
                    // entry is hidden.
                    alert.show();
                }
            });

        }

    }
}
