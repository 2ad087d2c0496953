/*
 * Opens the details screen for one seeded finished ride, created an hour back by the setup, and
 * checks what the screen draws and offers. The map gets markers, polylines and a centred camera,
 * the meters show the stored price, distance, times and extras, and a thumbnail file is written
 * and can be rebuilt from the menu. Sharing builds a PDF that is read back through the app's
 * FileProvider. The QR code and receipt show the ride only for paid users, delete empties the
 * Driving table, and back can hand the price to a separate taximanager app when a preference asks
 * for it.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.revenuecat.purchases.PaidPurchases;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RideDetailsTest {

    /**
     * Id of the ride seeded before each test; the hand-off test opens -1 instead.
     */
    private int id;

    @Before
    public void aFinishedRide() {
        // The metric and company prefs set the km units and the header lines that the QR code and
        // receipt must show.
        Ride.metric();
        Ride.company();
        Host.startMain();
        id = Rides.finished(System.currentTimeMillis() - 3600_000L, 30, 1234, 5, 1);
    }

    private static DriveDetailsActivity open(int id) {
        // recicle_view_position is passed as 3, the same text the drive id view is asserted to
        // show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriveDetailsActivity.class).putExtra("id", id).putExtra("recicle_view_position", 3);
        ActivityController<DriveDetailsActivity> controller = Robolectric.buildActivity(DriveDetailsActivity.class, intent).setup();
        DriveDetailsActivity activity = controller.get();
        // Layout and four settle rounds let the map, meters and thumbnail finish before the tests
        // read them.
        Host.layout(activity);
        for (int i = 0; i < 4; i++) {
            Host.settle();
        }
        return activity;
    }

    @Test
    public void theRideIsDrawnMeasuredAndGetsItsThumbnail() throws Exception {
        DriveDetailsActivity activity = open(id);

        GoogleMap map = activity.mMap;
        assertEquals(2, map.getMarkers().size());
        assertEquals(2, map.getPolylines().size());
        // Expects the camera to centre 2.5 km, half the 5.00 km shown, north of latitude 60,
        // within 1e-6 degrees.
        assertEquals(60 + Ride.KM * 2.5, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("12.34 $", Ride.text(activity.findViewById(R.id.tvPriceMeter)));
        assertEquals("5.00 km", Ride.text(activity.findViewById(R.id.tvDistanceMeter)));
        assertEquals("0:30:00", Ride.text(activity.findViewById(R.id.tvTimeMeter)));
        assertEquals("0:01:00", Ride.text(activity.findViewById(R.id.tvWaiting)));
        assertEquals("1*5.00", Ride.text(activity.findViewById(R.id.tvExtras1Meter)));
        assertEquals("Airport", Ride.text(activity.findViewById(R.id.tvExtras1Title)));
        assertEquals("D+W", Ride.text(activity.findViewById(R.id.tvCalculationType)));
        assertEquals("3", Ride.text(activity.findViewById(R.id.tvDriveId)));

        // Rides.note(id) gives the thumbnail path; opening the screen must have written the file,
        // and after it is deleted the menu item must write it again.
        File thumbnail = new File(Rides.note(id));
        assertTrue(thumbnail.exists());
        // All five actions are enabled for a loaded ride even without payment; the QR code and
        // receipt check payment only when clicked, as the unpaid test shows.
        for (int button : new int[]{R.id.ibShare, R.id.ibDelete, R.id.ibPrint, R.id.tvQRcode, R.id.tvReceipt}) {
            assertTrue(activity.findViewById(button).isEnabled());
        }

        assertTrue(thumbnail.delete());
        shadowOf(activity).clickMenuItem(R.id.action_make_new_thumbnail);
        Host.settle();
        assertTrue(thumbnail.exists());
    }

    @Test
    public void shareMakesAPdfReportAndOffersItThroughTheFileProvider() throws Exception {
        DriveDetailsActivity activity = open(id);
        activity.findViewById(R.id.ibShare).performClick();
        // The chooser may start only after several settle rounds, so this settles up to 40 times
        // until a started activity is waiting.
        for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Host.settle();
        }

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.eltevex.taximeter.provider", uri.getAuthority());

        // The PDF is read back through the content resolver at the FileProvider URI, and its first
        // page must hold the price and distance.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            PdfReader pdf = new PdfReader(in);
            String page = PdfTextExtractor.getTextFromPage(pdf, 1);
            assertTrue(page, page.contains("$ 12.34"));
            assertTrue(page, page.contains("5.00 km"));
        }
    }

    @Test
    public void paidTheQrCodeAndTheReceiptShowTheRide() throws Exception {
        PaidPurchases.pay();
        DriveDetailsActivity activity = open(id);

        activity.findViewById(R.id.tvQRcode).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        // The QR bitmap's pixels are fed to ZXing's QRCodeReader, so the test checks the encoded
        // text: company, email and web first, then the priced lines, ending with the total.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.ivQRcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(decoded, decoded.startsWith("Cab Co\ndesk@cab.example\ncab.example\n"));
        assertTrue(decoded, decoded.contains("Start: $ 2.50\n"));
        assertTrue(decoded, decoded.contains("Distance: 5.00 km\n"));
        assertTrue(decoded, decoded.contains("Airport: $ 5.00\n"));
        assertTrue(decoded, decoded.endsWith("Price: $ 12.34"));
        qr.dismiss();

        activity.findViewById(R.id.tvReceipt).performClick();
        Dialog receipt = ShadowDialog.getLatestDialog();
        // Unlike the QR text, the receipt lists web before email; only the first extras row is
        // shown, and the first-km row is hidden for this ride.
        assertEquals("Cab Co\ncab.example\ndesk@cab.example", Ride.text(receipt.findViewById(R.id.tvCompanyInfo)));
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.llExtras1).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.llExtras2).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.llFirstKm).getVisibility());
        assertTrue(Ride.text(receipt.findViewById(R.id.tvPriceValue)).contains("12.34"));
    }

    @Test
    public void unpaidTheQrCodeAndTheReceiptAskForTheSubscription() {
        DriveDetailsActivity activity = open(id);
        activity.findViewById(R.id.tvQRcode).performClick();
        assertEquals(activity.getString(R.string.need_premium_access), ShadowToast.getTextOfLatestToast());
        // Cleared so the receipt assert cannot pass on the toast left by the QR click.
        ShadowToast.reset();
        activity.findViewById(R.id.tvReceipt).performClick();
        assertEquals(activity.getString(R.string.need_premium_access), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheRideAndGoesBackToTheHistory() {
        DriveDetailsActivity activity = open(id);
        activity.findViewById(R.id.ibDelete).performClick();
        Ride.confirm();
        // Confirming delete removes the only ride, leaving the Driving table empty, then starts
        // the history screen.
        assertEquals(0, Ride.number("SELECT COUNT(*) FROM Driving"));
        assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromAJustFinishedRideHandsItToTheTaximanagerAppWhenAsked() {
        PackageInfo taximanager = new PackageInfo();
        taximanager.packageName = "com.eltevex.taximanager";
        taximanager.applicationInfo = new ApplicationInfo();
        taximanager.applicationInfo.packageName = taximanager.packageName;
        // Installs a taximanager package and makes its launcher intent resolve to its
        // MainActivity, so the hand-off target exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taximanager);
        Host.handles(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(taximanager.packageName),
                taximanager.packageName, "com.eltevex.taximanager.MainActivity");

        DriveDetailsActivity activity = open(-1);
        // With send_data_to_taximanager unset, back goes to the meter even though the other app is
        // installed.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Host.prefs().edit().putBoolean("send_data_to_taximanager", true).commit();
        activity = open(-1);
        activity.onBackPressed();
        Intent handOff = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(taximanager.packageName, "com.eltevex.taximanager.MainActivity"), handOff.getComponent());
        // The hand-off carries the price as a BigDecimal and cash_or_card as 1 for this ride.
        assertEquals(new BigDecimal("12.34"), handOff.getSerializableExtra("com.eltevex.taximeter.price"));
        assertEquals(1, handOff.getIntExtra("cash_or_card", -1));

        // With no ride to load there is nothing to hand over: back returns to the meter.
        Taximeter.database.delete("Driving", null, null);
        activity = open(-1);
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
