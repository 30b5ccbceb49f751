/*
 * Runs the settings screen: a preference fragment whose checkboxes, lists and text fields mirror
 * the current UserSettings held by the application globals. refresh copies UserSettings into the
 * widgets and their summaries. onSharedPreferenceChanged sends each edited key to a change method,
 * which writes the value back into UserSettings and updates that widget's summary. Clickable items
 * open sub-screens with request codes 100 to 104, and onActivityResult passes their result on and
 * reloads the screen where needed. The change listener is detached whenever code writes preference
 * values itself, so those writes don't loop back into the handlers.
 */
package com.velrito.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.velrito.BaseActivity;
import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;
import com.velrito.util.devwrg.DevWrgCheckJobService;
import com.velrito.util.devwrg.DevWrgCheckService;

/**
 * One instance is both the store's change listener and the click listener for every clickable
 * item, so all callbacks from its fragment arrive here.
 */
public class SettingsDialogActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Default shared preferences of the application context, the store the fragment's widgets save
	 * into by default. Listener registration on it is toggled by onResume, onPause, refresh and
	 * onSharedPreferenceChanged.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Fragment declared in the activity layout. Every preference lookup goes through it, so it
	 * must be set in onCreate before refresh runs.
	 */
	private SettingsFragment mFragment;

	@Override
	protected MyApplication getApp() {
		return (MyApplication)getApplication();
	}

	@Override
	protected UserSettings getSettings() {
		// The same UserSettings object that refresh reads and every change method writes; the
		// account summary in refresh reaches it through getApp().getGlobal() as well.
		return getGlobals().getCurSettings();
	}

	@Override
	protected MyGlobal getGlobals() {
		return getApp().getGlobal();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Only delegates to the base implementation; every sub-screen of this activity is started
		// through it with a code from 100 to 104.
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is attached only while the activity is resumed. This also re-attaches it
		// after refresh, which detaches it and never attaches it again itself.
		mPrefs.registerOnSharedPreferenceChangeListener( this );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Detached while paused, so store writes made while a sub-screen is open don't reach the
		// handlers here.
		mPrefs.unregisterOnSharedPreferenceChangeListener( this );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Every handled code passes the child's data on as RESULT_OK, so this screen's own caller
		// sees the change. Code 100 returns from device selection, after which the device-settings
		// item is enabled only if the device list is now non-empty.
		if ( requestCode == 100 )
		{
			setResult(RESULT_OK,data);

			if ( getSettings().getDeviceList().isEmpty() )
			{
				try
				{
					// A missing item, or one of another type, throws here and is only logged; the
					// result has already been set.
					final Preference pref = mFragment.findPreference( getString(R.string.settings_item_devicesettings ) );
					pref.setEnabled( false );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					final Preference pref = mFragment.findPreference( getString(R.string.settings_item_devicesettings ) );
					pref.setEnabled( true );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		else if ( requestCode == 101 )
		{
			setResult(RESULT_OK,data);
		}
		else if ( requestCode == 102 )
		{
			setResult(RESULT_OK,data);
		}
		else if ( requestCode == 103 )
		{
			// The account and extra-function screens can change values that refresh shows, so the
			// whole screen is reloaded. refresh detaches the listener, and onResume, which runs
			// after this callback, attaches it again.
			refresh();
			setResult(RESULT_OK,data);
		}
		else if ( requestCode == 104 )
		{
			refresh();
			setResult(RESULT_OK,data);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back doesn't call the base handler. It goes through saveSettings and finish, the same
		// path as the toolbar Up button below.
		saveSettings();
		finish();
	}

	//
	// Кнопка Назад на панели
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// android.R.id.home is the Up arrow enabled in setupActionBar; any other item falls
		// through to the base handling.
		if ( item.getItemId() == android.R.id.home ) {
			saveSettings();
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	// Простой Fragment, который подгружает файл с настройками
	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
		{
			// Loads the preference tree from settingslayout. Its keys are the string resources
			// that refresh and the handlers look up.
			addPreferencesFromResource( R.xml.settingslayout );

			setHasOptionsMenu( false );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The globals' settings flag is raised as soon as the screen is created, before the layout
		// is set.
		getGlobals().setHasSettingsFlag( true );

		setContentView( R.layout.settings_layout );

		setupActionBar();

		mPrefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		// The fragment lives in settings_layout, so it can only be found after setContentView.
		// mPrefs and mFragment must both exist before refresh, and before onResume uses mPrefs.
		mFragment = (SettingsFragment)getSupportFragmentManager().findFragmentById( R.id.settings_fragment );

		// Fills the widgets from UserSettings. This runs before onResume attaches the listener, so
		// nothing written here reaches the handlers.
		refresh();
	}

	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	//
	// Установить настройки из параметров и основных настроек
	//
	private void refresh()
	{
		final UserSettings settings = getSettings();

		// setValueIndex, setChecked and setText below all write to the store. With the listener
		// detached, those writes don't re-enter onSharedPreferenceChanged and rewrite
		// UserSettings. It stays detached until onResume attaches it again.
		mPrefs.unregisterOnSharedPreferenceChangeListener( this );

		// Линк на страницу аккаунта
		try
		{
			// Each block looks up its own item in a separate try. A missing key, or a preference
			// of another type, only skips that one item and is logged.
			final Preference pref = mFragment.findPreference( getString( R.string.settings_item_account ) );
			pref.setOnPreferenceClickListener( this );
			pref.setSummary( getApp().getGlobal().getCurSettings().getLogin() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Не отображать оборудование
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference( getString( R.string.disable_display_of_devices ) );
			pref.setOnPreferenceClickListener( this );
			// The checkbox shows FLAG_SHOW_DEVICES_ON_TRACK as stored; changeDisableDevices writes
			// the checkbox value back into the same flag.
			pref.setChecked( settings.getFlag( UserSettings.FLAG_SHOW_DEVICES_ON_TRACK ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Отображение точек старта и завершения маршрута
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference( getString( R.string.start_and_stop_points ) );
			pref.setOnPreferenceClickListener( this );
			pref.setChecked( settings.getFlag( UserSettings.FLAG_START_STOP_POINTS_SHOW ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Получение списка устройств
		try
		{
			final Preference pref = mFragment.findPreference( getString(R.string.settings_item_getdevices ) );
			pref.setOnPreferenceClickListener( this );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Дополнительные настройки устройств
		try
		{
			final Preference pref = mFragment.findPreference( getString(R.string.settings_item_devicesettings ) );
			pref.setOnPreferenceClickListener( this );

			// The device-settings item is enabled only while the user has devices.
			pref.setEnabled( !settings.getDeviceList().isEmpty() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Дополнительные настройки
		try
		{
			final Preference pref = mFragment.findPreference( getString( R.string.settings_item_extra_func ) );
			pref.setOnPreferenceClickListener( this );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Тип карты
		try
		{
			final ListPreference pref = mFragment.findPreference(getString(R.string.settings_item_maptype ) );
			// Only positions 0 to 4 are accepted. Any other stored value, such as 7 or -1, is
			// shown as entry 0, and UserSettings keeps its value because only the local copy is
			// replaced.
			int type = settings.getMapType();

			// Проверить, что в настройках хранится правильное значение
			if ( type < 0 || type > 4 )
			{
				type = 0;
			}

			pref.setValueIndex( type );
			// The summary is the stored value string of the chosen entry.
			pref.setSummary( pref.getValue() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		//
		// Частота авто-обновления на основном окне
		//
		try
		{
			final ListPreference pref = mFragment.findPreference(getString(R.string.settings_item_autorefresh ) );

			// With auto-refresh off, the list shows entry 0 and the summary reads off, whatever
			// time is stored.
			if ( !settings.getFlag( UserSettings.FLAG_AUTOREFRESH ) )
			{
				// Не используется
				pref.setSummary( R.string.off );
				pref.setValueIndex( 0 );
			}
			else
			{
				final int autoResfreshTime = settings.getAutoRefreshTime();
				// Each known time maps to a fixed list position; for example, 15000 selects index
				// 2. A time not in this table leaves the list selection as it was, and the summary
				// then shows that earlier value.
				switch ( autoResfreshTime )
				{
					case 5000:
						pref.setValueIndex( 1 );
						break;

					case 15000:
						pref.setValueIndex( 2 );
						break;

					case 30000:
						pref.setValueIndex( 3 );
						break;

					case 45000:
						pref.setValueIndex( 4 );
						break;

					case 60000:
						pref.setValueIndex( 5 );
						break;
				}

				pref.setSummary( pref.getValue() );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		//
		// Отключить режим сна
		//
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference(getString(R.string.settings_item_sleepmode ) );

			// A set FLAG_SLEEPMODE checks the box and shows the sleep_mode_disable text;
			// changeSleepMode uses the same pairing.
			if ( settings.getFlag( UserSettings.FLAG_SLEEPMODE ) )
			{
				pref.setSummary( getString( R.string.sleep_mode_disable ) );
				pref.setChecked( true );
			}
			else
			{
				pref.setSummary( getString( R.string.sleep_mode_enable ) );
				pref.setChecked( false );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		//
		// Заголовок устройств
		//
		try
		{
			// The flags below follow one pattern: the checkbox mirrors the flag, and the summary
			// uses the matching on or off string. The matching change methods reuse the same
			// pairs.
			final CheckBoxPreference pref = mFragment.findPreference( getString(R.string.settings_item_devtitle ) );

			if ( settings.getFlag( UserSettings.FLAG_SHOW_DEV_TITLE ) )
			{
				pref.setSummary( R.string.dev_title_on_desc );
				pref.setChecked( true );
			}
			else
			{
				pref.setSummary( R.string.dev_title_off_desc );
				pref.setChecked( false );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		//
		// Отображать точку остановки при трекинге
		//
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference( getString(R.string.settings_item_tracksttop ) );

			if ( settings.getFlag( UserSettings.FLAG_TRACK_SHOW_STOP ) )
			{
				// Включено
				pref.setSummary( R.string.track_show_stop_on_desc );
				pref.setChecked( true );
			}
			else
			{
				// Отключено
				pref.setSummary( R.string.track_show_stop_off_desc );
				pref.setChecked( false );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Отображать wrg точки при трекинге
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference( getString(R.string.settings_item_trackwrg ) );

			if ( settings.getFlag( UserSettings.FLAG_TRACK_SHOW_WRG ) )
			{
				// Включено
				pref.setSummary( R.string.track_show_wrg_on_desc );
				pref.setChecked( true );
			}
			else
			{
				// Отключено
				pref.setSummary( R.string.track_show_wrg_off_desc );
				pref.setChecked( false );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Отображать check точки при трекинге
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference( getString(R.string.settings_item_trackcheck ) );

			if ( settings.getFlag( UserSettings.FLAG_TRACK_SHOW_CHECK ) )
			{
				// Включено
				pref.setSummary( R.string.track_show_check_on_desc );
				pref.setChecked( true );
			}
			else
			{
				// Отключено
				pref.setSummary( R.string.track_show_check_off_desc );
				pref.setChecked( false );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Отображать panel точки при трекинге
		try
		{
			final CheckBoxPreference pref = mFragment.findPreference( getString( R.string.settings_item_trackpanel ) );

			if ( settings.getFlag( UserSettings.FLAG_TRACK_SHOW_PANEL ) )
			{
				// Включено
				pref.setSummary( R.string.track_show_panel_on_desc );
				pref.setChecked( true );
			}
			else
			{
				// Отключено
				pref.setSummary( R.string.track_show_panel_off_desc );
				pref.setChecked( false );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		//
		// Режим мониторинга появления wrg точек
		//
		try
		{
			final ListPreference pref = mFragment.findPreference(getString( R.string.settings_item_wrg_monitor ) );

			if ( !settings.getFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE ) )
			{
				// Не используется
				pref.setSummary( R.string.off );
				pref.setValueIndex( 0 );
			}
			else
			{
				// The period is narrowed to int for the switch, and all four known periods fit.
				// For example, 3600000 selects index 1; any other period leaves the list selection
				// unchanged, as with auto-refresh.
				int intPeriod = (int)settings.getWrgCheckPeriod();

				switch ( intPeriod )
				{
					case 3600000:
						pref.setValueIndex( 1 );
						break;

					case 7200000:
						pref.setValueIndex( 2 );
						break;

					case 10800000:
						pref.setValueIndex( 3 );
						break;

					case 21600000:
						pref.setValueIndex( 4 );
						break;
				}

				pref.setSummary( pref.getValue() );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Пункт меню фильтра WRG-событий
		try
		{
			// Only the click listener is set here; the filter values are edited on their own
			// screen.
			final Preference pref = mFragment.findPreference( getString(R.string.settings_item_wrg_monitor_filters ) );
			pref.setOnPreferenceClickListener( this );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		//
		// Сигнализировать о превышении скорости
		//
		try
		{
			final EditTextPreference pref = mFragment.findPreference(getString(R.string.settings_item_maxspeed ) );

			int maxSpeed = settings.getMaxSpeed();

			// Zero or a negative speed shows the not_used text. The field text always holds the
			// number, so 0 appears as "0".
			pref.setSummary( maxSpeed > 0 ? String.valueOf( maxSpeed ) : getString( R.string.not_used ) );
			pref.setText( "" + maxSpeed );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}

	//
	// Сработал, когда пользователь выбрал какое-нибудь значение с списке настроек
	//
	@Override
	public void onSharedPreferenceChanged( final SharedPreferences preferences, final String key )
	{
		// Detached while handling because changeMaxSpeed writes the field text back into the
		// store, which would call this method again for the same key. The finally block attaches
		// it again even when a handler throws.
		mPrefs.unregisterOnSharedPreferenceChangeListener( this );

		try {
			// Keys are compared with string resources, so a key not in this chain, such as a
			// click-only item, is ignored.
			if (key.equals(getString(R.string.settings_item_maptype))) {
				// Тип карты
				changeMapType(preferences, key);
			}
			else if (key.equals(getString(R.string.settings_item_sleepmode)))
			{
				//
				// Отключить режим сна
				//
				changeSleepMode(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_autorefresh ) ) )
			{
				//
				// Частота авто-обновления на основном окне
				//
				changeAutorefresh(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_maxspeed ) ) )
			{
				//
				// Сигнализировать о превышении скорости
				//
				changeMaxSpeed(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_devtitle ) ) )
			{
				//
				// Заголовок устройств
				//
				changeDevTitleState(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_wrg_monitor ) ) )
			{
				//
				// Режим мониторинга появления wrg точек
				//
				changeWrgMonMode(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_tracksttop ) ) )
			{
				// Отображать точку остановки при трекинге
				changeTrackShowStop(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_trackwrg ) ) )
			{
				// Отображать wrg точки при трекинге
				changeTrackShowWrg(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_trackcheck ) ) )
			{
				// Отображать check точки при трекинге
				changeTrackShowCheck(preferences, key);
			}
			else if ( key.equals( getString(R.string.settings_item_trackpanel ) ) )
			{
				// Отображать panel точки при трекинге
				changeTrackShowPanel(preferences, key);
			}
			else if ( key.equals( getString( R.string.disable_display_of_devices) ) )
			{
				changeDisableDevices(preferences, key);
			}
			else if ( key.equals( getString( R.string.start_and_stop_points) ) )
			{
				changeDisplayStartStopPoints(preferences, key);
			}
		}
		finally {
			mPrefs.registerOnSharedPreferenceChangeListener( this );
		}
	}

	/**
	 * Stores the checkbox value directly in FLAG_SHOW_DEVICES_ON_TRACK, the flag refresh uses to
	 * set this checkbox. A missing value reads as false.
	 */
	private void changeDisableDevices( final SharedPreferences preferences, final String key )
	{
		final boolean disableDevices =
			preferences.getBoolean(key, false);

		getSettings().setFlag(UserSettings.FLAG_SHOW_DEVICES_ON_TRACK, disableDevices);
	}

	/**
	 * Stores the checkbox value in FLAG_START_STOP_POINTS_SHOW, the flag refresh reads for this
	 * item.
	 */
	private void changeDisplayStartStopPoints( final SharedPreferences preferences, final String key )
	{
		final boolean displayStartStopPoints =
			preferences.getBoolean(key, false);

		getSettings().setFlag(UserSettings.FLAG_START_STOP_POINTS_SHOW, displayStartStopPoints);
	}

	//
	// Режим мониторинга появления wrg точек
	//
	private void changeWrgMonMode( final SharedPreferences preferences, final String key )
	{
		final UserSettings settings = getSettings();

		// The stored value is matched against the entries of wrg_monitor_mode_array, and its
		// position selects the period. An empty or unknown value falls back to position 0 and is
		// logged.
		String value = preferences.getString( key, "" );
		String[] list = getResources().getStringArray( R.array.wrg_monitor_mode_array );

		int index = -1;

		for ( int i=0; i < list.length; i++ )
		{
			if ( list[i].equals( value ) )
			{
				index = i;
				break;
			}
		}

		// Если не нашло, подставить первый элемент
		if ( index == -1 )
		{
			index = 0;
			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Undefinded monitor mode: " + value);
		}

		// The old period is kept so the background check is rescheduled only when the period
		// really changes. For example, choosing position 2 again keeps 7200000 and skips the
		// rescheduling.
		final long curPeriod = settings.getWrgCheckPeriod();
		// Position 0 turns monitoring off with period 0. Positions 1 to 4 enable it with 3600000,
		// 7200000, 10800000 or 21600000. A position above 4 leaves both period and flag unchanged.
		switch ( index )
		{
			case 0:
				settings.setWrgCheckPeriod(0);
				settings.setFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE, false );
				break;
			case 1:
				settings.setWrgCheckPeriod(3600000);
				settings.setFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE, true );
				break;
			case 2:
				settings.setWrgCheckPeriod(7200000);
				settings.setFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE, true );
				break;
			case 3:
				settings.setWrgCheckPeriod(10800000);
				settings.setFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE, true );
				break;
			case 4:
				settings.setWrgCheckPeriod(21600000);
				settings.setFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE, true );
				break;
		}

		if ( curPeriod != settings.getWrgCheckPeriod() )
		{
			// On Android O and later, the job service is scheduled with 2 and then 1. Earlier
			// versions start DevWrgCheckService with FLAG_CMD 2, then with FLAG_CMD 1 only while
			// monitoring is enabled. Both paths keep the order 2 before 1.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				DevWrgCheckJobService.scheduleJob(this, 2);
				DevWrgCheckJobService.scheduleJob(this, 1);
			}
			else
			{
				Intent intent = new Intent(this, DevWrgCheckService.class);
				intent.putExtra("FLAG_CMD", 2);
				startService(intent);
				
				if ( settings.getFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE ) )
				{
					intent = new Intent(this, DevWrgCheckService.class);
					intent.putExtra("FLAG_CMD", 1);
					startService(intent);
				}
			}
		}

		try
		{
			final ListPreference pref = mFragment.findPreference( key );
			// The summary is the matched entry text, or entry 0 after a fallback.
			pref.setSummary( list[index] );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Заголовок устройств
	//
	private void changeDevTitleState( final SharedPreferences preferences, final String key )
	{
		final boolean value =
			preferences.getBoolean(key, false);

		// The flag is saved first, then the on or off summary is chosen; a failed lookup still
		// leaves the flag saved.
		getSettings().setFlag(UserSettings.FLAG_SHOW_DEV_TITLE, value);

		try
		{
			if ( value )
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.dev_title_on_desc );
			}
			else
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.dev_title_off_desc );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Отображать точку остановки при трекинге
	//
	private void changeTrackShowStop( final SharedPreferences preferences, final String key )
	{
		final boolean value = preferences.getBoolean(key, false);
		// Same pattern as changeDevTitleState, applied to FLAG_TRACK_SHOW_STOP and its on and off
		// texts.
		getSettings().setFlag(UserSettings.FLAG_TRACK_SHOW_STOP, value);

		try
		{
			if ( value )
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_stop_on_desc );
			}
			else
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_stop_off_desc );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Отображать wrg точки при трекинге
	//
	private void changeTrackShowWrg( final SharedPreferences preferences, final String key )
	{
		final boolean value = preferences.getBoolean(key, false);
		// Same pattern, applied to FLAG_TRACK_SHOW_WRG.
		getSettings().setFlag(UserSettings.FLAG_TRACK_SHOW_WRG, value);

		try
		{
			if ( value )
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_wrg_on_desc );
			}
			else
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_wrg_off_desc );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Отображать check точки при трекинге
	//
	private void changeTrackShowCheck( final SharedPreferences preferences, final String key )
	{
		final boolean value = preferences.getBoolean(key, false);
		// Same pattern, applied to FLAG_TRACK_SHOW_CHECK.
		getSettings().setFlag(UserSettings.FLAG_TRACK_SHOW_CHECK, value);

		try
		{
			if ( value )
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_check_on_desc );
			}
			else
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_check_off_desc );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Отображать panel точки при трекинге
	//
	private void changeTrackShowPanel( final SharedPreferences preferences, final String key )
	{
		final boolean value = preferences.getBoolean(key, false);
		// Same pattern, applied to FLAG_TRACK_SHOW_PANEL.
		getSettings().setFlag(
			UserSettings.FLAG_TRACK_SHOW_PANEL, value);

		try
		{
			if ( value )
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_panel_on_desc );
			}
			else
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( R.string.track_show_panel_off_desc );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Сигнализировать о превышении скорости
	//
	private void changeMaxSpeed( final SharedPreferences preferences, final String key )
	{
		String value = preferences.getString( key, "" );
		int maxSpeed;
		try {
			// An empty or non-numeric text, such as "abc", fails to parse and is stored as 0. A
			// negative number such as "-5" parses and is stored as it is.
			maxSpeed = Integer.parseInt( value );
		} catch ( Exception e )
		{
			e.printStackTrace();
			maxSpeed = 0;
		}

		getSettings().setMaxSpeed( maxSpeed );

		try
		{
			final EditTextPreference pref = mFragment.findPreference(key);
			pref.setSummary( maxSpeed > 0 ? String.valueOf( maxSpeed ) : getString( R.string.not_used ) );
			// Writing the parsed number back normalises the field; for example, "080" becomes
			// "80". The caller has detached the listener, so this write doesn't trigger another
			// change call.
			pref.setText( "" + maxSpeed );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPreferenceClick( Preference preference )
	{
		final String key = preference.getKey();

		// Items without a key can't be told apart, so the click is left to default handling.
		if ( key == null ||
			 key.length() == 0 )
		{
			return false;
		}

		// Each clickable item opens its screen with its own request code, which onActivityResult
		// uses to decide what to update: 100 device selection, 101 device settings, 102 WRG
		// filter, 103 account, 104 extra functions.
		if ( key.equals( getString(R.string.settings_item_getdevices) ) )
		{
			//
			// Получение списка устройств
			//
			if ( isNetworkAvailable() )
			{
				// Reached only when a network is available; otherwise only a toast is shown.
				Intent intent = new Intent( getBaseContext(), DeviceSelectActivity.class );

				startActivityForResult( intent, 100 );
			}
			else
				toast( R.string.net_not_fount_error );
		}
		else if ( key.equals( getString(R.string.settings_item_devicesettings) ) )
		{
			//
			// Дополнительные настройки устройств
			//
			if ( !getSettings().getDeviceList().isEmpty() )
			{
				// Reached only with a non-empty device list, the same check refresh uses to enable
				// this item; a click with an empty list only shows a toast.
				Intent intent = new Intent( getBaseContext(), DeviceSettingsActivity.class );

				startActivityForResult( intent, 101 );
			}
			else
				toast( R.string.empty_devices );
		}
		else if ( key.equals(getString( R.string.settings_item_wrg_monitor_filters ) ) )
		{
			//
			// Фильтр WRG-событий
			//
			Intent intent = new Intent( getBaseContext(), WrgFilterActivity.class );

			startActivityForResult( intent, 102 );
		}
		else if ( key.equals( getString(R.string.settings_item_account ) ) )
		{
			//
			// Переход на аккаунт
			//
			Intent intent = new Intent( getBaseContext(), UsersActivity.class );
			startActivityForResult( intent, 103 );
		}
		else if ( key.equals( getString(R.string.settings_item_extra_func ) ) )
		{
			//
			// Дополнительные настройки
			//
			Intent intent = new Intent( getBaseContext(), ExtraFuncActivity.class );

			startActivityForResult( intent, 104 );
		}

		// Always false, so preference click handling continues after the screen is started.
		return false;
	}

	//
	// Тип карты
	//
	private void changeMapType( SharedPreferences preferences, String key )
	{
		// The value is matched against the map_type_array entries, and its position is stored as
		// the map type as soon as it is found. An unknown value stores 0 and is logged; refresh
		// accepts only positions 0 to 4 when reading it back.
		String value = preferences.getString( key, "" );
		String[] list = getResources().getStringArray(R.array.map_type_array );

		int index = -1;

		UserSettings settings = getSettings();

		for ( int i=0; i < list.length; i++ )
		{
			if ( list[i].equals( value ) )
			{
				settings.setMapType( i );
				index = i;
				break;
			}
		}

		// Если не нашло, подставить первый элемент
		if ( index == -1 )
		{
			index = 0;
			settings.setMapType(index);

			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Undefinded map type: " + value);
		}

		try
		{
			final ListPreference pref = mFragment.findPreference( key );
			pref.setSummary( list[index] );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Отключить режим сна
	//
	private void changeSleepMode( SharedPreferences preferences, String key )
	{
		final boolean value = preferences.getBoolean(key, false);
		// A checked box sets FLAG_SLEEPMODE and shows the sleep_mode_disable text, the same
		// pairing refresh uses.
		getSettings().setFlag(UserSettings.FLAG_SLEEPMODE, value);

		try
		{
			if ( value )
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( getString( R.string.sleep_mode_disable ) );
			}
			else
			{
				final Preference pref = mFragment.findPreference(key);
				pref.setSummary( getString( R.string.sleep_mode_enable ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	//
	// Частота авто-обновления на основном окне
	//
	private void changeAutorefresh( SharedPreferences preferences, String key )
	{
		String value = preferences.getString( key, "" );
		// Same lookup as changeMapType, over autorefresh_array; an unknown or empty value falls
		// back to position 0 and is logged.
		String[] list = getResources().getStringArray( R.array.autorefresh_array );

		int index = -1;

		UserSettings settings = getSettings();

		for ( int i=0; i < list.length; i++ )
		{
			if ( list[i].equals( value ) )
			{
				index = i;
				break;
			}
		}

		// Если не нашло, подставить первый элемент
		if ( index == -1 )
		{
			index = 0;
			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Undefinded timeout: " + value);
		}

		// Position 0 turns auto-refresh off with time 0. Positions 1 to 5 enable it with 5000,
		// 15000, 30000, 45000 or 60000. For example, position 2 stores 15000 and sets
		// FLAG_AUTOREFRESH, which refresh maps back to index 2.
		switch ( index )
		{
			case 0:
				settings.setAutoRefreshTime(0);
				settings.setFlag( UserSettings.FLAG_AUTOREFRESH, false );
				break;

			case 1:
				settings.setAutoRefreshTime(5000);
				settings.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
				break;

			case 2:
				settings.setAutoRefreshTime(15000);
				settings.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
				break;

			case 3:
				settings.setAutoRefreshTime(30000);
				settings.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
				break;

			case 4:
				settings.setAutoRefreshTime(45000);
				settings.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
				break;

			case 5:
				settings.setAutoRefreshTime(60000);
				settings.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
				break;
		}

		try
		{
			final Preference pref = mFragment.findPreference( key );

			// Только показываем установленные значения пользователю
			pref.setSummary( list[index] );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
