/*
 * Displays a stored track report as pages picked from a navigation drawer: runs (shifts), stops,
 * warnings, checks and, when a user flag allows, graphs. mCurMode is the page index and also
 * indexes the drawer titles in mData. refreshTable sends it to a fill method, which shows the
 * no-data frame, the shift list or the graph frame, or hands table building to FillTableWorker.
 * mWindowInited is true once the page is on screen, and table pages set it only when rows arrive
 * through updateTable, so onResume redraws any unfinished page. On the graph page, the chosen
 * sensors go to GraphWorker while setReqMode blocks input, and the result arrives through
 * graphComplete or through checkWorker on resume.
 */
package com.velrito.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velrito.BaseActivity;
import com.velrito.BaseServiceInterface;
import com.velrito.BaseDialogFragment;
import com.velrito.R;
import com.velrito.adapters.MyTableAdapter;
import com.velrito.adapters.MyTrackReportRunAdapter;
import com.velrito.adapters.TrackReportAdapter;
import com.velrito.errors.MapsError;
import com.velrito.struct.GraphInfo;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.Result;
import com.velrito.struct.RunInfo;
import com.velrito.struct.SensorInfo;
import com.velrito.struct.UserSettings;
import com.velrito.ui.fragment.ErrorDialog;
import com.velrito.ui.fragment.GraphFragment;
import com.velrito.ui.fragment.SelectListDialogFragment;
import com.velrito.util.FillTableWorker;
import com.velrito.util.GraphWorker;
import com.velrito.util.TrackAddressTask;
import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens to drawer clicks to change page and receives GraphWorker results through graphComplete.
 */
public class TrackReportActivity extends BaseActivity implements AdapterView.OnItemClickListener, GraphWorker.GraphWorkerCallback<GraphInfo> {
	private DrawerLayout mDrawerLayout;
	private TrackReportAdapter mAdapter;
	private LinearLayout mDrawerList;
	private ListView mReportListView;
	private ListView mShiftsListView;
	private TableFixHeaders mReportTable;
	private MyTableAdapter mTableAdapter;
	private TextView mNoDataText;
	private TextView mTitle;

	private ViewGroup report_container;
	private ViewGroup report_title_container;
	private ViewGroup frame_table;
	private ViewGroup frame_shift_list;
	private ViewGroup frame_no_data;
	private ViewGroup frame_graph;
	private GraphFragment fragment_graph;

	private boolean withoutScroll;

	private MyTrackReportRunAdapter mShiftsAdapter;
	private MainTrackInfo mTrackInfo;

	/**
	 * Index into mTrackInfo's runs; -1 means no shift is chosen, and the runs page then shows the
	 * shift list instead of a table.
	 */
	private int mSelectedShift = -1;

	private GraphWorker graphWorker;

	private int mCurMode;
	private ActionBarDrawerToggle mDrawerToggle;
	private TextView mDeviceTitle;
	private ProgressBar mProgressBar;

	/**
	 * Row height limits in pixels, set in onCreate from 50 dp and 200 dp and passed to every table
	 * fill; at density 2.0 they are 100 and 400 px.
	 */
	private int MAX_ROW_HEIGHT;
	private int MIN_ROW_HEIGHT;

	private static final String KEY_SELECTED_SHIFT = "KEY_SELECTED_SHIFT";

	private FillTableWorker mTableWorker;
	private String[] mData;
	/**
	 * False means the current page is not fully shown yet, so the next onResume calls
	 * refreshTable.
	 */
	private boolean mWindowInited;

	/**
	 * These values equal the positions in the drawer list, because onItemClick stores the clicked
	 * position as mCurMode, and mData is built in the same order.
	 */
	private static final int PAGE_RUNS = 0;
	private static final int PAGE_STOPS = 1;
	private static final int PAGE_WRGS = 2;
	private static final int PAGE_CHECKS = 3;
	private static final int PAGE_GRAPHS = 4;

