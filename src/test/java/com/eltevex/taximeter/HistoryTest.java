/*
 * Robolectric tests of the monthly ride history in DetailsActivity: the ride list, the month's
 * totals, moving between months, opening a ride and deleting one. Before each test Rides.finished
 * writes three finished rides, two in the current month and one a month earlier. The newer ride
 * gets a real JPEG thumbnail whose path is kept in its Note column. Rides.history then opens the
 * screen, and the tests read its RecyclerView rows and summary views.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Ids of this month's two rides as Rides.finished returns them; newer is inserted second, and
     * its row shows id 2.
     */
    private int older;
    private int newer;

    @Before
    public void twoRidesThisMonthAndOneBefore() throws Exception {
        Ride.metric();
        // Host.startMain prepares a fresh process and database before any ride is written.
        Host.startMain();
        // From the totals asserted later, the older ride is 90 minutes, 30.00 and 20 km, and the
        // newer one 30 minutes, 10.00 and 5 km; prices are given in cents.
        older = Rides.finished(Rides.thisMonth(0), 90, 3000, 20, 0);
        newer = Rides.finished(Rides.thisMonth(3), 30, 1000, 5, 1);
        // The third ride starts one calendar month before the older one, so it falls outside the
        // current month's list.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTimeInMillis(Rides.thisMonth(0));
        lastMonth.add(Calendar.MONTH, -1);
        Rides.finished(lastMonth.getTimeInMillis(), 60, 2000, 10, 0);

        // The thumbnail is named after the ride id, and its absolute path is stored in Note, which
        // is where the row looks for its picture.
        File thumbnail = new File(RuntimeEnvironment.getApplication().getFilesDir(), "thmb-id" + newer + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Taximeter.database.execSQL("UPDATE Driving SET Note = ? WHERE Id = ?", new Object[]{thumbnail.getAbsolutePath(), newer});
    }

    @Test
    public void theMonthsRidesAreListedNewestFirstWithTheirTotals() {
        DetailsActivity activity = Rides.history();
        RecyclerView list = activity.findViewById(R.id.rvDrivingItems);
        // Only this month's two rides are listed, the newer one at position 0.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2", Ride.text(first.findViewById(R.id.tvId)));
        assertEquals("5.00 km", Ride.text(first.findViewById(R.id.tvDistance)));
        assertEquals("0:30:00", Ride.text(first.findViewById(R.id.tvDuration)));
        assertEquals("$ 10.00", Ride.text(first.findViewById(R.id.tvPrice)));
        // The newer ride's Note names a decodable file, so its row shows a bitmap; the older ride
        // has none and gets the gray camera placeholder.
        assertTrue(((ImageView) first.findViewById(R.id.ivDrivingPicture)).getDrawable() instanceof BitmapDrawable);
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("1", Ride.text(second.findViewById(R.id.tvId)));
        assertEquals(R.drawable.ic_baseline_camera_alt_24_gray,
                shadowOf(((ImageView) second.findViewById(R.id.ivDrivingPicture)).getDrawable()).getCreatedFromResId());

        // Totals over the month: 30 + 10 gives a sum of 40.00, and 40 / 2 rides gives 20.00 per
        // ride. Working time is 90 + 30 minutes, or 2 hours, so 40 / 2 hours gives 20.00 per hour.
        // Distance is 25 km, so 40 / 25 gives 1.60 per km.
        assertEquals("Sum: $ 40.00", Ride.text(activity.findViewById(R.id.tvSum)));
        assertEquals("Average per ride: $ 20.00", Ride.text(activity.findViewById(R.id.tvAveragePerDriving)));
        assertEquals("Average per hour: $ 20.00", Ride.text(activity.findViewById(R.id.tvAveragePerHour)));
        assertEquals("Average per km: $ 1.60", Ride.text(activity.findViewById(R.id.tvAveragePerKm)));
        assertEquals("Rides: 2", Ride.text(activity.findViewById(R.id.tvNoDriving)));
        assertEquals("Working time: 02h 00m", Ride.text(activity.findViewById(R.id.tvWorkingTime)));
        assertEquals("GPS 25.00 km", Ride.text(activity.findViewById(R.id.tvLength)));

        // Back moves to the previous month, which holds only the third ride. Forward twice goes
        // past the current month to one with no rides, and the list and count follow.
        activity.findViewById(R.id.ivBack).performClick();
        Host.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rides: 1", Ride.text(activity.findViewById(R.id.tvNoDriving)));
        activity.findViewById(R.id.ivForward).performClick();
        activity.findViewById(R.id.ivForward).performClick();
        Host.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Rides: 0", Ride.text(activity.findViewById(R.id.tvNoDriving)));
    }

    @Test
    public void aRowOrItsRouteEntryOpensTheRideDetails() {
        DetailsActivity activity = Rides.history();
        RecyclerView list = activity.findViewById(R.id.rvDrivingItems);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // A click on the row and the Route entry of its menu both start DriveDetailsActivity with
        // the ride's id as the id extra.
        first.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriveDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(newer, details.getIntExtra("id", -1));

        Rides.rowMenu(activity, 0, R.id.llRoute);
        assertEquals(newer, shadowOf(activity).getNextStartedActivity().getIntExtra("id", -1));
    }

    @Test
    public void deleteRemovesTheRideItsPointsAndItsThumbnail() {
        DetailsActivity activity = Rides.history();
        RecyclerView list = activity.findViewById(R.id.rvDrivingItems);
        String note = Rides.note(newer);
        // Delete asks first with stringMsg050; the ride is removed only after confirming, and the
        // screen is laid out again so the list reflects it.
        Rides.rowMenu(activity, 0, R.id.llDelete);
        assertEquals(activity.getString(R.string.stringMsg050), Ride.text(ShadowDialog.getLatestDialog().findViewById(R.id.tvDlgMsg)));
        Ride.confirm();
        Host.layout(activity);

        // The newer ride's points are gone from its month's location table within its 30 minutes.
        // The five points in the older ride's 90-minute window are kept, and the thumbnail file
        // named in Note is deleted.
        assertEquals(0, Ride.number("SELECT COUNT(*) FROM Driving WHERE Id = ?", newer));
        String month = Taximeter.locationTableOf(new Date(Rides.thisMonth(3)));
        assertEquals(0, Ride.number("SELECT COUNT(*) FROM " + month + " WHERE LocationDate BETWEEN ? AND ?", Rides.thisMonth(3), Rides.thisMonth(3) + 30 * 60_000L));
        assertEquals(5, Ride.number("SELECT COUNT(*) FROM " + month + " WHERE LocationDate BETWEEN ? AND ?", Rides.thisMonth(0), Rides.thisMonth(0) + 90 * 60_000L));
        assertFalse(new File(note).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // The sum drops to the older ride's 30.00.
        assertEquals("Sum: $ 30.00", Ride.text(activity.findViewById(R.id.tvSum)));
    }
}
