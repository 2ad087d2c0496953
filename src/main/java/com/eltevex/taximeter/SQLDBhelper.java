/*
 * Owns the app's SQLite database. On a fresh install it creates the Driving, Locations, Tariffs
 * and Extras tables and seeds them with rows. On older databases it migrates step by step up to
 * version 10. Callers share one helper obtained through getInstance, which keeps the application
 * context; the migration later uses it to read the active tariff from default shared preferences.
 * Migration also writes static state on MainActivity and Taximeter: it raises MainActivity.readDb
 * around each step and may set the running-meter flag, start date, start price and location table
 * name from the newest Driving row. Every connection opens with write-ahead logging turned off.
 */
package com.eltevex.taximeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate when no database file exists and onUpgrade
 * when the stored version is lower than DB_VERSION, in both cases on the first getReadableDatabase
 * or getWritableDatabase call.
 */
public class SQLDBhelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "taximeter.db";
    /**
     * Raising this value makes the framework pass the stored version to onUpgrade, whose switch
     * handles old versions 1 through 9. A new schema change therefore needs a new case ahead of
     * the final break, plus the same columns in the CREATE strings that onCreate runs.
     */
    private static final int DB_VERSION = 10;

    private static final String TABLE_LOCATIONS = "Locations";
    private static final String LOCATIONS_ID = "Id";
    /**
     * SQLite fills this with local time as text in the layout yyyy-MM-dd HH:MM:SS; the monthly
     * split in onUpgrade compares it as text against a cutoff string built in that same layout.
     */
    private static final String LOCATIONS_DATE = "Date";
    private static final String LOCATIONS_LATITUDE = "Latitude";
    private static final String LOCATIONS_LONGITUDE = "Longitude";
    private static final String LOCATIONS_DATE_INT = "LocationDate";
    private static final String LOCATIONS_ENABLED = "Enabled";
    private static final String LOCATIONS_SPEED = "Speed";
    private static final String LOCATIONS_DRIVING_PRICE = "DrivingPrice";
    private static final String LOCATIONS_WAITING_PRICE = "WaitingPrice";
    /**
     * Fresh-install layout of Locations. Databases that started at version 1 reach the same
     * columns through the ADD COLUMN steps of cases 1 and 6.
     */
    private static final String CREATE_TABLE_LOCATIONS = "CREATE TABLE IF " +
            "NOT EXISTS " + TABLE_LOCATIONS +
            "(" + LOCATIONS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
            LOCATIONS_DATE + " DATETIME NOT NULL DEFAULT (datetime('now','localtime')), " +
            LOCATIONS_LATITUDE + " TEXT, " +
            LOCATIONS_LONGITUDE + " TEXT," +
            LOCATIONS_DATE_INT + " INTEGER," +
            LOCATIONS_ENABLED + " INTEGER," +
            LOCATIONS_SPEED + " REAL," +
            LOCATIONS_DRIVING_PRICE + " INTEGER," +
            LOCATIONS_WAITING_PRICE + " INTEGER" +
            ");";

    private static final String TABLE_DRIVING = "Driving";
    private static final String DRIVING_ID = "Id";
    private static final String DRIVING_DATE = "Date";
    private static final String DRIVING_PRICE = "Price";
    private static final String DRIVING_LATITUDE = "Latitude";
    private static final String DRIVING_LONGITUDE = "Longitude";
    private static final String DRIVING_NOTE = "Note";
    /**
     * TypeOfMoney falls back to 0 when an insert omits it.
     */
    private static final String DRIVING_TYPEOFMONEY = "TypeOfMoney";
    private static final String DRIVING_STARTDATE = "StartDate";
    private static final String DRIVING_ENDDATE = "EndDate";
    private static final String DRIVING_DISTANCE = "Distance";
    private static final String DRIVING_CALCULATING_TYPE = "CalculatingType";
    private static final String DRIVING_WAITING_TIME = "WaitingTime";
    private static final String DRIVING_TOTAL_TIME = "TotalTime";
    private static final String DRIVING_DRIVING_PRICE = "DrivingPrice";
    private static final String DRIVING_WAITING_PRICE = "WaitingPrice";
    /**
     * Rows that existed before case 1 added this column all receive 10.0 there.
     */
    private static final String DRIVING_CROSSOVER_SPEED = "CrossoverSpeed";
    /**
     * Each of the four extras slots has a count (NoExtrasN), a name and a price. The slots are
     * generic: upgraded databases hold the former luggage extra in slot 3 and the former pets
     * extra in slot 4.
     */
    private static final String DRIVING_NO_EXTRAS1 = "NoExtras1";
    private static final String DRIVING_NAME_EXTRAS1 = "Extras1Name";
    private static final String DRIVING_EXTRAS1_PRICE = "Extras1Price";
    private static final String DRIVING_NO_EXTRAS2 = "NoExtras2";
    private static final String DRIVING_NAME_EXTRAS2 = "Extras2Name";
    private static final String DRIVING_EXTRAS2_PRICE = "Extras2Price";
    private static final String DRIVING_NO_EXTRAS3 = "NoExtras3";
    private static final String DRIVING_NAME_EXTRAS3 = "Extras3Name";
    private static final String DRIVING_EXTRAS3_PRICE = "Extras3Price";
    private static final String DRIVING_NO_EXTRAS4 = "NoExtras4";
    private static final String DRIVING_NAME_EXTRAS4 = "Extras4Name";
    private static final String DRIVING_EXTRAS4_PRICE = "Extras4Price";
    private static final String DRIVING_START_PRICE = "StartPrice";
    private static final String DRIVING_CALIBRATION_VALUE = "CalibrationValue";
    private static final String DRIVING_FIRST_KM_ENABLED = "FirstKmEnabled";
    private static final String DRIVING_FIRST_KM_PRICE = "FirstKmPrice";
    private static final String DRIVING_MIN_PRICE_ENABLED = "MinPriceEnabled";
    private static final String DRIVING_MIN_PRICE = "MinPrice";

    /**
     * Fresh-install layout of Driving. onUpgrade treats the newest row as a meter still running
     * when its StartDate is above zero and its EndDate is zero. Upgrades reach these columns by
     * rebuilding the table in cases 1 and 4 and adding columns in cases 7 to 9, so the column
     * order can differ from this string. Code that reads by column name, as onUpgrade does, is
     * unaffected by that order.
     */
    private static final String CREATE_TABLE_DRIVING = "CREATE TABLE IF NOT EXISTS " + TABLE_DRIVING +
            "(" + DRIVING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
            DRIVING_DATE + " DATETIME NOT NULL DEFAULT (datetime('now','localtime')), " +
            DRIVING_PRICE + " INTEGER, " +
            DRIVING_LATITUDE + " TEXT, " +
            DRIVING_LONGITUDE + " TEXT, " +
            DRIVING_NOTE + " TEXT, " +
            DRIVING_TYPEOFMONEY + " INTEGER DEFAULT 0, " +
            DRIVING_STARTDATE + " INTEGER, " +
            DRIVING_ENDDATE + " INTEGER, " +
            DRIVING_DISTANCE + " REAL," +
            DRIVING_CALCULATING_TYPE + " TEXT," +
            DRIVING_WAITING_TIME + " INTEGER," +
            DRIVING_TOTAL_TIME + " INTEGER," +
            DRIVING_DRIVING_PRICE + " INTEGER," +
            DRIVING_WAITING_PRICE + " INTEGER," +
            DRIVING_CROSSOVER_SPEED + " REAL," +
            DRIVING_NO_EXTRAS1 + " INTEGER," +
            DRIVING_NAME_EXTRAS1 + " TEXT," +
            DRIVING_NO_EXTRAS2 + " INTEGER," +
            DRIVING_NAME_EXTRAS2 + " TEXT," +
            DRIVING_NO_EXTRAS3 + " INTEGER," +
            DRIVING_NAME_EXTRAS3 + " TEXT," +
            DRIVING_NO_EXTRAS4 + " INTEGER," +
            DRIVING_NAME_EXTRAS4 + " TEXT," +
            DRIVING_EXTRAS1_PRICE + " INTEGER," +
            DRIVING_EXTRAS2_PRICE + " INTEGER," +
            DRIVING_EXTRAS3_PRICE + " INTEGER," +
            DRIVING_EXTRAS4_PRICE + " INTEGER," +
            DRIVING_START_PRICE + " INTEGER," +
            DRIVING_CALIBRATION_VALUE + " INTEGER DEFAULT 0," +
            DRIVING_FIRST_KM_ENABLED + " INTEGER DEFAULT 0," +
            DRIVING_FIRST_KM_PRICE + " INTEGER DEFAULT 0," +
            DRIVING_MIN_PRICE_ENABLED + " INTEGER DEFAULT 0," +
            DRIVING_MIN_PRICE + " INTEGER DEFAULT 0" +
            ");";

    private static final String TABLE_TARIFFS = "Tariffs";
    private static final String TARIFF_ID = "Id";
    private static final String TARIFF_DATE = "Date";
    private static final String TARIFF_NAME = "Name";
    private static final String TARIFF_DRIVING = "Driving";
    private static final String TARIFF_WAITING = "Waiting";
    /**
     * Start, Driving and Waiting hold amounts in hundredths. onUpgrade divides them by 100 into
     * two-decimal BigDecimals, so the seeded Start of 250 reads as 2.50.
     */
    private static final String TARIFF_START = "Start";
    /**
     * Seven per-day INTEGER values are followed by seven per-day Time values; onCreate seeds all
     * fourteen with 0.
     */
    private static final String TARIFF_MONDAY = "Monday";
    private static final String TARIFF_TUESDAY = "Tuesday";
    private static final String TARIFF_WEDNESDAY = "Wednesday";
    private static final String TARIFF_THURSDAY = "Thursday";
    private static final String TARIFF_FRIDAY = "Friday";
    private static final String TARIFF_SATURDAY = "Saturday";
    private static final String TARIFF_SUNDAY = "Sunday";
    private static final String TARIFF_TIME_MONDAY = "TimeMonday";
    private static final String TARIFF_TIME_TUESDAY = "TimeTuesday";
    private static final String TARIFF_TIME_WEDNESDAY = "TimeWednesday";
    private static final String TARIFF_TIME_THURSDAY = "TimeThursday";
    private static final String TARIFF_TIME_FRIDAY = "TimeFriday";
    private static final String TARIFF_TIME_SATURDAY = "TimeSaturday";
    private static final String TARIFF_TIME_SUNDAY = "TimeSunday";
    /**
     * These four columns default to 0 here. Upgraded databases get them in case 9 without a
     * default and are set to 0 explicitly there.
     */
    private static final String TARIFF_FIRST_KM_ENABLED = "FirstKmEnabled";
    private static final String TARIFF_FIRST_KM_PRICE = "FirstKmPrice";
    private static final String TARIFF_MIN_PRICE_ENABLED = "MinPriceEnabled";
    private static final String TARIFF_MIN_PRICE = "MinPrice";
    private static final String CREATE_TABLE_TARIFFS = "CREATE TABLE IF NOT EXISTS " + TABLE_TARIFFS +
            "(" + TARIFF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
            TARIFF_DATE + " DATETIME NOT NULL DEFAULT (datetime('now','localtime')), " +
            TARIFF_NAME + " TEXT, " +
            TARIFF_DRIVING + " INTEGER, " +
            TARIFF_WAITING + " INTEGER, " +
            TARIFF_START + " INTEGER," +
            TARIFF_MONDAY + " INTEGER," +
            TARIFF_TUESDAY + " INTEGER," +
            TARIFF_WEDNESDAY + " INTEGER," +
            TARIFF_THURSDAY + " INTEGER," +
            TARIFF_FRIDAY + " INTEGER," +
            TARIFF_SATURDAY + " INTEGER," +
            TARIFF_SUNDAY + " INTEGER," +
            TARIFF_TIME_MONDAY + " INTEGER," +
            TARIFF_TIME_TUESDAY + " INTEGER," +
            TARIFF_TIME_WEDNESDAY + " INTEGER," +
            TARIFF_TIME_THURSDAY + " INTEGER," +
            TARIFF_TIME_FRIDAY + " INTEGER," +
            TARIFF_TIME_SATURDAY + " INTEGER," +
            TARIFF_TIME_SUNDAY + " INTEGER," +
            TARIFF_FIRST_KM_ENABLED + " INTEGER DEFAULT 0," +
            TARIFF_FIRST_KM_PRICE + " INTEGER DEFAULT 0," +
            TARIFF_MIN_PRICE_ENABLED + " INTEGER DEFAULT 0," +
            TARIFF_MIN_PRICE + " INTEGER DEFAULT 0" +
            ");";

    private static final String TABLE_EXTRAS = "Extras";
    private static final String EXTRAS_ID = "Id";
    private static final String EXTRAS_NOEXTRAS1 = "NoExtras1";
    private static final String EXTRAS_NAMEEXTRAS1 = "NameExtras1";
    private static final String EXTRAS_EXTRAS1_PRICE = "Extras1Price";
    private static final String EXTRAS_NOEXTRAS2 = "NoExtras2";
    private static final String EXTRAS_NAMEEXTRAS2 = "NameExtras2";
    private static final String EXTRAS_EXTRAS2_PRICE = "Extras2Price";
    private static final String EXTRAS_NOEXTRAS3 = "NoExtras3";
    private static final String EXTRAS_NAMEEXTRAS3 = "NameExtras3";
    private static final String EXTRAS_EXTRAS3_PRICE = "Extras3Price";
    private static final String EXTRAS_NOEXTRAS4 = "NoExtras4";
    private static final String EXTRAS_NAMEEXTRAS4 = "NameExtras4";
    private static final String EXTRAS_EXTRAS4_PRICE = "Extras4Price";
    /**
     * Extras names its columns NameExtrasN and ExtrasNPrice, while Driving uses ExtrasNName, so
     * the two sets of constants are not interchangeable. Databases rebuilt through case 4 also
     * carry a Date column that this layout lacks.
     */
    private static final String CREATE_TABLE_EXTRAS = "CREATE TABLE IF NOT EXISTS " + TABLE_EXTRAS +
            "(" + EXTRAS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
            EXTRAS_NOEXTRAS1 + " INTEGER," +
            EXTRAS_NAMEEXTRAS1 + " TEXT," +
            EXTRAS_EXTRAS1_PRICE + " INTEGER," +
            EXTRAS_NOEXTRAS2 + " INTEGER," +
            EXTRAS_NAMEEXTRAS2 + " TEXT," +
            EXTRAS_EXTRAS2_PRICE + " INTEGER," +
            EXTRAS_NOEXTRAS3 + " INTEGER," +
            EXTRAS_NAMEEXTRAS3 + " TEXT," +
            EXTRAS_EXTRAS3_PRICE + " INTEGER," +
            EXTRAS_NOEXTRAS4 + " INTEGER," +
            EXTRAS_NAMEEXTRAS4 + " TEXT," +
            EXTRAS_EXTRAS4_PRICE + " INTEGER" +
            ");";

    /**
     * Single shared helper, created lazily under the class lock in getInstance.
     */
    private static SQLDBhelper sInstance;
    /**
     * Holds the application context when built through getInstance; case 7 of onUpgrade reads
     * default shared preferences through it.
     */
    Context context;

    /**
     * Nothing is opened yet: SQLiteOpenHelper defers creating or upgrading the file until a
     * database is first requested.
     */
    SQLDBhelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot build two helpers over the same
     * file. Only the first call's context is kept, and it is reduced to the application context so
     * the long-lived singleton does not hold an Activity.
     */
    public static synchronized SQLDBhelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SQLDBhelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a brand-new file, which is created directly at DB_VERSION. None of the
        // onUpgrade steps apply to it, so each CREATE string must already contain every column
        // those steps add.
        db.execSQL(CREATE_TABLE_DRIVING);
        db.execSQL(CREATE_TABLE_LOCATIONS);
        db.execSQL(CREATE_TABLE_TARIFFS);
        // Six tariff rows are seeded, and only the first has prices: Start 250, Driving 156 and
        // Waiting 50, stored in hundredths, so 2.50, 1.56 and 0.50 once divided by 100. Unlisted
        // columns such as FirstKmEnabled and MinPrice take their DEFAULT 0, and AUTOINCREMENT
        // gives the rows Ids 1 to 6 in insert order.
        db.execSQL("INSERT INTO Tariffs (Name,Start,Driving,Waiting,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,TimeMonday,TimeTuesday,TimeWednesday,TimeThursday,TimeFriday,TimeSaturday,TimeSunday)" +
                " VALUES('Tariff 1',250,156,50,0,0,0,0,0,0,0,0,0,0,0,0,0,0);");
        db.execSQL("INSERT INTO Tariffs (Name,Start,Driving,Waiting,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,TimeMonday,TimeTuesday,TimeWednesday,TimeThursday,TimeFriday,TimeSaturday,TimeSunday)" +
                " VALUES('Tariff 2',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);");
        db.execSQL("INSERT INTO Tariffs (Name,Start,Driving,Waiting,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,TimeMonday,TimeTuesday,TimeWednesday,TimeThursday,TimeFriday,TimeSaturday,TimeSunday)" +
                " VALUES('Tariff 3',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);");
        db.execSQL("INSERT INTO Tariffs (Name,Start,Driving,Waiting,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,TimeMonday,TimeTuesday,TimeWednesday,TimeThursday,TimeFriday,TimeSaturday,TimeSunday)" +
                " VALUES('Tariff 4',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);");
        db.execSQL("INSERT INTO Tariffs (Name,Start,Driving,Waiting,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,TimeMonday,TimeTuesday,TimeWednesday,TimeThursday,TimeFriday,TimeSaturday,TimeSunday)" +
                " VALUES('Tariff 5',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);");
        db.execSQL("INSERT INTO Tariffs (Name,Start,Driving,Waiting,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,TimeMonday,TimeTuesday,TimeWednesday,TimeThursday,TimeFriday,TimeSaturday,TimeSunday)" +
                " VALUES('Tariff 6',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);");
        db.execSQL(CREATE_TABLE_EXTRAS);
        // A single Extras row is seeded with four slots named 'Extras 1' to 'Extras 4', each with
        // count 0 and price 0.
        db.execSQL("INSERT INTO Extras (NoExtras1,NameExtras1,Extras1Price,NoExtras2,NameExtras2,Extras2Price,NoExtras3,NameExtras3,Extras3Price,NoExtras4,NameExtras4,Extras4Price) " +
                "VALUES(0,'Extras 1',0,0,'Extras 2',0,0,'Extras 3',0,0,'Extras 4',0);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onOpen runs on every open, after onCreate or onUpgrade when those ran. This line
        // therefore keeps each connection off write-ahead logging, whether the file is new,
        // upgraded or unchanged.
        db.disableWriteAheadLogging();
    }

    // Cases fall through so every upgrade step from the old version onward runs.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case sets MainActivity.readDb to true while it runs and resets it to false at its
        // end. Each case wraps its statements in one try. The first failing statement, such as an
        // ADD COLUMN for a column that already exists, skips the rest of that case and is logged,
        // and control still falls into the next case. An oldVersion outside 1 to 9 reaches default
        // and changes nothing; newVersion is never consulted.
        switch (oldVersion) {
            case 1:
                MainActivity.readDb = true;
                try {
                    // Locations rows from version 1 gain the three columns, and every existing row
                    // is marked Enabled = 1.
                    db.execSQL("ALTER TABLE Locations ADD COLUMN LocationDate INTEGER");
                    db.execSQL("ALTER TABLE Locations ADD COLUMN Enabled INTEGER");
                    db.execSQL("ALTER TABLE Locations ADD COLUMN Speed REAL");
                    db.execSQL("UPDATE Locations set Enabled = 1");

                    // Driving is rebuilt through a copy table. INSERT ... SELECT maps columns by
                    // position, so the old PauseTime values land in TotalTime. Any old column not
                    // selected is left behind when the original is dropped and the copy is renamed
                    // into its place.
                    db.execSQL("CREATE TABLE Driving_backup (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, Date DATETIME NOT NULL DEFAULT (datetime('now','localtime')), Price INTEGER, Latitude TEXT, Longitude TEXT, Note TEXT, TypeOfMoney INTEGER DEFAULT 0, StartDate INTEGER, EndDate INTEGER, Distance REAL,'NoLuggage' INTEGER,'NoPets' INTEGER,WaitingTime INTEGER,TotalTime INTEGER,CalculatingType TEXT);");
                    db.execSQL("INSERT INTO Driving_backup SELECT Id, Date, Price, Latitude, Longitude, Note, TypeOfMoney, StartDate, EndDate, Distance, NoLuggage, NoPets, WaitingTime, PauseTime, CalculatingType FROM Driving");
                    db.execSQL("DROP TABLE Driving");
                    db.execSQL("ALTER TABLE Driving_backup RENAME TO Driving");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN WaitingPrice INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN DrivingPrice INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN CrossoverSpeed REAL");
                    db.execSQL("UPDATE Driving set CrossoverSpeed = 10.0");
                    // Drops two tables that none of the later layouts use; if either table is
                    // missing, the exception ends this case at that point.
                    db.execSQL("DROP TABLE WorkingDay");
                    db.execSQL("DROP TABLE Taximeter");
                } catch (SQLiteException e) {
                    Log.w("SQLDBhelper", "ALTER TABLE case 1 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 2:
                MainActivity.readDb = true;
                try {
                    // Gives Extras two slots with plain Extras1 and Extras2 price columns, which
                    // case 4 later copies into Extras1Price and Extras2Price.
                    db.execSQL("ALTER TABLE Extras ADD COLUMN NoExtras1 INTEGER");
                    db.execSQL("ALTER TABLE Extras ADD COLUMN NameExtras1 TEXT");
                    db.execSQL("ALTER TABLE Extras ADD COLUMN 'Extras1' INTEGER");
                    db.execSQL("ALTER TABLE Extras ADD COLUMN NoExtras2 INTEGER");
                    db.execSQL("ALTER TABLE Extras ADD COLUMN NameExtras2 TEXT");
                    db.execSQL("ALTER TABLE Extras ADD COLUMN 'Extras2' INTEGER");
                    db.execSQL("UPDATE Extras set NoExtras1 = 0, NameExtras1 = 'Extras1', Extras1 = 0, NoExtras2 = 0, NameExtras2 = 'Extras2', Extras2 = 0");
                    // Driving gets matching count and name columns, and existing rows are given
                    // the names 'Extras 1' and 'Extras 2' with count 0.
                    db.execSQL("ALTER TABLE Driving ADD COLUMN NoExtras1 INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN Extras1Name TEXT");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN NoExtras2 INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN Extras2Name TEXT");
                    db.execSQL("UPDATE Driving set  Extras1Name = 'Extras 1', NoExtras1 = 0, Extras2Name = 'Extras 2',NoExtras2 = 0");
                } catch (SQLiteException e) {
                    Log.w("SQLDBhelper", "ALTER TABLE case 2 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 3:
                MainActivity.readDb = true;
                try {
                    // Price columns for the two old fixed extras and the two generic ones, zeroed
                    // on existing rows so they read 0 rather than NULL.
                    db.execSQL("ALTER TABLE Driving ADD COLUMN PetsPrice INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN LuggagePrice INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN Extras1Price INTEGER");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN Extras2Price INTEGER");
                    db.execSQL("UPDATE Driving set  PetsPrice = 0, LuggagePrice = 0, Extras1Price = 0, Extras2Price = 0");
                } catch (SQLiteException e) {
                    Log.w("SQLDBhelper", "ALTER TABLE case 3 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 4:
                MainActivity.readDb = true;
                try {
                    // Second rebuild of Driving, into the layout with four generic extras slots.
                    // The copy omits Id, so rows receive fresh Ids from AUTOINCREMENT. It maps the
                    // old luggage count and price into slot 3 and the pets count and price into
                    // slot 4. Slot 3 and 4 names are not copied; the UPDATE after the rename fills
                    // them.
                    db.execSQL("CREATE TABLE 'Driving_backup'('Id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, 'Date' DATETIME NOT NULL DEFAULT (datetime('now','localtime')), 'Price' INTEGER, 'Latitude' TEXT, 'Longitude' TEXT, 'Note' TEXT, 'TypeOfMoney' INTEGER DEFAULT 0, 'StartDate' INTEGER, 'EndDate' INTEGER, 'Distance' REAL,'CalculatingType' TEXT,'WaitingTime' INTEGER,'TotalTime' INTEGER,'DrivingPrice' INTEGER,'WaitingPrice' INTEGER,'CrossoverSpeed' REAL,'NoExtras1' INTEGER,'Extras1Name' TEXT,'Extras1Price' INTEGER,'NoExtras2' INTEGER,'Extras2Name' TEXT,'Extras2Price' INTEGER,'NoExtras3' INTEGER,'Extras3Name' TEXT,'Extras3Price' INTEGER,'NoExtras4' INTEGER,'Extras4Name' TEXT,'Extras4Price' INTEGER);");
                    db.execSQL("INSERT INTO Driving_backup (Date, Price,Latitude,Longitude,Note,TypeOfMoney,StartDate,EndDate,Distance,CalculatingType,WaitingTime,TotalTime,DrivingPrice,WaitingPrice,CrossoverSpeed,NoExtras1,Extras1Name,Extras1Price,NoExtras2,Extras2Name,Extras2Price,NoExtras3,Extras3Price,NoExtras4,Extras4Price) SELECT Date, Price,Latitude,Longitude,Note,TypeOfMoney,StartDate,EndDate,Distance,CalculatingType,WaitingTime,TotalTime,DrivingPrice,WaitingPrice,CrossoverSpeed,NoExtras1,Extras1Name,Extras1Price,NoExtras2,Extras2Name,Extras2Price,NoLuggage,LuggagePrice,NoPets,PetsPrice FROM Driving");
                    db.execSQL("DROP TABLE 'Driving'");
                    db.execSQL("ALTER TABLE 'Driving_backup' RENAME TO 'Driving'");
                    // The UPDATE has no WHERE, so every Driving row gets these two names.
                    db.execSQL("UPDATE Driving set 'Extras3Name' = 'Luggage', 'Extras4Name' = 'Pets'");

                    // Extras is rebuilt the same way. Extras1 and Extras2 become Extras1Price and
                    // Extras2Price, and the luggage and pets count and price move into slots 3 and
                    // 4; those slot names are set by the UPDATE after the rename.
                    db.execSQL("CREATE TABLE 'Extras_backup'('Id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, 'Date' DATETIME NOT NULL DEFAULT (datetime('now','localtime')), 'NoExtras1' INTEGER,'NameExtras1' TEXT,'Extras1Price' INTEGER,'NoExtras2' INTEGER,'NameExtras2' TEXT,'Extras2Price' INTEGER,'NoExtras3' INTEGER,'NameExtras3' TEXT,'Extras3Price' INTEGER,'NoExtras4' INTEGER,'NameExtras4' TEXT,'Extras4Price' INTEGER);");
                    db.execSQL("INSERT INTO Extras_backup (NoExtras1,NameExtras1,Extras1Price, NoExtras2,NameExtras2,Extras2Price, NoExtras3,Extras3Price, NoExtras4,Extras4Price) SELECT  NoExtras1,NameExtras1,Extras1, NoExtras2,NameExtras2,Extras2, NoLuggage,Luggage, NoPets,Pets FROM Extras");
                    db.execSQL("DROP TABLE 'Extras'");
                    db.execSQL("ALTER TABLE 'Extras_backup' RENAME TO 'Extras'");
                    db.execSQL("UPDATE 'Extras' set 'NameExtras3' = 'Luggage', 'NameExtras4' = 'Pets'");
                } catch (SQLiteException e) {
                    Log.w("SQLDBhelper", "ALTER TABLE case 4 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 5:
                MainActivity.readDb = true;
                try {
                    // Looks at the newest Driving row to decide whether a meter was left running.
                    // StartDate above zero with EndDate zero counts as running, and that StartDate
                    // is kept in MainActivity.taximeterStartDate. An empty table counts as not
                    // running. A failure while reading the row leaves Taximeter.taximeterStarted
                    // unchanged.
                    Cursor cursor = db.rawQuery("SELECT * FROM Driving ORDER BY Id DESC LIMIT 1", null);
                    if (cursor.moveToFirst()) {
                        try {
                            long startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                            long endDate = cursor.getLong(cursor.getColumnIndex("EndDate"));
                            if (startDate > 0 && endDate == 0) {
                                Taximeter.taximeterStarted = true;
                                MainActivity.taximeterStartDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                            } else {
                                Taximeter.taximeterStarted = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Taximeter.taximeterStarted = false;
                    }
                    cursor.close();

                    // The current month's locations are split off only while a meter is running.
                    // The calendar moves to day 1 at 00:00:00 of the start date's month. For a
                    // March start, the table name becomes Locations_03_ followed by the four-digit
                    // year.
                    if (Taximeter.taximeterStarted) {
                        Date myDate = new Date(MainActivity.taximeterStartDate);
                        Calendar c = Calendar.getInstance();
                        c.setTime(myDate);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        // Locale.US keeps the digits ASCII, so the table name and the cutoff
                        // string do not vary with the device locale.
                        SimpleDateFormat formatterLocation = new SimpleDateFormat("_MM_yyyy", Locale.US);
                        SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                        String location_monthly_table = "Locations" + formatterLocation.format(c.getTime());
                        // The monthly table gets the Locations columns of this version; case 6
                        // later adds the price columns to every table whose name starts with
                        // Locations_.
                        db.execSQL("CREATE TABLE '" + location_monthly_table + "'(Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, Date DATETIME DEFAULT (datetime('now','localtime')), Latitude TEXT, Longitude TEXT,LocationDate INTEGER,Enabled INTEGER,Speed REAL)");

                        // The name is recorded once CREATE has succeeded but before the copy runs,
                        // so it stays set even if the copy or delete below fails.
                        Taximeter.locationTableName = location_monthly_table;
                        // Rows move by copying and then deleting with the same cutoff, and they
                        // keep their Ids. The text comparison on Date works because yyyy-MM-dd
                        // HH:mm:ss sorts in time order and matches the layout SQLite writes. A
                        // cutoff of the first day at 00:00:00 therefore selects every row from
                        // that month onward.
                        db.execSQL("INSERT INTO " + location_monthly_table + " SELECT Id, Date, Latitude, Longitude, LocationDate, Enabled, Speed FROM Locations WHERE [Date] >= '" + dateFormatDB.format(c.getTime()) + "'");
                        db.execSQL("DELETE FROM Locations WHERE [Date] >= '" + dateFormatDB.format(c.getTime()) + "'");
                    }
                } catch (SQLiteException e) {
                    Log.e("SQLDBhelper", "case 5 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 6:
                MainActivity.readDb = true;
                try {
                    // Lists user tables from sqlite_master, leaving out names that start with
                    // sqlite_. It adds the two price columns, zeroed, to each monthly Locations_
                    // table. The loop runs once per row of the count taken before it, calling
                    // moveToNext after each row. The main Locations table does not match the
                    // Locations_ prefix and is handled below.
                    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name NOT LIKE 'sqlite_%'", null);
                    int count = c.getCount();
                    if (c.moveToFirst()) {
                        for (int i = 0; i < count; i++) {
                            String table = c.getString(c.getColumnIndex("name"));
                            if (table.startsWith("Locations_")) {
                                db.execSQL("ALTER TABLE " + table + " ADD COLUMN DrivingPrice INTEGER");
                                db.execSQL("ALTER TABLE " + table + " ADD COLUMN WaitingPrice INTEGER");
                                db.execSQL("UPDATE " + table + " set DrivingPrice = 0");
                                db.execSQL("UPDATE " + table + " set WaitingPrice = 0");
                            }
                            c.moveToNext();
                        }
                        c.close();
                    } else {
                        // An empty table list also clears Taximeter.taximeterStarted.
                        Taximeter.taximeterStarted = false;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e("SQLDBhelper", "case 6 : " + e.getMessage());
                }
                // The main Locations table has its own try, so a failure inside the monthly loop
                // does not stop these columns from being added.
                try {
                    db.execSQL("ALTER TABLE Locations ADD COLUMN DrivingPrice INTEGER");
                    db.execSQL("ALTER TABLE Locations ADD COLUMN WaitingPrice INTEGER");
                    db.execSQL("UPDATE Locations set DrivingPrice = 0");
                    db.execSQL("UPDATE Locations set WaitingPrice = 0");
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e("SQLDBhelper", "case 6 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 7:
                MainActivity.readDb = true;
                try {
                    // Repeats the running-meter check from case 5, because an upgrade starting at
                    // version 6 or 7 skips that case and would not otherwise set these values.
                    Cursor cursor = db.rawQuery("SELECT * FROM Driving ORDER BY Id DESC LIMIT 1", null);
                    if (cursor.moveToFirst()) {
                        try {
                            long startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                            long endDate = cursor.getLong(cursor.getColumnIndex("EndDate"));
                            if (startDate > 0 && endDate == 0) {
                                Taximeter.taximeterStarted = true;
                                MainActivity.taximeterStartDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                            } else {
                                Taximeter.taximeterStarted = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Taximeter.taximeterStarted = false;
                    }
                    cursor.close();

                    if (Taximeter.taximeterStarted) {
                        try {
                            // The active tariff is read from default shared preferences under
                            // active_tariff_id, defaulting to 0. It is used as a position in
                            // tariffArray, not as a Tariffs Id. tariffArray follows the cursor's
                            // row order and skips any row whose read fails.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            int tariffId = pref.getInt("active_tariff_id", 0);

                            ArrayList<Tariffs> tariffArray = new ArrayList<>();
                            Cursor c = db.rawQuery("SELECT * FROM Tariffs", null);
                            int count = c.getCount();
                            if (c.moveToFirst()) {
                                for (int i = 0; i < count; i++) {
                                    int id;
                                    String name;
                                    BigDecimal start;
                                    BigDecimal driving;
                                    BigDecimal waiting;
                                    int monday;
                                    int tuesday;
                                    int wednesday;
                                    int thursday;
                                    int friday;
                                    int saturday;
                                    int sunday;
                                    long timeMonday;
                                    long timeTuesday;
                                    long timeWednesday;
                                    long timeThursday;
                                    int timeFriday;
                                    int timeSaturday;
                                    long timeSunday;
                                    try {
                                        id = c.getInt(c.getColumnIndex("Id"));
                                        name = c.getString(c.getColumnIndex("Name"));
                                        // Stored hundredths become two-decimal amounts by dividing
                                        // by 100 with RoundingMode.DOWN, so a Start of 250 becomes
                                        // 2.50.
                                        start = new BigDecimal(c.getLong(c.getColumnIndex("Start"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                                        driving = new BigDecimal(c.getLong(c.getColumnIndex("Driving"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                                        waiting = new BigDecimal(c.getLong(c.getColumnIndex("Waiting"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                                        monday = c.getInt(c.getColumnIndex("Monday"));
                                        tuesday = c.getInt(c.getColumnIndex("Tuesday"));
                                        wednesday = c.getInt(c.getColumnIndex("Wednesday"));
                                        thursday = c.getInt(c.getColumnIndex("Thursday"));
                                        friday = c.getInt(c.getColumnIndex("Friday"));
                                        saturday = c.getInt(c.getColumnIndex("Saturday"));
                                        sunday = c.getInt(c.getColumnIndex("Sunday"));
                                        timeMonday = c.getInt(c.getColumnIndex("TimeMonday"));
                                        timeTuesday = c.getInt(c.getColumnIndex("TimeTuesday"));
                                        timeWednesday = c.getInt(c.getColumnIndex("TimeWednesday"));
                                        timeThursday = c.getInt(c.getColumnIndex("TimeThursday"));
                                        timeFriday = c.getInt(c.getColumnIndex("TimeFriday"));
                                        timeSaturday = c.getInt(c.getColumnIndex("TimeSaturday"));
                                        timeSunday = c.getInt(c.getColumnIndex("TimeSunday"));
                                        // The first-km and minimum-price arguments are passed as 0
                                        // and BigDecimal.ZERO because those Tariffs columns are
                                        // only added later, in case 9.
                                        tariffArray.add(new Tariffs(i, id, name, start, driving, waiting, monday, tuesday, wednesday, thursday, friday, saturday, sunday, timeMonday, timeTuesday, timeWednesday, timeThursday, timeFriday, timeSaturday, timeSunday, 0, BigDecimal.ZERO, 0, BigDecimal.ZERO));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    c.moveToNext();
                                }
                            }
                            c.close();
                            // Only the active tariff's start price is kept, in
                            // Taximeter.startPrice.
                            Taximeter.startPrice = tariffArray.get(tariffId).getStart();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Log.e("SQLDBhelper", "case 7 : " + e.getMessage());
                        }
                    }

                    // StartPrice is added and zeroed on every row. If the meter is running with a
                    // positive start price, the newest row (highest rowid) then gets that price
                    // back in hundredths: 2.50 times 100 gives 250.
                    db.execSQL("ALTER TABLE Driving ADD COLUMN StartPrice INTEGER");
                    db.execSQL("UPDATE Driving set StartPrice = 0");

                    if (Taximeter.startPrice != null && Taximeter.startPrice.compareTo(BigDecimal.ZERO) > 0) {
                        if (Taximeter.taximeterStarted) {
                            db.execSQL("UPDATE Driving set StartPrice = " + Taximeter.startPrice.multiply(new BigDecimal(100)).longValue() + " WHERE rowid=(SELECT MAX(rowid) FROM Driving)");
                        }
                    }
                } catch (SQLiteException e) {
                    Log.e("SQLDBhelper", "case 7 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 8:
                MainActivity.readDb = true;
                try {
                    // CalibrationValue is added and zeroed on existing rows; fresh installs get it
                    // through the column's DEFAULT 0.
                    db.execSQL("ALTER TABLE Driving ADD COLUMN CalibrationValue INTEGER");
                    db.execSQL("UPDATE Driving set CalibrationValue = 0");
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e("SQLDBhelper", "case 8 : " + e.getMessage());
                }
                MainActivity.readDb = false;
            case 9:
                MainActivity.readDb = true;
                try {
                    // These Driving columns carry DEFAULT 0, which SQLite applies to existing rows
                    // when a column is added, so no UPDATE follows. The Tariffs columns below are
                    // added without a default and are set to 0 explicitly.
                    db.execSQL("ALTER TABLE Driving ADD COLUMN FirstKmEnabled INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN FirstKmPrice INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE Driving ADD COLUMN MinPriceEnabled INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Driving ADD COLUMN MinPrice INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE Tariffs ADD COLUMN FirstKmEnabled INTEGER");
                    db.execSQL("ALTER TABLE Tariffs ADD COLUMN FirstKmPrice INTEGER");

                    db.execSQL("ALTER TABLE Tariffs ADD COLUMN MinPriceEnabled INTEGER");
                    db.execSQL("ALTER TABLE Tariffs ADD COLUMN MinPrice INTEGER");

                    db.execSQL("UPDATE Tariffs set FirstKmEnabled = 0");
                    db.execSQL("UPDATE Tariffs set FirstKmPrice = 0");
                    db.execSQL("UPDATE Tariffs set MinPriceEnabled = 0");
                    db.execSQL("UPDATE Tariffs set MinPrice = 0");
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e("SQLDBhelper", "case 9 : " + e.getMessage());
                }
                MainActivity.readDb = false;
                break;
            default:
                break;
        }
    }
}