	/**
	 * Besides naming a page, the runs case resets mSelectedShift to -1 when it is out of range for
	 * the current track.
	 */
	private String getPageName(int mode) {
		switch (mode) {
			case PAGE_WRGS:
				return getString(R.string.warnings);
			case PAGE_STOPS:
				return getString(R.string.stops);
			case PAGE_RUNS:
				if (mTrackInfo.isEmpty() || mTrackInfo.runsSize() <= mSelectedShift) {
					mSelectedShift = -1;
				}
				if (mSelectedShift == -1) return getString(R.string.select_shift);
				// Сформировать подходящее название для смены
				RunInfo run = mTrackInfo.getRun(mSelectedShift);
				// A run whose type is 9 is labelled "+"; any other run gets its 1-based number, so
				// shift index 2 gives the shift label followed by "3".
				return String.format("%s %s", getString(R.string.shift), (run.type == 9) ? "+" : String.valueOf(mSelectedShift + 1));
			case PAGE_CHECKS:
				return getString(R.string.checks);
			case PAGE_GRAPHS:
				return getString(R.string.graphs);
		}
		return "???";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads both values back with PAGE_RUNS and -1 as defaults, so a recreated
		// activity reopens the same page and shift.
		outState.putInt(KEY_CUR_MODE, mCurMode);
		outState.putInt(KEY_SELECTED_SHIFT, mSelectedShift);
	}

