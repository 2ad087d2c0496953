/*
 * Robolectric tests of the entries in MainActivity's menu dialog, which opens from the
 * edit-tariffs icon: backup export and import, upgrade of older backups, share, about, privacy
 * policy, rate and exit. Backups pass through the system document picker. Export and restore
 * therefore take the ACTION_CREATE_DOCUMENT or ACTION_OPEN_DOCUMENT request the activity started
 * and answer it with a file URI, as the picker would. backupOf builds older backups as a zip
 * holding one SQLite file of a chosen user version. Each menu action is followed by Host.settle,
 * because the work it starts posts back to the main looper.
 */
package com.eltevex.taximeter;

import static com.eltevex.taximeter.Ride.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Taps the menu icon, then the given entry in the dialog that opens, and lets the posted work
     * finish.
     */
    private static void menu(MainActivity activity, int entry) {
        tap(activity, R.id.ivTaximeterEditTariffs);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        Host.settle();
    }

    /**
     * The message of the latest dialog, where confirmation questions and import results are shown.
     */
    private static String dialogText() {
        return Ride.text(ShadowDialog.getLatestDialog().findViewById(R.id.tvDlgMsg));
    }

    /** Export from the menu into the given file, as the document picker hands it back. */
    private static void export(MainActivity activity, File zip) {
        menu(activity, R.id.llImpExp);
        ShadowDialog.getLatestDialog().findViewById(R.id.llExport).performClick();
        // Export asks the picker to create a document with the backup request code and a suggested
        // name of backup_taximeter_, anything, then .zip. The result hands back the target file.
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(MainActivity.BACKUP_REQUEST_CODE, create.requestCode);
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).matches("backup_taximeter_.*\\.zip"));
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Host.settle();
    }

    /** Import from the menu the given file, after confirming. */
    private static void restore(MainActivity activity, File zip) {
        menu(activity, R.id.llImpExp);
        ShadowDialog.getLatestDialog().findViewById(R.id.llImport).performClick();
        // Import asks first with stringMsg179, and only confirming starts the open-document
        // request.
        assertEquals(activity.getString(R.string.stringMsg179), dialogText());
        Ride.confirm();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(MainActivity.RESTORE_REQUEST_CODE, open.requestCode);
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Host.settle();
    }

    /**
     * Writes a small file under files/snapshots named after the ride id: the export packs
     * snapshots from this folder and the import restores them to it.
     */
    private static File snapshot(int id) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snapshots");
        folder.mkdirs();
        File thumbnail = new File(folder, "thmb-id" + id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            out.write("jpeg".getBytes(StandardCharsets.US_ASCII));
        }
        return thumbnail;
    }

    @Test
    public void exportZipsTheDatabaseAndTheSnapshotsAndImportBringsThemBack() throws Exception {
        MainActivity activity = Host.startMain().get();
        // One finished ride an hour ago and its snapshot are what the backup must carry.
        int id = Rides.finished(System.currentTimeMillis() - 3600_000L, 30, 1234, 5, 0);
        File thumbnail = snapshot(id);
        File zip = new File(activity.getCacheDir(), "backup.zip");
        export(activity, zip);

        // A successful export shows a toast beginning with stringMsg074. The zip holds the
        // database as taximeter.db and each snapshot under /snapshots/.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.stringMsg074)));
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.contains("taximeter.db"));
        assertTrue(entries.toString(), entries.contains("/snapshots/" + thumbnail.getName()));

        // A backup cut short is refused, and the rides and snapshots stay as they were.
        byte[] whole = java.nio.file.Files.readAllBytes(zip.toPath());
        // Keeping half the exported bytes drops the zip's central directory, which sits at its
        // end, so the import reports stringMsg073 followed by a period and a newline.
        File cut = new File(activity.getCacheDir(), "cut.zip");
        java.nio.file.Files.write(cut.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
        restore(activity, cut);
        assertTrue(dialogText(), dialogText().startsWith(activity.getString(R.string.stringMsg073) + ".\n"));
        assertEquals(1, Ride.number("SELECT COUNT(*) FROM Driving"));
        assertTrue(thumbnail.exists());

        // The ride and the snapshot are removed before the whole backup is restored, to show both
        // come back from the zip. The success message is stringMsg070, and importDB is reset
        // afterwards.
        Taximeter.database.delete("Driving", null, null);
        assertTrue(thumbnail.delete());
        restore(activity, zip);

        assertEquals(activity.getString(R.string.stringMsg070), dialogText());
        assertEquals(1, Ride.number("SELECT COUNT(*) FROM Driving"));
        assertTrue(thumbnail.exists());
        assertFalse(MainActivity.importDB);
    }

    @Test
    public void aBackupOfAnOlderVersionIsUpgradedAndAFileThatIsNoBackupIsRefused() throws Exception {
        MainActivity activity = Host.startMain().get();
        // A version 9 database with the older Driving and Tariffs columns is imported. The message
        // names the backup's version 9 and the app's version 10, the ride keeps its price of 900,
        // and the added FirstKmEnabled column reads 0.
        restore(activity, backupOf("old", 9, old -> {
            old.execSQL("CREATE TABLE Driving (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date DATETIME DEFAULT (datetime('now','localtime')), Price INTEGER, Latitude TEXT, Longitude TEXT, Note TEXT, TypeOfMoney INTEGER, StartDate INTEGER, EndDate INTEGER, Distance REAL, CalculatingType TEXT, WaitingTime INTEGER, TotalTime INTEGER, DrivingPrice INTEGER, WaitingPrice INTEGER, CrossoverSpeed REAL, NoExtras1 INTEGER, Extras1Name TEXT, Extras1Price INTEGER, NoExtras2 INTEGER, Extras2Name TEXT, Extras2Price INTEGER, NoExtras3 INTEGER, Extras3Name TEXT, Extras3Price INTEGER, NoExtras4 INTEGER, Extras4Name TEXT, Extras4Price INTEGER, StartPrice INTEGER, CalibrationValue INTEGER)");
            old.execSQL("CREATE TABLE Tariffs (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date DATETIME, Name TEXT, Start INTEGER, Driving INTEGER, Waiting INTEGER, Monday INTEGER, Tuesday INTEGER, Wednesday INTEGER, Thursday INTEGER, Friday INTEGER, Saturday INTEGER, Sunday INTEGER, TimeMonday INTEGER, TimeTuesday INTEGER, TimeWednesday INTEGER, TimeThursday INTEGER, TimeFriday INTEGER, TimeSaturday INTEGER, TimeSunday INTEGER)");
            old.execSQL("INSERT INTO Driving (Price, StartDate, EndDate) VALUES (?, ?, ?)", new Object[]{900, 1000L, 2000L});
        }));
        assertTrue(dialogText(), dialogText().startsWith(activity.getString(R.string.stringMsg070) + ".\n"
                + activity.getString(R.string.stringMsg061) + " 9 " + activity.getString(R.string.stringMsg062) + " 10!"));
        try (Cursor c = Taximeter.database.rawQuery("SELECT Price, FirstKmEnabled FROM Driving", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(900, c.getLong(0));
            assertEquals(0, c.getInt(1));
        }

        // The snapshot is made before the bad file so its survival shows a refused import leaves
        // snapshots alone. Plain text is no zip, so the import reports stringMsg073 and the one
        // ride stays.
        File thumbnail = snapshot(1);
        File notABackup = new File(activity.getCacheDir(), "notes.zip");
        java.nio.file.Files.write(notABackup.toPath(), "just some notes".getBytes(StandardCharsets.US_ASCII));
        restore(activity, notABackup);
        assertTrue(dialogText(), dialogText().startsWith(activity.getString(R.string.stringMsg073) + ".\n"));
        assertEquals(1, Ride.number("SELECT COUNT(*) FROM Driving"));
        assertTrue(thumbnail.exists());
    }

    @Test
    public void aBackupOfTheFirstVersionKeepsTheLuggageAndPetsCountsAndTheTimesOfItsRides() throws Exception {
        MainActivity activity = Host.startMain().get();
        // A version 1 database keeps luggage and pets counts as NoLuggage and NoPets on Driving.
        // After import, the counts 2 and 1 sit in NoExtras3 and NoExtras4, the third extra is
        // named Luggage, and the price 900 is kept.
        restore(activity, backupOf("first", 1, old -> {
            old.execSQL("CREATE TABLE Driving (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date DATETIME DEFAULT (datetime('now','localtime')), Price INTEGER, Latitude TEXT, Longitude TEXT, Note TEXT, TypeOfMoney INTEGER, StartDate INTEGER, EndDate INTEGER, Distance REAL, NoLuggage INTEGER, NoPets INTEGER, WaitingTime INTEGER, PauseTime INTEGER, CalculatingType TEXT)");
            old.execSQL("CREATE TABLE Locations (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date DATETIME DEFAULT (datetime('now','localtime')), Latitude TEXT, Longitude TEXT)");
            old.execSQL("CREATE TABLE Extras (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date DATETIME, NoLuggage INTEGER, Luggage INTEGER, NoPets INTEGER, Pets INTEGER)");
            old.execSQL("INSERT INTO Driving (Price, StartDate, EndDate, NoLuggage, NoPets, WaitingTime, PauseTime) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{900, 1000L, 601_000L, 2, 1, 60_000L, 600_000L});
        }));
        try (Cursor c = Taximeter.database.rawQuery("SELECT Price, NoExtras3, Extras3Name, NoExtras4, TotalTime FROM Driving", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(900, c.getLong(0));
            assertEquals(2, c.getInt(1));
            assertEquals("Luggage", c.getString(2));
            assertEquals(1, c.getInt(3));
            // TotalTime is expected to be 600 000 ms, which is both the gap from StartDate 1 000
            // to EndDate 601 000 and the stored PauseTime.
            assertEquals(600_000L, c.getLong(4));
        }
    }

    /** A backup that holds only a database of that version, as the given statements make it. */
    private static File backupOf(String name, int version, java.util.function.Consumer<SQLiteDatabase> statements) throws Exception {
        // setVersion writes SQLite's user_version, the number the import compares with the app's
        // own. The file is zipped under taximeter.db, the entry name an export also uses.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File db = new File(cache, name + ".db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
        statements.accept(old);
        old.setVersion(version);
        old.close();
        File zip = new File(cache, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("taximeter.db"));
            out.write(java.nio.file.Files.readAllBytes(db.toPath()));
        }
        return zip;
    }

    @Test
    public void shareAboutPrivacyPolicyAndRate() {
        MainActivity activity = Host.startMain().get();
        // Share starts a chooser around an ACTION_SEND intent whose text carries the app's store
        // page link.
        menu(activity, R.id.llShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.eltevex.taximeter"));

        // About shows the app and database versions. Its privacy link opens PrivacyPolicy with
        // started_from set to MainActivity, and the menu's own privacy entry opens it too.
        menu(activity, R.id.llAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        String text = Ride.text(about.findViewById(R.id.tvAboutMsg));
        assertTrue(text, text.contains("Version: 1.3.6 (136)"));
        assertTrue(text, text.contains("Database version: 10"));
        about.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        assertEquals("MainActivity", policy.getStringExtra("started_from"));
        menu(activity, R.id.llPrivacyPolicy);
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With checkActivities on, an intent starts only if some installed activity answers it.
        // With only a browser answering the web link, Rate opens that link; once a store app
        // answers the market link, Rate opens the market link instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.handles(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.eltevex.taximeter")),
                "browser.example", "browser.example.Main");
        menu(activity, R.id.llRate);
        assertEquals("http://play.google.com/store/apps/details?id=com.eltevex.taximeter", shadowOf(activity).getNextStartedActivity().getDataString());
        Host.handles(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.eltevex.taximeter")),
                "store.example", "store.example.Details");
        menu(activity, R.id.llRate);
        assertEquals("market://details?id=com.eltevex.taximeter", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAndBackStopTheLocationServiceCloseThePrinterAndFinish() throws Exception {
        // Both exits, the Exit entry and Back with its stringMsg058 question, must end the same
        // way after confirming.
        for (boolean fromMenu : new boolean[]{true, false}) {
            // Each round starts from reset shadow Bluetooth device state with a connected RFCOMM
            // socket set as MainActivity.mBluetoothSocket.
            org.robolectric.shadows.ShadowBluetoothDevice.reset();
            MainActivity activity = Host.startMain().get();
            android.bluetooth.BluetoothSocket socket = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                    .createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
            socket.connect();
            MainActivity.mBluetoothSocket = socket;
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            if (fromMenu) {
                menu(activity, R.id.llExit);
            } else {
                activity.onBackPressed();
                assertEquals(activity.getString(R.string.stringMsg058), dialogText());
            }
            Ride.confirm();

            // The exit sends LocationUpdatesService an intent with started_from_notification true.
            // Delivering it to the bound service makes the service stop itself, and by then the
            // socket is closed and the activity is finishing.
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(LocationUpdatesService.class.getName(), stop.getComponent().getClassName());
            assertTrue(stop.getBooleanExtra("com.eltevex.taximeter.started_from_notification", false));
            Host.service.onStartCommand(stop, 0, 1);
            assertTrue(shadowOf(Host.service).isStoppedBySelf());
            assertFalse(socket.isConnected());
            assertTrue(activity.isFinishing());
        }
    }
}
