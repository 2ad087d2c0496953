/*
 * Lets the user edit the names and prices of four extras kept in the Extras table. On every resume
 * a background task reads the first row, turns stored hundredths into currency units and fills the
 * edit fields and labels. The save menu item parses the fields back, updates the row with Id 1,
 * then runs the same task to reload the screen and re-enable the item. Back and Up both restart
 * SettingsActivity in a cleared task, and the display language comes from a stored preference
 * before onCreate runs.
 */
package com.eltevex.taximeter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class ExtrasActivity extends AppCompatActivity {
	/**
	 * Filled by getExtras.onPostExecute and read by the save handler.
	 */
	EditText etPriceExtras1, etNameExtras1, etPriceExtras2, etNameExtras2, etPriceExtras3, etNameExtras3,
	etPriceExtras4, etNameExtras4;
	TextView tvExtras1, tvExtras2, tvExtras3, tvExtras4;
	float volClick = (float) (1.0 - Math.log(0.0) / Math.log(100.0));
	/**
	 * Evaluates to 1 - log(50)/log(100), about 1 - 0.849 = 0.151.
	 */
	float volCash_register = (float) (1.0 - Math.log(50.0) / Math.log(100.0));
	/**
	 * Released in onCreate and replaced by players loaded from raw resources; onDestroy releases
	 * whichever players the fields hold at that point.
	 */
	MediaPlayer mpClick = new MediaPlayer();
	MediaPlayer mpCash_register = new MediaPlayer();
	FirebaseAnalytics firebaseAnalytics;

	@Override
	protected void attachBaseContext(Context newBase) {
		SharedPreferences sharedPreferences = newBase.getSharedPreferences("com.eltevex.taximeter_preferences", MODE_PRIVATE);
		String userLanguage = sharedPreferences.getString("language", "en_US");
		// The "language" preference defaults to "en_US", which splits into ["en", "US"] and gives
		// Locale("en", "US"). Any value without exactly one underscore, such as "de" or
		// "zh_Hant_TW", falls back to the device default locale.
		String[] locale1 = userLanguage.split("_");
		Locale locale;
		if(locale1.length == 2) {
			String language = locale1[0];
			String country = locale1[1];
			locale = new Locale(language, country);
		} else {
			locale = Locale.getDefault();
		}

		// The context attached here becomes the activity's base context, so setContentView and
		// getString in onCreate resolve resources through it.
		super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
	}

	@Override
	public boolean onSupportNavigateUp() {
		// If a fragment was on the back stack, popping it is the whole Up action; otherwise the
		// settings screen is restarted.
		if (getSupportFragmentManager().popBackStackImmediate()) {
			return true;
		}

		Intent intent = new Intent(this, SettingsActivity.class);
		// NEW_TASK with CLEAR_TASK discards the current task, so SettingsActivity becomes its only
		// activity and Back from there does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
		return super.onSupportNavigateUp();
	}


	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
		// Finishes this activity after the new task has been started.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		setContentView(R.layout.activity_extras);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Keeps the keyboard closed when the screen opens, even though the first views are edit
		// fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		etPriceExtras1 = findViewById(R.id.etPriceExtras1);
		etNameExtras1 = findViewById(R.id.etNameExtras1);
		etPriceExtras2 = findViewById(R.id.etPriceExtras2);
		etNameExtras2 = findViewById(R.id.etNameExtras2);
		etPriceExtras3 = findViewById(R.id.etPriceExtras3);
		etNameExtras3 = findViewById(R.id.etNameExtras3);
		etPriceExtras4 = findViewById(R.id.etPriceExtras4);
		etNameExtras4 = findViewById(R.id.etNameExtras4);

		tvExtras1 = findViewById(R.id.tvExtras1);
		// Default labels are the resource string plus the slot number; getExtras replaces each
		// with the stored name when that name is non-empty.
		tvExtras1.setText(getResources().getString(R.string.stringMsg153) + " 1");

		tvExtras2 = findViewById(R.id.tvExtras2);
		tvExtras2.setText(getResources().getString(R.string.stringMsg153) + " 2");

		tvExtras3 = findViewById(R.id.tvExtras3);
		tvExtras3.setText(getResources().getString(R.string.stringMsg153) + " 3");

		tvExtras4 = findViewById(R.id.tvExtras4);
		tvExtras4.setText(getResources().getString(R.string.stringMsg153) + " 4");

		// The players created with the fields are released before these assignments drop the only
		// references to them.
		mpClick.release();
		mpCash_register.release();
		mpClick = MediaPlayer.create(this, R.raw.click1);
		mpCash_register = MediaPlayer.create(this, R.raw.cash_register_04_320);
		// Stored only when the application provides an instance; otherwise the field stays null.
		if(((Taximeter)getApplication()).getFirebaseAnalytics() != null) {
			firebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			// Stays disabled until the reload started at the end of this branch reaches
			// onPostExecute, so repeated taps cannot start more saves meanwhile.
			item.setEnabled(false);
			mpClick.setVolume(volClick, volClick);
			mpClick.start();
			// Prices are stored in hundredths of the currency unit
			BigDecimal extras1Price;
			if (etPriceExtras1.getText() != null && !etPriceExtras1.getText().toString().equals("")) {
				try {
					// Entered in currency units, so "2.5" or, with a decimal comma, "2,5" becomes
					// 250. Unparseable text falls back to 0. longValue below drops any leftover
					// fraction, so "2.555" is stored as 255.
					extras1Price = new BigDecimal(etPriceExtras1.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
				} catch (Exception ignored) {
					extras1Price = BigDecimal.ZERO;
				}
			} else {
				extras1Price = BigDecimal.ZERO;
			}

			// An empty name field saves the default "Extras 1" rather than an empty string, so
			// after a save the label shows that default.
			String name1 = "Extras 1";
			if (etNameExtras1.getText() != null && !etNameExtras1.getText().toString().equals("")) {
				try {
					name1 = etNameExtras1.getText().toString();
				} catch (Exception ignored) {
				}
			}

			BigDecimal extras2Price;
			if (etPriceExtras2.getText() != null && !etPriceExtras2.getText().toString().equals("")) {
				try {
					extras2Price = new BigDecimal(etPriceExtras2.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
				} catch (Exception ignored) {
					extras2Price = BigDecimal.ZERO;
				}
			} else {
				extras2Price = BigDecimal.ZERO;
			}

			String name2 = "Extras 2";
			if (etNameExtras2.getText() != null && !etNameExtras2.getText().toString().equals("")) {
				try {
					name2 = etNameExtras2.getText().toString();
				} catch (Exception ignored) {
				}
			}

			BigDecimal extras3Price;
			if (etPriceExtras3.getText() != null && !etPriceExtras3.getText().toString().equals("")) {
				try {
					extras3Price = new BigDecimal(etPriceExtras3.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
				} catch (Exception ignored) {
					extras3Price = BigDecimal.ZERO;
				}
			} else {
				extras3Price = BigDecimal.ZERO;
			}

			String name3 = "Extras 3";
			if (etNameExtras3.getText() != null && !etNameExtras3.getText().toString().equals("")) {
				try {
					name3 = etNameExtras3.getText().toString();
				} catch (Exception ignored) {
				}
			}

			BigDecimal extras4Price;
			if (etPriceExtras4.getText() != null && !etPriceExtras4.getText().toString().equals("")) {
				try {
					extras4Price = new BigDecimal(etPriceExtras4.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
				} catch (Exception ignored) {
					extras4Price = BigDecimal.ZERO;
				}
			} else {
				extras4Price = BigDecimal.ZERO;
			}

			String name4 = "Extras 4";
			if (etNameExtras4.getText() != null && !etNameExtras4.getText().toString().equals("")) {
				try {
					name4 = etNameExtras4.getText().toString();
				} catch (Exception ignored) {
				}
			}

			try {
				// Prices are written as whole hundredths via longValue. The update touches only
				// the row whose Id is 1 and changes nothing if no such row exists.
				Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
				ContentValues values = new ContentValues();

				values.put("Extras1Price", extras1Price.longValue());
				values.put("NameExtras1", name1);
				values.put("Extras2Price", extras2Price.longValue());
				values.put("NameExtras2", name2);
				values.put("Extras3Price", extras3Price.longValue());
				values.put("NameExtras3", name3);
				values.put("Extras4Price", extras4Price.longValue());
				values.put("NameExtras4", name4);

				Taximeter.database.update("Extras", values, "Id = " + 1,
						null);

			} catch (Exception e) {
				// A failed write is only printed; the toast and reload below still run.
				e.printStackTrace();
			}
			Toast toast = Toast.makeText(this, getResources().getString(R.string.stringMsg037), Toast.LENGTH_LONG);
			toast.show();
			// Passing the menu item lets onPostExecute re-enable it. The reload shows the values
			// as stored, so "2.555" typed in comes back as "2.55".
			new getExtras(this, item).execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mpClick.release();
		mpCash_register.release();
	}

	/**
	 * Loads the extras row off the main thread. It holds the activity only weakly so a pending
	 * task does not keep a finished activity alive, and both phases give up when the activity is
	 * gone or finishing. Under AsyncTask's contract, the fields written in doInBackground are
	 * visible in onPostExecute.
	 */
	private static class getExtras extends AsyncTask<String, Void, String> {
		private final WeakReference<ExtrasActivity> weakExtrasActivity;
		MenuItem menuItem;

		getExtras(ExtrasActivity activity, MenuItem item) {
			weakExtrasActivity = new WeakReference<>(activity);
			menuItem = item;
		}

		// Empty until a stored row gives them, so the numbered labels stay when none does.
		String extras1Name = "", extras2Name = "", extras3Name = "", extras4Name = "";
		/**
		 * A zero price left in place shows as "0" in its field.
		 */
		BigDecimal extras1Price = BigDecimal.ZERO;
		BigDecimal extras2Price = BigDecimal.ZERO;
		BigDecimal extras3Price = BigDecimal.ZERO;
		BigDecimal extras4Price = BigDecimal.ZERO;

		@Override
		protected String doInBackground(String... arg0) {
			try {
				ExtrasActivity extrasActivity = weakExtrasActivity.get();
				if(extrasActivity == null || extrasActivity.isFinishing()) {
					return null;
				}
				Taximeter.database = ((Taximeter) extrasActivity.getApplication()).dbhelper.getWritableDatabase();
				// Only the first row the query returns is used.
				Cursor cursor = Taximeter.database.rawQuery(
						"SELECT * FROM Extras", null);

				// With no row, every field keeps its default, so the form shows empty names and
				// "0" prices.
				if (cursor.moveToFirst()) {

					try {
						// Stored hundredths are divided by 100, keeping two decimals and
						// truncating: 250 becomes 2.50 and shows as "2.50". If one column fails,
						// the slots read before it keep their loaded values and the rest keep
						// their defaults.
						extras1Price = new BigDecimal(
								cursor.getInt(cursor
										.getColumnIndex("Extras1Price"))).divide(
								new BigDecimal(100), 2, RoundingMode.DOWN);
						extras1Name = cursor.getString(cursor
								.getColumnIndex("NameExtras1"));
						extras2Price = new BigDecimal(
								cursor.getInt(cursor
										.getColumnIndex("Extras2Price")))
								.divide(new BigDecimal(100), 2, RoundingMode.DOWN);
						extras2Name = cursor.getString(cursor
								.getColumnIndex("NameExtras2"));
						extras3Price = new BigDecimal(
								cursor.getInt(cursor
										.getColumnIndex("Extras3Price")))
								.divide(new BigDecimal(100), 2, RoundingMode.DOWN);
						extras3Name = cursor.getString(cursor
								.getColumnIndex("NameExtras3"));
						extras4Price = new BigDecimal(
								cursor.getInt(cursor
										.getColumnIndex("Extras4Price")))
								.divide(new BigDecimal(100), 2, RoundingMode.DOWN);
						extras4Name = cursor.getString(cursor
								.getColumnIndex("NameExtras4"));
					} catch (Exception ex) {
						ex.printStackTrace();

					}

				}
               cursor.close();

			} catch (Exception e) {
				Log.e("TariffActivity", "getExtras()", e);
			}
			// Returned even when the read failed; onPostExecute does not look at the result.
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// Checked again because the activity may have finished while the query ran.
			ExtrasActivity extrasActivity = weakExtrasActivity.get();
			if(extrasActivity == null || extrasActivity.isFinishing()) {
				return;
			}
			extrasActivity.etNameExtras1.setText(extras1Name);
			// Select-all on focus makes typing replace the shown value instead of appending to it.
			extrasActivity.etNameExtras1.setSelectAllOnFocus(true);
			extrasActivity.etNameExtras1.selectAll();
			// An empty stored name leaves the label's current text in place.
			if (!extras1Name.isEmpty())
				extrasActivity.tvExtras1.setText(extras1Name);
			extrasActivity.etPriceExtras1.setText(extras1Price.toString());
			extrasActivity.etPriceExtras1.setSelectAllOnFocus(true);
			extrasActivity.etPriceExtras1.selectAll();

			extrasActivity.etNameExtras2.setText(extras2Name);
			extrasActivity.etNameExtras2.setSelectAllOnFocus(true);
			extrasActivity.etNameExtras2.selectAll();
			if (!extras2Name.isEmpty())
				extrasActivity.tvExtras2.setText(extras2Name);
			extrasActivity.etPriceExtras2.setText(extras2Price.toString());
			extrasActivity.etPriceExtras2.setSelectAllOnFocus(true);
			extrasActivity.etPriceExtras2.selectAll();

			extrasActivity.etNameExtras3.setText(extras3Name);
			extrasActivity.etNameExtras3.setSelectAllOnFocus(true);
			extrasActivity.etNameExtras3.selectAll();
			if (!extras3Name.isEmpty())
				extrasActivity.tvExtras3.setText(extras3Name);
			extrasActivity.etPriceExtras3.setText(extras3Price.toString());
			extrasActivity.etPriceExtras3.setSelectAllOnFocus(true);
			extrasActivity.etPriceExtras3.selectAll();

			extrasActivity.etNameExtras4.setText(extras4Name);
			extrasActivity.etNameExtras4.setSelectAllOnFocus(true);
			extrasActivity.etNameExtras4.selectAll();
			if (!extras4Name.isEmpty())
				extrasActivity.tvExtras4.setText(extras4Name);
			extrasActivity.etPriceExtras4.setText(extras4Price.toString());
			extrasActivity.etPriceExtras4.setSelectAllOnFocus(true);
			extrasActivity.etPriceExtras4.selectAll();
			// Null when the task was started from onResume, which has no item to re-enable.
			if(menuItem != null) {
				menuItem.setEnabled(true);
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the first one after onCreate, so the fields match the
		// stored row whenever the screen appears.
		new getExtras(this, null).execute();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
