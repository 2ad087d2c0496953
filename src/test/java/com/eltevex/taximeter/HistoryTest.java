package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private int older;
    private int newer;

    @Before
    public void twoRidesThisMonthAndOneBefore() throws Exception {
        Ride.metric();
        Host.startMain();
        older = Rides.finished(Rides.thisMonth(0), 90, 3000, 20, 0);
        newer = Rides.finished(Rides.thisMonth(3), 30, 1000, 5, 1);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTimeInMillis(Rides.thisMonth(0));
        lastMonth.add(Calendar.MONTH, -1);
        Rides.finished(lastMonth.getTimeInMillis(), 60, 2000, 10, 0);

        File thumbnail = new File(RuntimeEnvironment.getApplication().getFilesDir(), "thmb-id" + newer + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Taximeter.database.execSQL("UPDATE Driving SET Note = ? WHERE Id = ?", new Object[]{thumbnail.getAbsolutePath(), newer});
    }

    private static DetailsActivity history() {
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        Host.settle();
        Host.layout(activity);
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theMonthsRidesAreListedNewestFirstWithTheirTotals() {
        DetailsActivity activity = history();
        RecyclerView list = activity.findViewById(R.id.rvDrivingItems);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2", text(first, R.id.tvId));
        assertEquals("5.00 km", text(first, R.id.tvDistance));
        assertEquals("0:30:00", text(first, R.id.tvDuration));
        assertEquals("$ 10.00", text(first, R.id.tvPrice));
        assertTrue(((ImageView) first.findViewById(R.id.ivDrivingPicture)).getDrawable() instanceof BitmapDrawable);
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("1", text(second, R.id.tvId));
        assertEquals(R.drawable.ic_baseline_camera_alt_24_gray,
                shadowOf(((ImageView) second.findViewById(R.id.ivDrivingPicture)).getDrawable()).getCreatedFromResId());

        assertEquals("Sum: $ 40.00", Ride.text(activity, R.id.tvSum));
        assertEquals("Average per ride: $ 20.00", Ride.text(activity, R.id.tvAveragePerDriving));
        assertEquals("Average per hour: $ 20.00", Ride.text(activity, R.id.tvAveragePerHour));
        assertEquals("Average per km: $ 1.60", Ride.text(activity, R.id.tvAveragePerKm));
        assertEquals("Rides: 2", Ride.text(activity, R.id.tvNoDriving));
        assertEquals("Working time: 02h 00m", Ride.text(activity, R.id.tvWorkingTime));
        assertEquals("GPS 25.00 km", Ride.text(activity, R.id.tvLength));

        activity.findViewById(R.id.ivBack).performClick();
        Host.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rides: 1", Ride.text(activity, R.id.tvNoDriving));
        activity.findViewById(R.id.ivForward).performClick();
        activity.findViewById(R.id.ivForward).performClick();
        Host.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Rides: 0", Ride.text(activity, R.id.tvNoDriving));
    }

    @Test
    public void aRowOrItsRouteEntryOpensTheRideDetails() {
        DetailsActivity activity = history();
        RecyclerView list = activity.findViewById(R.id.rvDrivingItems);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        first.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriveDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(newer, details.getIntExtra("id", -1));

        first.findViewById(R.id.rlThreeDot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llRoute).performClick();
        assertEquals(newer, shadowOf(activity).getNextStartedActivity().getIntExtra("id", -1));
    }

    @Test
    public void deleteRemovesTheRideItsPointsAndItsThumbnail() {
        DetailsActivity activity = history();
        RecyclerView list = activity.findViewById(R.id.rvDrivingItems);
        String note;
        try (Cursor c = Taximeter.database.rawQuery("SELECT Note FROM Driving WHERE Id = " + newer, null)) {
            c.moveToFirst();
            note = c.getString(0);
        }
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlThreeDot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llDelete).performClick();
        assertEquals(activity.getString(R.string.stringMsg050), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvDlgMsg));
        Ride.confirm();
        Host.layout(activity);

        try (Cursor c = Taximeter.database.rawQuery("SELECT COUNT(*) FROM Driving WHERE Id = " + newer, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        try (Cursor c = Taximeter.database.rawQuery("SELECT COUNT(*) FROM " + Taximeter.locationTableName, null)) {
            c.moveToFirst();
            assertEquals(5, c.getInt(0));
        }
        assertFalse(new File(note).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sum: $ 30.00", Ride.text(activity, R.id.tvSum));
    }
}