	private static final String KEY_CUR_MODE = "CUR_MODE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.track_report_layout);
		graphWorker = getApp().getGraphWorker();
		mTableWorker = new FillTableWorker();
// Определим минимальные и максимальные размеры
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		MIN_ROW_HEIGHT = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm));
		MAX_ROW_HEIGHT = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, res.getDisplayMetrics()));

		// The track comes from the shared globals; requestGraph, showSelectSensorsDlg and
		// processDlgSelectList read the same object again.
		mTrackInfo = getGlobals().trackInfo;
		if (savedInstanceState != null) {
			mCurMode = savedInstanceState.getInt(KEY_CUR_MODE, PAGE_RUNS);
			mSelectedShift = savedInstanceState.getInt(KEY_SELECTED_SHIFT, -1);
		} else {
			mCurMode = PAGE_RUNS;
			mSelectedShift = -1;
		}
		// A restored shift can point past the current run list; for example, a saved 3 with only 2
		// runs becomes -1.
		if (mTrackInfo.isEmpty() || mTrackInfo.runsSize() <= mSelectedShift) {
			mSelectedShift = -1;
		}

		report_container = findViewById(R.id.report_container);
		report_title_container = findViewById(R.id.report_title_container);
		frame_table = findViewById(R.id.frame_table);
		frame_shift_list = findViewById(R.id.frame_shift_list);
		frame_no_data = findViewById(R.id.frame_no_data);
		frame_graph = findViewById(R.id.frame_graph);
		fragment_graph = (GraphFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_graph);

		mDrawerLayout = findViewById(R.id.report_drawer_layout);
		mReportListView = findViewById(R.id.ReportList);
		mShiftsListView = findViewById(R.id.tr_shifts_list);
		mReportTable = findViewById(R.id.myTableView1);
		mNoDataText = findViewById(R.id.ReportNoData);
		mTitle = findViewById(R.id.ReportTitle);
		mDeviceTitle = findViewById(R.id.report_device);
		mDrawerList = findViewById(R.id.report_drawer);

		ArrayList<String> data = new ArrayList<>();
		
		// The runs page is listed by its own name, not by the shift a restored state may hold.
		data.add(getString(R.string.select_shift));
		data.add(getPageName(PAGE_STOPS));
		data.add(getPageName(PAGE_WRGS));
		data.add(getPageName(PAGE_CHECKS));
		// The graphs page is shown only when the user flag allows it
		if (getSettings().getFlag(UserSettings.FLAG_LOCARUS_ID)) {
			data.add(getPageName(PAGE_GRAPHS));
		}
		mData = data.toArray(new String[0]);
		
		// The adapter gets the restored mode so the drawer highlights the page being shown.
		mAdapter = new TrackReportAdapter(this, mData, mCurMode);
		mReportListView.setAdapter(mAdapter);
		mReportListView.setOnItemClickListener(this);
		// initActionBar must run before enableViews, because enableViews uses mDrawerToggle and
		// the support action bar it sets up.
		initActionBar();
		// A restored shift reopens in detail mode, with the drawer locked and the up arrow shown.
		enableViews(mSelectedShift != -1);
		// ---------------------------------
		mShiftsAdapter = new MyTrackReportRunAdapter(this);
		mShiftsListView.setAdapter(mShiftsAdapter);
		// ---------------------------------
		mShiftsAdapter.updateData(mTrackInfo.getRunList());
		// ---------------------------------
		mShiftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is used directly as the run index in mTrackInfo, matching
				// the order of getRunList given to the adapter.
				mSelectedShift = position;
				// Включить возможность возврата
				enableViews(mSelectedShift != -1);
				refreshTable();
			}
		});
		// ---------------------------------
		MyDevice curDev = getSettings().getDeviceList().getCurrentDevice();
		// With no current device, or a device without a name, the title is left empty.
		String devName = "";
		if (curDev != null) {
			devName = curDev.usingName;
		}
		if (devName == null) {
			devName = "";
		}
		mDeviceTitle.setText(devName);
		// The table starts with no rows; updateTable supplies them later.
		mTableAdapter = new MyTableAdapter(this, null, null, null);
		mReportTable.setAdapter(mTableAdapter);
		// Leaving this false makes the first onResume draw the page.
		mWindowInited = false;
	}

	/**
	 * Keeps the toolbar navigation listener from being set twice across repeated enableViews(true)
	 * calls.
	 */
	private boolean mToolBarNavigationListenerIsRegistered;

	/**
	 * true switches to shift detail: the drawer is locked closed and the hamburger becomes an up
	 * arrow whose click calls onBackPressed, which returns to the shift list. false restores the
	 * unlocked drawer and its indicator and removes that listener.
	 */
	private void enableViews(boolean enable) {
		DrawerLayout mDrawerLayout = findViewById(R.id.report_drawer_layout);
		if (enable) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (!mToolBarNavigationListenerIsRegistered) {
				mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				mToolBarNavigationListenerIsRegistered = true;
			}
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.setToolbarNavigationClickListener(null);
			mToolBarNavigationListenerIsRegistered = false;
		}
	}

	/**
	 * Sets the toolbar as the action bar and ties an ActionBarDrawerToggle to the drawer; the open
	 * and close callbacks do nothing, and syncState draws the indicator for the current drawer
	 * state.
	 */
	private void initActionBar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mProgressBar = findViewById(R.id.progress_spinner);
		
		DrawerLayout mDrawerLayout = findViewById(R.id.report_drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			public void onDrawerClosed(View view) {
			}
			public void onDrawerOpened(View drawerView) {
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
	}

	/**
	 * While a graph request is pending, the spinner is shown and FLAG_NOT_TOUCHABLE makes the
	 * window ignore touches. Invalidating the menu lets onPrepareOptionsMenu hide the make-graph
	 * item, and reqStatus records the mode for the other handlers.
	 */
	private void setReqMode(boolean reqMode) {
		if (reqMode) {
			mProgressBar.setVisibility(View.VISIBLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		supportInvalidateOptionsMenu();
		reqStatus = reqMode;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing again after restore makes the indicator match the drawer state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle needs configuration changes to keep its indicator right.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.track_report_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The make-graph item is shown and enabled only on the graphs page with no request
		// pending.
		boolean show_make_graph = (mCurMode == PAGE_GRAPHS) && !reqStatus;
		menu.findItem(R.id.action_make_graph).setVisible(show_make_graph).setEnabled(show_make_graph);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.action_make_graph:
				showSelectSensorsDlg();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(mDrawerList);
		mAdapter.setSelected(position);
		if (mCurMode != position) {
			mCurMode = position;
			mSelectedShift = -1;
			refreshTable();
		}
	}

	/**
	 * Runs on resume while a request is pending. Status NOTHING ends the waiting mode, and DONE
	 * passes the worker's last result to graphComplete; any other status keeps waiting for the
	 * callback.
	 */
	private void checkWorker() {
		if (reqStatus) {
			switch (graphWorker.getWorkerStatus()) {
				case WORKER_STATUS_NOTHING:
					setReqMode(false);
					break;
				case WORKER_STATUS_DONE:
					graphComplete(graphWorker.getLastResult());
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkWorker();
		// The table worker is initialised on each resume and reset in onPause, so table fills
		// happen only while the activity is resumed.
		mTableWorker.init(this, getSettings(), mTrackInfo);
		// A page whose fill did not reach updateTable before the pause is built again here.
		if (!mWindowInited) refreshTable();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTableWorker.reset();
	}

	/**
	 * Clears mWindowInited first; the empty-data and shift-list branches set it back at once, and
	 * table pages set it later in updateTable.
	 */
	private void refreshTable() {
		mWindowInited = false;
		// mData[PAGE_RUNS] holds the generic select-shift title, which is replaced below when a
		// shift is chosen.
		mTitle.setText(mData[mCurMode]);
		switch (mCurMode) {
			case PAGE_RUNS:
				initShiftsReport();
				if (mSelectedShift != -1) mTitle.setText(getPageName(mCurMode));
				break;
			case PAGE_STOPS:
				FillTableStops();
				break;
			case PAGE_WRGS:
				FillTableWarnings();
				break;
			case PAGE_CHECKS:
				FillTableChecks();
				break;
			case PAGE_GRAPHS:
				FillPageGraph();
				break;
		}
		// The menu is rebuilt so the make-graph item follows the new page.
		supportInvalidateOptionsMenu();
	}

	/**
	 * The graph content itself is set in graphComplete. mWindowInited stays false here, so each
	 * onResume runs refreshTable again on this page.
	 */
	private void FillPageGraph() {
		setReportViewMode(ReportViewMode.ReportViewModeGraph);
	}

	private enum ReportViewMode {
		ReportViewModeShiftList,
		ReportViewModeTable,
		ReportViewModeNoData,
		ReportViewModeGraph
	}

	/**
	 * Only the graph view hides the title bar; the other views show it above their frame.
	 */
	private void setReportViewMode(ReportViewMode mode) {
		switch (mode) {
			case ReportViewModeGraph:
				report_title_container.setVisibility(View.GONE);
				setReportViewMode(frame_graph);
				break;
			case ReportViewModeNoData:
				report_title_container.setVisibility(View.VISIBLE);
				setReportViewMode(frame_no_data);
				break;
			case ReportViewModeTable:
				report_title_container.setVisibility(View.VISIBLE);
				setReportViewMode(frame_table);
				break;
			case ReportViewModeShiftList:
				report_title_container.setVisibility(View.VISIBLE);
				setReportViewMode(frame_shift_list);
				break;
		}
	}

	/**
	 * Each child of report_container is made visible only if it is the given container, and all
	 * the others are hidden.
	 */
	private void setReportViewMode(ViewGroup container) {
		for (int i = 0; i < report_container.getChildCount(); i++) {
			View v = report_container.getChildAt(i);
			if (v == container) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty warnings show the no-data frame and count as drawn; otherwise the table frame is shown
	 * and the worker fills it, with mWindowInited set later in updateTable.
	 */
	private void FillTableWarnings() {
		if (mTrackInfo.sizeWarningInfo() == 0) {
			setReportViewMode(ReportViewMode.ReportViewModeNoData);
			mWindowInited = true;
		} else {
			// Заполнение таблицы данными
			setReportViewMode(ReportViewMode.ReportViewModeTable);
			mTableWorker.fillWarTable(MIN_ROW_HEIGHT, MAX_ROW_HEIGHT);
		}
	}

	/**
	 * No runs shows no-data; no chosen shift shows the shift list, and both count as drawn at
	 * once. A chosen shift shows its table, which is filled by the worker.
	 */
	private void initShiftsReport() {
		if (mTrackInfo.runsSize() == 0) {
			setReportViewMode(ReportViewMode.ReportViewModeNoData);
			mWindowInited = true;
		} else {
			if (mSelectedShift == -1) {
				setReportViewMode(ReportViewMode.ReportViewModeShiftList);
				mWindowInited = true;
			} else {
				setReportViewMode(ReportViewMode.ReportViewModeTable);
				mTableWorker.fillRunTable(mSelectedShift, MIN_ROW_HEIGHT, MAX_ROW_HEIGHT);
			}
		}
	}

	/**
	 * Same pattern as warnings: no stops means the no-data frame, otherwise the worker fills the
	 * table.
	 */
	private void FillTableStops() {
		if (mTrackInfo.sizeStopInfo() == 0) {
			setReportViewMode(ReportViewMode.ReportViewModeNoData);
			mWindowInited = true;
		} else {
			// Заполнение таблицы данными
			setReportViewMode(ReportViewMode.ReportViewModeTable);
			mTableWorker.fillStopTable(MIN_ROW_HEIGHT, MAX_ROW_HEIGHT);
		}
	}

	/**
	 * Same pattern for checks, using checksDataSize as the emptiness test.
	 */
	private void FillTableChecks() {
		if (mTrackInfo.checksDataSize() == 0) {
			setReportViewMode(ReportViewMode.ReportViewModeNoData);
			mWindowInited = true;
		} else {
			// Заполнение таблицы данными
			setReportViewMode(ReportViewMode.ReportViewModeTable);
			mTableWorker.fillCheckTable(MIN_ROW_HEIGHT, MAX_ROW_HEIGHT);
		}
	}

	@Override
	public boolean onServiceCallBack(int serviceId, int message, Bundle data) {
		if (super.onServiceCallBack(serviceId, message, data)) return true;
		Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onServiceCallBack : " + serviceId + " : " + message);
		boolean rez = false;
		switch (serviceId) {
			case TrackAddressTask.ID:
				trackAddressEvent(message, data);
				rez = true;
				break;
		}
		return rez;
	}

	/**
	 * An address update redraws the table only if it concerns the page on screen: stop items on
	 * the stops page, warning items on the warnings page. withoutScroll keeps the scroll position
	 * for that one redraw.
	 */
	private void trackAddressEvent(int message, Bundle data) {
		data.getString("TEXT_MESSAGE");
		switch (message) {
			case BaseServiceInterface.MESSAGE_UPDATE:
				int need = data.getInt("KEY_UPDATE_TYPE");
				switch (need) {
					case TrackAddressTask.UPDATE_TYPE_TRACK_ADDRESS:
						int item = data.getInt("KEY_TRACK_ITEM");
						if ((mCurMode == PAGE_STOPS && item == TrackAddressTask.KEY_TRACK_ITEM_STOP) || (mCurMode == PAGE_WRGS && item == TrackAddressTask.KEY_TRACK_ITEM_WARN)) {
							withoutScroll = true;
							refreshTable();
						}
						break;
				}
				break;
		}
	}

	/**
	 * Loads rows and span arrays into the table adapter and scrolls to the top, unless an address
	 * update set withoutScroll; that flag is cleared after one use. Marks the page as drawn.
	 */
	public void updateTable(List<List<String>> data, int[] dataSpanns, int[] rowSpanns, boolean scrollEnable) {
		mTableAdapter.updateData(data, dataSpanns, rowSpanns, scrollEnable);
		if (!withoutScroll) {
			mReportTable.scrollTo(0, 0);
		} else {
			withoutScroll = false;
		}
		mWindowInited = true;
	}

	@Override
	public boolean onBroadcastMessage(Intent intent) {
		return super.onBroadcastMessage(intent);
	}

	@Override
	public void onBackPressed() {
		if (mCurMode == PAGE_RUNS && mSelectedShift != -1) {
			mSelectedShift = -1;
			enableViews(false);
			initShiftsReport();
			mTitle.setText(getPageName(mCurMode));
		} else if (reqStatus) {
			setReqMode(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The device is looked up by the track's IMEI, request mode is entered, and the worker gets
	 * the track's from and to values, the sensors and this activity as its callback.
	 */
	private void requestGraph(List<SensorInfo> selected_sensors) {
		MainTrackInfo trackInfo = getGlobals().trackInfo;
		UserSettings settings = getSettings();
		MyDevice device = settings.getDeviceList().find(trackInfo.getImei());
		if (device == null) {
			toast("Device not found!!!");
		}
		setReqMode(true);
		graphWorker.getGraphData(settings, device, trackInfo.getFrom(), trackInfo.getTo(), selected_sensors, this);
	}

	@Override
	public void graphComplete(Result<GraphInfo> result) {
		if (!reqStatus) return;
		graphWorker.reset();
		setReqMode(false);
		if (result instanceof Result.Success) {
			Result.Success<GraphInfo> success_res = (Result.Success<GraphInfo>) result;
			fragment_graph.setGraphInfo(success_res.data);
		} else {
			Result.Error result_error = (Result.Error)result;
			// MapsError.CodeUnsupportedFeature gets the dedicated "graph not supported" message,
			// and any other failure shows the exception's own message.
			if (result_error.exception instanceof MapsError && ((MapsError)result_error.exception).getCode() == MapsError.CodeUnsupportedFeature) {
				showErrorDialog(getString(R.string.error), getString(R.string.error_graph_not_supported));
				return;
			}
			showErrorDialog(getString(R.string.error), result_error.exception.getMessage());
		}
	}

	/**
	 * All error dialogs share ERR_DLG_TAG.
	 */
	public void showErrorDialog(String title, String message) {
		showMyDialog(ErrorDialog.newInstance(title, message), ERR_DLG_TAG);
	}

	/**
	 * Builds sensor names and check states index-aligned with getSensorInfos, pre-checking those
	 * whose varName is in the saved set. For example, sensors with varNames a and b and a saved
	 * set of {b} give checks [false, true].
	 */
	public void showSelectSensorsDlg() {
		MainTrackInfo trackInfo = getGlobals().trackInfo;
		List<SensorInfo> sensors = trackInfo.getSensorInfos();
		List<String> sensor_names_tmp = new ArrayList<>();
		boolean[] selected_checks = new boolean[sensors.size()];
		Set<String> selected_sensors_vars = getPreferences(MODE_PRIVATE).getStringSet(KEY_SELECTED_SENSORS, new HashSet<String>());
		int i = 0;
		for (SensorInfo sensor : sensors) {
			sensor_names_tmp.add(sensor.name);
			selected_checks[i] = selected_sensors_vars.contains(sensor.varName);
			i++;
		}
		String[] names = sensor_names_tmp.toArray(new String[0]);
		showMyDialog(SelectListDialogFragment.newInstance(getString(R.string.select_sensors), names, selected_checks, getString(R.string.ok_H), getString(R.string.cancel)), SELECT_LIST_DLG_TAG);
	}

	private static final String SELECT_LIST_DLG_TAG = "TrackReportActivity.SELECT_LIST_DLG_TAG";
	private static final String ERR_DLG_TAG = "TrackReportActivity.ERR_DLG";
	private static final String KEY_SELECTED_SENSORS = "KEY_SELECTED_SENSORS";

	@Override
	public boolean dialogMessage(BaseDialogFragment dialogFragment, int rez, Bundle extra) {
		if (super.dialogMessage(dialogFragment, rez, extra)) return true;
		boolean bRez = false;
		String tag = dialogFragment.getTag();
		if (tag != null) {
			if (tag.equals(SELECT_LIST_DLG_TAG)) {
				// Only DIALOG_RESULT applies the selection, but any result from this dialog counts as
				// handled.
				if (rez == BaseDialogFragment.DIALOG_RESULT) {
					processDlgSelectList(extra);
				}
				bRez = true;
			}
		}
		return bRez;
	}

	/**
	 * REZ_CHECKED is read by the same index as getSensorInfos. If nothing is checked, nothing is
	 * saved or requested. Otherwise the new varName set replaces the stored one and a graph is
	 * requested for the chosen sensors.
	 */
	private void processDlgSelectList(Bundle extra) {
		boolean [] selected_checks = extra.getBooleanArray("REZ_CHECKED");
		MainTrackInfo traceInfo = getGlobals().trackInfo;
		List<SensorInfo> sensors = traceInfo.getSensorInfos();
		List<SensorInfo> selected_sensors = new ArrayList<>();
		Set<String> selected_sensors_vars = new HashSet<>();
		for (int i = 0; i<sensors.size(); i++) {
			if (selected_checks[i]) {
				selected_sensors.add(sensors.get(i));
				selected_sensors_vars.add(sensors.get(i).varName);
			}
		}
		if (selected_sensors.isEmpty()) return;
		// После, записываем в настройки информацию о выбранных датчиках
		getPreferences(MODE_PRIVATE).edit().putStringSet(KEY_SELECTED_SENSORS, selected_sensors_vars).apply();
		// И запрашиваем графики
		requestGraph(selected_sensors);
	}

	/**
	 * True while a graph request is pending; it is set only through setReqMode and controls
	 * graphComplete, checkWorker, onBackPressed and the make-graph menu item.
	 */
	private boolean reqStatus;
}
