/*
 * Runs the main map screen of a device-tracking client. It shows the devices from the user
 * settings on a map fragment and in a drawer list, with a tabbed bottom panel for device state,
 * track runs, stops, warnings, checks and device warnings. Long work runs in services:
 * TrackService downloads a track, and DevWrgCheckService, or DevWrgCheckJobService from Android O,
 * checks device warnings. mCurTask records which of these is pending, and both the live service
 * callbacks and onResume, reading the ServiceStatus kept by the application, end that task and
 * redraw. Worker objects are given this activity in onResume and reset in onPause. A ruler mode
 * collects tapped map points for measuring area, and it needs mMapMode to be set before
 * setPolygonMode runs.
 */
package com.velrito.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrito.BaseActivity;
import com.velrito.BaseServiceInterface;
import com.velrito.BaseDialogFragment;
import com.velrito.BaseFragment;
import com.velrito.FragmentCallback;
import com.velrito.MyHandler;
import com.velrito.R;
import com.velrito.ServiceStatus;
import com.velrito.adapters.ChecksAdapter;
import com.velrito.adapters.DevCurStateAdapter;
import com.velrito.adapters.DevWrgAdapter;
import com.velrito.adapters.FindedDeviceAdapter;
import com.velrito.adapters.MainDeviceListAdapter;
import com.velrito.adapters.MyPagerAdapter;
import com.velrito.adapters.MyRunAdapter;
import com.velrito.adapters.MyStopAdapter;
import com.velrito.adapters.MyWarningAdapter;
import com.velrito.struct.Cluster;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.InfoWindowState;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceCursor;
import com.velrito.struct.MyDeviceGetter;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyDeviceListGetter;
import com.velrito.struct.MyMapPosition;
import com.velrito.struct.MyPoint;
import com.velrito.struct.MyTrackStruck;
import com.velrito.struct.SensorStruct;
import com.velrito.struct.UserSettings;
import com.velrito.ui.fragment.ConfirmDialogFragment;
import com.velrito.ui.fragment.DateChangeDialog;
import com.velrito.ui.fragment.ErrorDialog;
import com.velrito.ui.fragment.InfoDialog;
import com.velrito.ui.fragment.MyDataDialog;
import com.velrito.ui.fragment.MyMapFragment;
import com.velrito.ui.fragment.TimeChangeDialog;
import com.velrito.util.ClusterWorker;
import com.velrito.util.DevWrgUpdater;
import com.velrito.util.DevicePaintThread;
import com.velrito.util.MapClicker;
import com.velrito.util.MyPosChanged;
import com.velrito.util.TaskDeviceUpdate;
import com.velrito.util.TrackAddressTask;
import com.velrito.util.TrackService;
import com.velrito.util.TrackUpdater;
import com.velrito.util.UpdateDevStatThread;
import com.velrito.util.devwrg.DevWrgCheckJobService;
import com.velrito.util.devwrg.DevWrgCheckService;
import com.velrito.util.devwrg.DevWrgReporter;
import com.velrito.util.maps.MapMode;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//Главное Активити
public class MainActivity extends BaseActivity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, AdapterView.OnItemClickListener, MyPosChanged, FragmentCallback {
    //Элементы панели инструментов
    private ChecksAdapter mCheckAdapter; //Адаптер стоянок заправки
    private MyStopAdapter mStopAdapter; //Адаптер стоянок
    private MyRunAdapter mRunAdapter; //Адаптер поездок
    private MyWarningAdapter mWarAdapter; //Адаптер предупреждение
    private MainDeviceListAdapter mDeviceAdapter; //Адаптер устройств на панели инструментов
    private DevCurStateAdapter mDevStateAdapter; //Адаптер состояния текущего устройства
    private DevWrgAdapter mDevWrgAdapter; //Адаптер для списка предупреждений по устройствам
    /**
     * Seven list views: six panel pages plus the drawer's device list. Each panel list gets a
     * fixed id from the *_LIST_ID constants, and the drawer list keeps its layout id, so
     * onItemClick can tell them apart by the parent's id alone.
     */
    private ListView mChecksListView, mStopListView, mRunListView, mDeviceListView, mWarningListView, mDevStateListView, mDevWrgListView;

    private DrawerLayout mDrawerLayout; //Компонент DrawerLayout - основа для Drawermenu
    private LinearLayout mDrawerList; //Панель инструментов слева

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * A new one is created in each onResume, then interrupted and set to null in onPause, so it is
     * null whenever the activity is paused.
     */
    private DevicePaintThread mPaintDaemon;//Демон для перекрашивания значков устройств

    private ClusterWorker mClusterWorker; //Демон кластеров устройств

    /**
     * Holds TASK_NONE, TASK_GET_TRACK or TASK_DEV_WRG. Any value other than TASK_NONE hides most
     * menu items and makes track list clicks and search show a wait toast. It is saved in the
     * Bundle so that onResume can match it against the service status after the activity is
     * recreated.
     */
    private int mCurTask; //Флаг типа текущей задачи - получение трека, получение предупреждений
    /**
     * Epoch milliseconds of the track period offered in the period dialog. On a first start
     * onCreate sets them to today at 00:00:00.000 and 23:59:59.000. After that, only the date and
     * time picker results in dialogMessage change them, and each change keeps the fields the
     * picker does not cover.
     */
    private long mTime1, mTime2; //время начала и конца получения трека
    private TaskDeviceUpdate mDeviceUpdater; //Демон обновления данных об устройствах
    /**
     * Same lifecycle as mPaintDaemon: created in onResume, interrupted and nulled in onPause.
     * setPolygonMode checks it for null because a mode switch can run while paused.
     */
    private DevWrgUpdater mDevWrgUpdater; //Демон для обновления данных об устройствах с предупреждениями
    private MyHandler mMainHandler; //Основной обработчик сообщений
    /**
     * updateDevWarnings replaces this list with a fresh copyActual() result rather than editing
     * it. Its size decides whether the device warnings tab exists in initPanelMode and whether the
     * remove-warnings menu item shows.
     */
    private List<DevWrgInfo> mDevWrgInfoList; //массив устройств с предупреждениями

    private Button myLocBut; //Кнопка текущего местоположения
    private TrackUpdater mTrackWorker; //Обработчик трека

    private MapClicker mMapClicker; //Демон для принятия клика из карты (нажатие на значок трека)

    private MyMapFragment mMapFragment; //Фрагмент карты

    private MenuItem mSearchItem; //Кнопка поиска по номеру/имени/IMEI
    private SearchView mSearchView; //Компонент для поиска

    private TextView mStatusBar; //Информационный текст для статус-бара

    /**
     * Used in onStart and onStop through start/stopLocationUpdates; the fixes arrive in
     * locationCallback.
     */
    FusedLocationProviderClient fusedLocationProviderClient; //Клиент местоположения
    /**
     * One request object serves both the settings check and the update subscription, so the
     * settings that are checked are exactly the ones that are requested.
     */
    LocationRequest locationRequest; //Параметры запроса клиента
    private static final int LOCATION_REQUEST_CODE = 10001; //код запроса местоположения
    /**
     * Last fix from locationCallback, or null after a null result. It is saved in the Bundle and
     * passed to the map again after every setPolygonMode, so the own-position marker comes back
     * after a redraw.
     */
    private LatLng mMyPosPoint; //Моя позиция на карте


    /**
     * Set true only by the distance sort button and carried through the Bundle across recreation.
     */
    private boolean mMenuDistMode = false; //Флаг сортировки по местоположению
    /**
     * Keeps the last message even while the status view shows an empty string because a followed
     * device's panel is open, so the text can be shown again and survives recreation.
     */
    private String mCurStatusBar = ""; //версия текста Статус-бара
    private long last_update_time = 0;

    /**
     * Output buffer reused by solveDist for Location.distanceBetween. Index 0 receives the
     * distance in metres and index 1 the initial bearing in degrees; index 2 is not read here.
     */
    private float[] distResult = new float[3]; //Массив результатов для вычисления расстояния
    /**
     * onSaveInstanceState always writes true under this key, so onCreate treats any Bundle that
     * holds it as a recreation and skips the first-start work.
     */
    private static final String KEY_REFRESH = "REFRESH"; //Флаг того, что Активити пересоздаётся
    private static final String KEY_MYPOS_POINT = "MYPOSITIONPOINT"; //Моя позиция на карте
    private static final String KEY_WINDOW_STATE = "KEY_WINDOW_STATE"; //состояние окна для значка на карте
    private static final String KEY_STATUSBAR = "STATUSBAR"; //текст для статус-бара
    private static final String KEY_MENUDISTMODE = "MENUDISTMODE"; //Флаг сортировки по местоположению
    private static final String KEY_SELECTED_SUB_TAB = "SELECTEDSUBTAB"; //текущая подвкладка для панели инструментов
    private static final String KEY_SELECTED_TAB = "SELECTEDTAB"; //текущая вкладка для панели инструментов
    private static final String KEY_TIME1 = "TIME1"; //время начала трека
    private static final String KEY_TIME2 = "TIME2"; //время конца трека
    private static final String KEY_CUR_TASK = "KEY_CUR_TASK"; //текущая задача
    private static final String MAP_MODE = "MAP_MODE"; //режим карты
    private static final String LAST_APP_VER_CHECK = "LAST_APP_VER_CHECK";
    /**
     * Each dialog is shown under its own tag, and dialogMessage routes its result by comparing
     * dialog.getTag() with these constants. A new dialog therefore needs both a tag here and a
     * branch there.
     */
    private static final String CH_D1_DLG_TAG = "MainActivity.CH_D1_DLG"; //диалоговое окно выбора даты начала трека
    private static final String CH_D2_DLG_TAG = "MainActivity.CH_D2_DLG"; //диалоговое окно выбора даты конца трека
    private static final String CH_T1_DLG_TAG = "MainActivity.CH_T1_DLG"; //диалоговое окно выбора времени начала трека
    private static final String CH_T2_DLG_TAG = "MainActivity.CH_T2_DLG"; //диалоговое окно выбора времени конца трека
    private static final String CLOSE_DLG_TAG = "MainActivity.CLOSE_DLG"; //диалоговое окно выхода
    private static final String DATE_DLG_TAG = "MainActivity.DATE_DLG"; //диалоговое окно выбора периода трека
    private static final String ERR_DLG_TAG = "MainActivity.ERR_DLG"; //диалоговое окно ошибки
    private static final String INFO_DLG_TAG = "MainActivity.INFO_DLG_TAG"; //информационное окно
    private static final String RULER_OFF_DLG_TAG = "MainActivity.RULER_OFF_DLG_TAG"; //диалоговое окно выхода из режима замера
    private static final String DEL_TRACK_DLG_TAG = "MainActivity.DEL_TRACK_DLG"; //диалоговое окно удаления трека
    private static final String STP_TRTASK_DLG_TAG = "MainActivity.STP_TRTACK_DLG"; //диалоговое окно прекращения получения трека
    private static final String STP_DEVWRG_DLG_TAG = "MainActivity.STP_DEVWRG_DLG_TAG";//диалоговое окно прекращения
    //получения предупреждений по устройствам
    private Map<Integer, Integer> mPanelIndexer = new HashMap<>(); //массив для связи вкладки на панели с переменной
    //ViewPager - активной вкладкой
    private Map<Integer, Integer> mPanelIndexerInv = new HashMap<>();
    private int mSelectedSubTab; //текущая подвкладка для панели инструментов
    private int mSelectedTab; //текущая вкладка для панели инструментов
    private ViewPager mViewPager; //ViewPager для вкладок панели инструментов
    /**
     * The PANEL_ITEM values are stable tab identities. initPanelMode maps each tab present to its
     * current ViewPager page in mPanelIndexer and back again in mPanelIndexerInv, because page
     * positions shift when track or warning tabs come and go. For example, with a track and no
     * device warnings, DEV_STATE is page 0, RUNS 1, STOPS 2, TRACK_WRG 3 and TRACK_CHECK 4.
     */
    private static final int PANEL_ITEM_DEV_STATE = 1; //Значения для идентификации вкладок/состояния
    private static final int PANEL_ITEM_DEV_WRG = 2; //панели. Связываются с переменной mViewPager
    private static final int PANEL_ITEM_TRACK_STOPS = 3;
    private static final int PANEL_ITEM_TRACK_RUNS = 4;
    private static final int PANEL_ITEM_TRACK_CHECK = 5;
    private static final int PANEL_ITEM_TRACK_WRG = 6;
    /**
     * showPanel always sets this to 1 and hidePanel to 0. Only the saved copy carries a tab:
     * onSaveInstanceState stores the PANEL_ITEM of the page in view, and onRestoreInstanceState
     * passes it back to showPanel.
     */
    private int mPanelState = 0; //состояние панели инструментов
    // 0 - закрыта, больше 0 - открыта

    private static final String KEY_PANEL_STATE = "PANEL_STATE"; //ключ для PanelState сохраняемый в Bundle

    /**
     * Vertices in tap order. Back removes the last one, and the area item needs at least three. It
     * is saved as a parcelable list and replaced wholesale in onCreate on recreation.
     */
    private ArrayList<LatLng> mPolygonPoints = new ArrayList<>(); //массив точек для вычисления
    // площади фигуры или расстояния между точками

    private static final String KEY_POLYGONMODE = "KEY_POLYGONMODE"; //ключ для флага точек
    private static final String KEY_POLYGON = "KEY_POLYGON"; //ключ для массива точек
    /**
     * While true, map taps add vertices instead of hit-testing the track, device marker taps and
     * selections are ignored, and most menu items are hidden.
     */
    private boolean mPolygonMode = false; //Состояние карты - текущий=false, фигура=true
    /**
     * Handed to the map fragment only inside setPolygonMode, so assigning it has no visible effect
     * until that method runs.
     */
    private MapMode mMapMode = MapMode.NORMAL_MODE; //режим отображения карты

    /**
     * Request codes for permission prompts, matched in onRequestPermissionsResult;
     * MY_PERMISSIONS_FINE_LOCATION is not passed to any request in this class.
     */
    private static final int MY_PERMISSIONS_OPEN_FILE = 19; //код запроса записи в накопитель
    private static final int MY_PERMISSIONS_FINE_LOCATION = 20; //код запроса разрешения геоданных
    /**
     * Item ids of the drawer's context menu, matched in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DAYTRACK = 30000;
    private static final int CONTEXT_MENU_SETTINGS = 789654;
    private static final int STOP_LIST_ID = 20000; //эти цифры те же идентификаторы для списков, чтобы
    private static final int RUN_LIST_ID = 20001; //знать на каком списке был произведён клик
    private static final int CHECK_LIST_ID = 20002;
    private static final int WARNING_LIST_ID = 20003;
    private static final int DEV_STATE_LIST_ID = 20004;
    private static final int DEV_WRG_LIST_ID = 20005;

    /**
     * Codes for startActivityForResult. onActivityResult acts only on SETTINGS and
     * DEVICE_SETTINGS, plus 1001 from the location settings prompt. Every returning activity still
     * resyncs the drawer toggle and the checked device row.
     */
    private static final int REQUEST_CODE_ABOUT = 777; //коды запросов на другие активити
    private static final int REQUEST_CODE_SETTINGS = 778;
    private static final int REQUEST_CODE_DEVICE_SETTINGS = 779;
    private static final int REQUEST_CODE_TRACKREPORT = 780;

    /**
     * TASK_NONE is also the default used when the Bundle has no saved task.
     */
    private static final int TASK_NONE = 0; //текущие задачи программы (флаг в переменной mCurTask)
    private static final int TASK_GET_TRACK = 1;
    private static final int TASK_DEV_WRG = 2;
    private static final String LOG_TAG = "MainActivity"; //тэг для Log'ов

    /**
     * Set only by the manual refresh menu item and cleared in allDevsUpdated, so the completion
     * toast shows once per user request and never after refreshes started elsewhere.
     */
    private boolean mWaitEventAllUpdated; //при получении этого события показывать сообщение что все устройства
    // обновлены

    private boolean mNeedShowDevWrgs; //нужно показать предупреждения, если они найдены


    /**
     * Removes the device with this imei from the list and its marker from the map. If it was the
     * current device, the track is dropped first and selection moves to index 0 with following
     * off. The drawer adapter is refreshed only when a device with that imei was found.
     */
    public void removeDevice(String imei, int reason) { //удаление из дерева мобильного устройства

        MyDeviceList deviceList = getSettings().getDeviceList(); //взятие текущего списка

        MyDevice current = deviceList.getCurrentDevice(); //взятие текущего устройства
        if (current != null) {
            if (current.imei.equals(imei)) { //если у текущего устройства совпадает imei
                removeTrack(); //удаление трека
                // Selection falls back to the first entry of the full list, whichever device that
                // is after the removal below.
                deviceList.setCurrent(0); //выбор первого устройства
                getSettings().setFlag(UserSettings.FLAG_TRACKING, false);
            }
        }
        // remove returns the removed entry, or null when no device has this imei; the marker
        // removal runs either way.
        MyDevice device = deviceList.remove(imei); //удаление устройства из дерева
        mMapFragment.removeDeviceMarker(imei);
        if (device != null) {
            // reason 0 puts the same device object back at the end of the list, marked hidden;
            // reason 1 only reports that it was not found; any other reason removes it without a
            // toast.
            if (reason == 0) {
                toast(String.format(getString(R.string.black_dev_hided_format), device.usingName));
                device.isHided = true;
                deviceList.add(device);
            }
            if (reason == 1) {
                toast(String.format(getString(R.string.not_found_dev_rem_format), device.usingName));
            }
            mDeviceAdapter.update(getSettings());
        }
    }

    /**
     * Writes every field needed to rebuild the screen. onCreate reads most keys back, while
     * KEY_CUR_TASK and KEY_PANEL_STATE are read in onRestoreInstanceState after the views exist.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) { //архивация (сохранение)

        super.onSaveInstanceState(savedInstanceState);
        // Written only when a fix exists; onCreate checks the key for null before casting it.
        if (mMyPosPoint != null) { //сохранение моей позиции
            savedInstanceState.putParcelable(KEY_MYPOS_POINT, mMyPosPoint);
        }
        // The marker that tells onCreate this Bundle comes from a recreation, not from a cold
        // start.
        savedInstanceState.putBoolean(KEY_REFRESH, true);
        savedInstanceState.putString(KEY_STATUSBAR, mCurStatusBar);
        savedInstanceState.putBoolean(KEY_MENUDISTMODE, mMenuDistMode);
        savedInstanceState.putInt(KEY_SELECTED_TAB, mSelectedTab);
        savedInstanceState.putInt(KEY_SELECTED_SUB_TAB, mSelectedSubTab);
        savedInstanceState.putLong(KEY_TIME1, mTime1);
        savedInstanceState.putLong(KEY_TIME2, mTime2);
        savedInstanceState.putSerializable(MAP_MODE, mMapMode);
        savedInstanceState.putInt(KEY_CUR_TASK, mCurTask);
        savedInstanceState.putBoolean(KEY_POLYGONMODE, mPolygonMode);
        savedInstanceState.putParcelableArrayList(KEY_POLYGON, mPolygonPoints);

        //сохранение PanelState /состояние панели инструментов
        // 0 - закрыта, иначе - идентификатор текущей вкладки
        if (mPanelState > 0) { //сохранение состояния вкладки
            // The saved value is the PANEL_ITEM of the current page, not the page index, because
            // initPanelMode can build a different page order after recreation.
            int currentViewId = mViewPager.getCurrentItem();
            if (mPanelIndexerInv.containsKey(currentViewId)) {
                // If the current page has no mapping nothing is written, and the restore then
                // reads the default 0, which means closed.
                savedInstanceState.putInt(KEY_PANEL_STATE, mPanelIndexerInv.get(currentViewId));
            }
        } else { //сохранение закрытого состояния панели
            savedInstanceState.putInt(KEY_PANEL_STATE, 0);
        }
        // Popup state of the map marker, given back to the fragment in onCreate when present.
        savedInstanceState.putParcelable(KEY_WINDOW_STATE, mMapFragment.getWinState());
    }

    //восстановление состояния активити
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs between onStart and onResume, so the mCurTask restored here is the value onResume
        // then checks against the service status.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) { //восстановление
            mCurTask = savedInstanceState.getInt(KEY_CUR_TASK, TASK_NONE);
        }
        if (savedInstanceState != null) {
            mPanelState = savedInstanceState.getInt(KEY_PANEL_STATE, 0);
            Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::PanelState = " + mPanelState);
            // initPanelMode has already run in onCreate through initTrackTabs, so a saved track
            // tab can be reselected only if trackInfo still holds data; otherwise the panel opens
            // on its current page.
            if (mPanelState > 0) {
                showPanel(mPanelState);//восстановление состояния панели инструментов
            }
        }
    }

    /**
     * Whichever path closes the activity, CLEARINFO stops TrackService, saves settings and clears
     * the application globals before the activity goes.
     */
    @Override
    public void finish() {

        CLEARINFO(); //закрытие службы
        super.finish();
    }

    /**
     * Back never leaves directly. In ruler mode it undoes points one at a time and offers to leave
     * the mode once none remain; otherwise it asks whether to cancel the running task or to exit.
     */
    @Override
    public void onBackPressed() { //нажатие на аппаратную кнопку "назад/Back"

        if (mPolygonMode) {
            if (mPolygonPoints.size() > 0) { //если есть точки замера площади
                // For example, with three points, three Back presses empty the list and redraw the
                // shape each time, and the fourth press opens the ruler-off dialog.
                mPolygonPoints.remove(mPolygonPoints.size() - 1);//удаление последней поставленной точки

                //отрисовка фигуры
                mMapFragment.updatePolygon(mPolygonPoints);
            } else {
                showRulerOffDlg(); //диалоговое окно - выйти из режима замера расстояния/площади
            }
            return;
        }

        if (mCurTask == TASK_GET_TRACK) {
            showCancTrTackDialog(); //диалоговое окно отмены получения трека (списка маршрута)
        } else if (mCurTask == TASK_DEV_WRG) {
            showCancDevWrgDialog();//диалоговое окно отмены получения предупреждений по устройствам
        } else {
            showCloseDialog(); //диалоговое окно выхода
        }
    }

    /**
     * A confirming answer reaches dialogMessage under RULER_OFF_DLG_TAG and runs polygonModeOff.
     */
    private void showRulerOffDlg() { //диалоговое окно - выйти из режима замера расстояния/площади
        showMyDialog(ConfirmDialogFragment.newInstance(getString(R.string.ruler_off_title),
                getString(R.string.ruler_of_desc), getString(R.string.yes), getString(R.string.no)),
                RULER_OFF_DLG_TAG);
    }

    /**
     * Confirming runs CLEARINFO and finish through dialogMessage; cancelling only closes the
     * dialog.
     */
    public void showCloseDialog() { //диалоговое окно - выйти из программы?
        showMyDialog(ConfirmDialogFragment.newInstance(getString(R.string.exit_program),
                getString(R.string.exit_program_desc), getString(R.string.exit), getString(R.string.cancel)),
                CLOSE_DLG_TAG);
    }

    /**
     * Confirming removes the track only if trackInfo still holds data when the answer arrives.
     */
    public void showDelTrackDialog() { //диалоговое окно - удаление трека
        showMyDialog(ConfirmDialogFragment.newInstance(getString(R.string.rem_track),
                getString(R.string.rem_track_desc), getString(R.string.delete), getString(R.string.leave)),
                DEL_TRACK_DLG_TAG);
    }

    /**
     * Confirming stops TrackService and drops its status, but mCurTask stays TASK_GET_TRACK until
     * the service's cancel message or the next onResume, which finds no status and resets it.
     */
    public void showCancTrTackDialog() { //диалоговое окно - отмена получения маршрута
        showMyDialog(ConfirmDialogFragment.newInstance(getString(R.string.stop_getting_track),
                getString(R.string.stop_getting_track_desc), getString(R.string.abort), getString(R.string.cancel)),
                STP_TRTASK_DLG_TAG);
    }

    /**
     * Confirming sends command 5 to the warning job or service and drops its status; mCurTask is
     * reset later by the cancel callback or onResume.
     */
    public void showCancDevWrgDialog()//диалоговое окно - отмена получения предупреждений по устройствам
    {
        showMyDialog(ConfirmDialogFragment.newInstance(getString(R.string.stop_getting_devwrg),
                getString(R.string.stop_getting_devwrg_desc), getString(R.string.abort), getString(R.string.cancel)),
                STP_DEVWRG_DLG_TAG);
    }

    /**
     * Opens with the current mTime1 and mTime2. Its date and time sub-dialogs change those fields,
     * and DateDialogUpdate pushes the new values back into this dialog.
     */
    public void showDateDialog() { //диалоговое окно - выбор периода трека

        MyDataDialog newFragment = MyDataDialog.newInstance(mTime1, mTime2);
        showMyDialog(newFragment, DATE_DLG_TAG);
    }

    public void showErrorDialog(String errorType, String errorMsg) {//диалоговое окно - ошибка

        ErrorDialog newFragment = ErrorDialog.newInstance(errorType, errorMsg);
        showMyDialog(newFragment, ERR_DLG_TAG);
    }

    public void showInfoDialog(String TypeOfMess, String Message) {//диалоговое окно - информационное окно

        InfoDialog newFragment = InfoDialog.newInstance(TypeOfMess, Message);
        showMyDialog(newFragment, INFO_DLG_TAG);
    }

    public void showNOInternetMessage() { //ошибка - нет подключения к интернету
        showErrorDialog(getString(R.string.error), getString(R.string.net_not_fount_error));
    }

    public void CurrentDeviceToCenter() { //приблизить текущий объект мониторинга к центру карты
        mMapFragment.CurrentDeviceToCenter();
    }

    /**
     * Clears the shared track data first, because initPanelMode tests trackInfo.isEmpty() and so
     * rebuilds the panel without the four track tabs. The menu is then rebuilt to hide the remove
     * and report items.
     */
    public void removeTrack() {//удаление трека
        getGlobals().trackInfo.clear();
        mMapFragment.removeTrack();

        mStopAdapter.clear();//очистка списка стоянок
        mRunAdapter.clear();//очистка списка поездок
        mCheckAdapter.clear();//очистка списка заправок
        mWarAdapter.clear();//очистка списка предупреждений
        initPanelMode();
        supportInvalidateOptionsMenu();
    }

    public boolean cameraMove(LatLng pos) { //перемещение карты - на указанное местоположение
        return mMapFragment.cameraMove(pos);
    }

    public boolean cameraMove(LatLng pos, float zoomLevel) {//перемещение карты - на указанное
        return mMapFragment.cameraMove(pos, zoomLevel);//местоположение и уровень зума
    }

    /**
     * Bounds go through requestCameraMove, unlike the two point overloads above.
     */
    public boolean cameraMove(LatLngBounds bounds) {//перемещение карты - по координатам границ
        return mMapFragment.requestCameraMove(bounds);
    }

    public void refreshMapType() {//перерисовка карты - смена типа карты
        mMapFragment.refreshMapType();
    }

    /**
     * Does nothing until the map exists; ACTION_SETUP_MAP calls it again once the map is ready.
     * The flag goes straight to TrackUpdater: finished downloads and run clicks pass true, while
     * mode switches and map setup pass false.
     */
    public void startDrawTrack(boolean intoFullTrackMode) {//рисование трека

        if (!mMapFragment.hasMap()) {
            Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::draw_track : Map is null");
            return;
        }

        mTrackWorker.drawTrack(intoFullTrackMode);
    }

    public void updateMyPosMarker(LatLng loc) { //отрисовка текущей позиция на карте для мобильного
        mMyPosPoint = loc;
        mMapFragment.updateMyPosMarker(loc);
    }

    /**
     * With empty trackInfo only the map track is removed and the panel lists keep their data.
     * Otherwise the map is updated first, then each track list adapter, and initPanelMode runs
     * last so the tab titles show the new counts.
     */
    public void updateTrack(MyTrackStruck track) { //обновление трека

        MainTrackInfo trackInfo = getGlobals().trackInfo;
        if (trackInfo.isEmpty()) {
            mMapFragment.removeTrack();
            return;
        }

        mMapFragment.updateTrack(track);

        mStopAdapter.updateData(track.getStops()); //обновление списка данных у адаптеров
        mRunAdapter.updateData(trackInfo.getRunList(), trackInfo.getCurRun());
        mCheckAdapter.updateData(track.getmChecks());
        mWarAdapter.updateData(track.getWars());

        initPanelMode();
    }

    /**
     * Arrows that arrive after the track was cleared remove the map track instead of being drawn.
     */
    public void updateTrackArrows(List<MyPoint> markerPoints) { //обновить стрелки направления на треке
        if (getGlobals().trackInfo.isEmpty()) {
            mMapFragment.removeTrack();
            return;
        }

        mMapFragment.updateTrackArrows(markerPoints);
    }


    /**
     * Passes the current zoom and visible bounds to TrackUpdater. It returns early with no track
     * or no map, so the camera and projection are never read before the map exists.
     */
    public void startUpdateTrackArrows() {

        if (getGlobals().trackInfo.isEmpty()) return;
        if (!mMapFragment.hasMap()) return;
        float zoom = mMapFragment.getCameraPosition().zoom;
        LatLngBounds bounds = mMapFragment.getProjection().getVisibleRegion().latLngBounds;

        mTrackWorker.drawArrows(zoom, bounds);
    }

    public void updateDeviceMarker(String imei, List<LatLng> trail) { //обновить значок устройства на
        //карте
        mMapFragment.updateDeviceMarker(imei, trail);
    }

    /**
     * Resets every worker and drops both threads so that onResume starts fresh ones. The camera
     * position is stored into the settings here as well as in onStop. The device updater is
     * stopped last and restarted at the end of onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::OnPause");

        mTrackWorker.reset();
        mMapClicker.reset();
        mClusterWorker.reset();

        // After this, setPolygonMode's null check skips the warnings updater until onResume
        // creates a new one.
        mPaintDaemon.interrupt(); //Сброс потока перекраски значков устройств
        mPaintDaemon = null;
        mDevWrgUpdater.interrupt(); //Прерывание потока обновления предупреждений по устройствам
        mDevWrgUpdater = null;
        saveCameraParams();
        mDeviceUpdater.stop();
    }

    /**
     * Gives the workers this activity again, then matches mCurTask with the ServiceStatus the
     * application kept while the activity was away. A missing status means the task was aborted. A
     * finished status is removed and reported as the live callbacks would report it. A status with
     * any other code leaves mCurTask unchanged, so the callbacks can still finish the task.
     */
    @Override
    public void onResume() {

        super.onResume();
        mTrackWorker.init(this, getSettings(),getGlobals().trackInfo);
        mMapClicker.init(this, getSettings(),getGlobals().trackInfo);
        mClusterWorker.init(this, getSettings());


        // For example, if the download ended with CODE_FINISH_OK while paused, the status is
        // removed, the stop dialog hidden, a completion toast shown and the track drawn in
        // full-track mode.
        if (mCurTask == TASK_GET_TRACK) {//если ранее приложение было активно и шла
            ServiceStatus ss = getApp().getServiceStatus(TrackService.ID); //загрузка трека
            if (ss == null)//если статуса нет - загрузка прервана
            {
                mCurTask = TASK_NONE;
                hideMyDialog(STP_TRTASK_DLG_TAG); //скрытие диалога прекращения загрузки трека
                supportInvalidateOptionsMenu(); //перерисовка кнопок в заголовке
                toast(R.string.get_track_aborted);
                updateStatusBar("");
                startDrawTrack(true);
            } else {
                switch (ss.getCode()) {
                    case ServiceStatus.CODE_FINISH_ERROR://ошибка получения трека
                    {
                        getApp().removeServiceStatus(TrackService.ID);
                        mCurTask = TASK_NONE;
                        hideMyDialog(STP_TRTASK_DLG_TAG);
                        supportInvalidateOptionsMenu();
                        showErrorDialog(getString(R.string.get_track_error), ss.getMessage());
                        updateStatusBar("");
                        startDrawTrack(true);
                    }
                    break;
                    case ServiceStatus.CODE_FINISH_CANCEL://отмена получения трека
                    {
                        getApp().removeServiceStatus(TrackService.ID);
                        mCurTask = TASK_NONE;
                        hideMyDialog(STP_TRTASK_DLG_TAG);
                        supportInvalidateOptionsMenu();
                        toast(R.string.get_track_aborted);
                        updateStatusBar("");
                        startDrawTrack(true);
                    }
                    break;
                    case ServiceStatus.CODE_FINISH_OK://успешное получение трека
                    {
                        getApp().removeServiceStatus(TrackService.ID);
                        mCurTask = TASK_NONE;
                        hideMyDialog(STP_TRTASK_DLG_TAG);
                        supportInvalidateOptionsMenu();
                        toast(R.string.get_track_complete);
                        updateStatusBar("");
                        startDrawTrack(true);
                    }
                    break;
                }
            }
        } else if (mCurTask == TASK_DEV_WRG) {
            // The status is looked up under the ID of whichever warning service this API level
            // uses, the job service from Android O and the plain service before it.
            int serviceId = DevWrgCheckService.ID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceId = DevWrgCheckJobService.ID;
            }
            ServiceStatus ss = getApp().getServiceStatus(serviceId);//получение
            //информации по предупреждениям устройств
            if (ss == null) {
                mCurTask = TASK_NONE;
                hideMyDialog(STP_DEVWRG_DLG_TAG);//скрытие диалога отмены загрузки
                supportInvalidateOptionsMenu();//перерисовка кнопок в заголовке
                toast(R.string.get_devwrg_aborted);
                updateStatusBar("");
                startDrawTrack(true);
            } else {
                switch (ss.getCode()) {
                    case ServiceStatus.CODE_FINISH_OK:
                        getApp().removeServiceStatus(serviceId);
                        mCurTask = TASK_NONE;
                        hideMyDialog(STP_DEVWRG_DLG_TAG);

                        //отправка количества полученных устройств в виде сообщения - всплывающее окно
                        if (ss.getExtra() != null) {
                            // -1 means the extra had no count and gives the plain completion
                            // toast. 0 gives the not-found toast. Any other number is appended
                            // after the found text, as in ": 3".
                            int count = ss.getExtra().getInt("DEV_WRG_COUNT", -1);
                            if (count != -1) {
                                if (count != 0) {
                                    toast(String.format(Locale.getDefault(), "%s : %d", getString(R.string.get_devwrg_complete_found), count));
                                } else {
                                    toast(R.string.get_devwrg_complete_not_found);
                                }
                            } else {
                                toast(R.string.get_devwrg_complete);
                            }
                        } else {
                            toast(R.string.get_devwrg_complete);
                        }
                        updateStatusBar("");
                        // The warnings are reloaded on each finish code so the map, the list and
                        // the panel tab show what the check stored.
                        updateDevWarnings();
                        break;

                    case ServiceStatus.CODE_FINISH_ERROR:
                        getApp().removeServiceStatus(serviceId);
                        mCurTask = TASK_NONE;
                        hideMyDialog(STP_DEVWRG_DLG_TAG);
                        showErrorDialog(getString(R.string.get_devwrg_error), ss.getMessage());
                        updateStatusBar("");
                        updateDevWarnings();
                        break;

                    case ServiceStatus.CODE_FINISH_CANCEL:
                        getApp().removeServiceStatus(serviceId);
                        mCurTask = TASK_NONE;
                        hideMyDialog(STP_DEVWRG_DLG_TAG);
                        toast(R.string.get_devwrg_aborted);
                        updateStatusBar("");
                        updateDevWarnings();
                        break;
                }
            }
        }

        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::OnResume");

        // New thread objects are built on each resume with the shared handler, to match the
        // interrupt and null in onPause.
        mPaintDaemon = new DevicePaintThread(getSettings(), mMainHandler, this);
        mDevWrgUpdater = new DevWrgUpdater(getGlobals(), mMainHandler);

        // Device state and drawer adapters are refreshed before warnings so the panel rebuilt by
        // updateDevWarnings shows current data.
        updateAdapters();
        updateDevWarnings();


        // Started last, after the task checks and adapters; onPause stops it again.
        mDeviceUpdater.start(getBaseContext(), mMainHandler, getGlobals(), getApp().getMapsAPI());
    }

    /**
     * The service is stopped and the camera and settings are saved before clearGlobal, so those
     * saves run while the globals are still in place.
     */
    private void CLEARINFO() { //закрытие приложения
        stopService(new Intent(this, TrackService.class)); //закрытие службы
        saveCameraParams();//сохранение параметров камеры
        saveSettings();
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::CLEARINFO");
        getApp().clearGlobal();
    }

    /**
     * getCameraPosition can return null, and then the stored map position keeps its previous
     * value.
     */
    public void saveCameraParams() {
        MyMapPosition pos = mMapFragment.getCameraPosition();
        if (pos != null) {
            getSettings().setMapPosition(pos);
        }
    }

    //текст для статус-бара
    public void updateStatusBar(String message) {
        // null leaves both the saved and the shown text unchanged, while "" clears them. While a
        // device is followed and the panel is visible, the view shows nothing, but mCurStatusBar
        // still keeps the message for later.
        if (message != null) {
            mCurStatusBar = message;

            if (mStatusBar != null) {
                if (getSettings().getFlag(UserSettings.FLAG_TRACKING) && findViewById(R.id.TrackPanel).getVisibility() == View.VISIBLE) {
                    mStatusBar.setText("");
                } else {
                    mStatusBar.setText(mCurStatusBar);
                }
            }
        }
    }

    /**
     * Only acts when following is on, so callers may call it freely. After turning it off it
     * re-checks the current device row in the drawer so the selection stays marked.
     */
    public void StopTracking() {//прекращение следования за текущим устройством на карте
        if (getSettings().getFlag(UserSettings.FLAG_TRACKING)) {

            getSettings().setFlag(UserSettings.FLAG_TRACKING, false);
            updateStatusBar("");

            //выделение текущего устройства в дереве
            mDeviceListView.setItemChecked(getSettings().getDeviceList().getCurrent(), true);

            toast(R.string.tracking_off);
        }
    }

    /**
     * Stops following and clears any old track before starting, so the new track never mixes with
     * the previous one. mCurTask is set before startService so the menu and clicks are locked for
     * the whole download. Results come back through onServiceCallBack under TrackService.ID.
     */
    public void TrackThreadRun(long timeBegin, long timeEnd) { //получение трека текущего устройства
        //за указанный временной интервал

        Intent intent = new Intent(this, TrackService.class);
        intent.putExtra("KEY_BEGIN_TIME", timeBegin); //время начала трека
        intent.putExtra("KEY_END_TIME", timeEnd); //время конца трека
        // Following is turned off first, because the map should stay on the track rather than jump
        // to the moving device.
        StopTracking();
        removeTrack();

        mCurTask = TASK_GET_TRACK; //выбранный режим
        supportInvalidateOptionsMenu(); //перерисовка кнопок панели

        toast(R.string.get_track_started);//текст на экране, чтобы пользователь понимал что происходит
        startService(intent); //подключение сервиса
    }


    /**
     * Builds the workers and views and restores the Bundle fields that do not need the panel. On a
     * cold start it triggers a full device refresh and sets the period to today. Without stored
     * settings it opens the settings screen instead of scheduling the warning check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mTrackWorker = new TrackUpdater();
        mMapClicker = new MapClicker();
        mClusterWorker = new ClusterWorker();
        mDeviceUpdater = new TaskDeviceUpdate();
        // Read before any view exists, because initTrackTabs calls initPanelMode, which checks
        // this list to decide on the warnings tab.
        mDevWrgInfoList = getSettings().getDevWarnings().copyActual();
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::OnCreate");
        // Must come before any findViewById below, including the map fragment lookup.
        setContentView(R.layout.activity_main);

        //Определение mMapFragment из XML
        mMapFragment = (MyMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);//фрагмент на карте

        //Определение кнопки
        myLocBut = (Button) findViewById(R.id.MyLocationButton);
        myLocBut.setOnClickListener(this);

        ((Button) findViewById(R.id.AlfaSortButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.DistSortButton)).setOnClickListener(this);

        // On recreation the position is restored so the marker can be redrawn before the first new
        // fix arrives.
        if (savedInstanceState != null) {
            mMyPosPoint = savedInstanceState.get(KEY_MYPOS_POINT) != null
                    ? (LatLng) savedInstanceState.get(KEY_MYPOS_POINT)
                    : null;//текущее местоположения мобильного устройства
        }

        // The popup state is applied only when the key exists and holds a value.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_WINDOW_STATE)) {

            InfoWindowState winState = savedInstanceState.get(KEY_WINDOW_STATE) != null
                    ? savedInstanceState.getParcelable(KEY_WINDOW_STATE) : null;
            if (winState != null) {
                mMapFragment.setWinState(winState);
            }
        }


        // Tab fields restored here are also written back in onSaveInstanceState.
        if (savedInstanceState != null) {
            mSelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB, 0); //текущая вкладка
            mSelectedSubTab = savedInstanceState.getInt(KEY_SELECTED_SUB_TAB, 0); //текущая под вкладка
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (LinearLayout) findViewById(R.id.left_drawer);

        // Long presses anywhere in the drawer panel open the context menu built in
        // onCreateContextMenu.
        registerForContextMenu(mDrawerList);//регистрация контекстного меню для панели устройств

        // The drawer toggle created here is used by onPostCreate, onConfigurationChanged and
        // onActivityResult, so it must exist before they run.
        initActionBar();

        mStatusBar = (TextView) findViewById(R.id.statusbartext);//статус-бар

        //клиент геопозиции
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        //интервал запроса геопозиции 4 сек, минимальный 2 сек
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(4000);
        locationRequest.setFastestInterval(2000);
        // High accuracy priority, checked against the system location settings in
        // checkSettingsAndStartLocationUpdates.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (savedInstanceState != null) {//восстановление
            mCurStatusBar = getSavedString(savedInstanceState, KEY_STATUSBAR, "");
        }

        if (savedInstanceState != null) {
            mMenuDistMode = savedInstanceState.getBoolean(KEY_MENUDISTMODE, false);
        }

        // Created before the first-start threads and before onResume, both of which hand it to
        // workers.
        mMainHandler = new MyHandler(this);

        if (getSettings().getFlag(UserSettings.FLAG_SLEEPMODE)) {//не гасить экран
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {//уходить в спящий режим после определённого периода времени
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (savedInstanceState != null) {//установка начального и конечного время
            mTime1 = savedInstanceState.getLong(KEY_TIME1, 0);
        }

        if (savedInstanceState != null) {
            mTime2 = savedInstanceState.getLong(KEY_TIME2, 0);
        }

        // The saved map mode is restored before setPolygonMode below passes it to the map
        // fragment.
        if (savedInstanceState != null && savedInstanceState.getSerializable(MAP_MODE) != null) {
            mMapMode = (MapMode) savedInstanceState.getSerializable(MAP_MODE);
        }

        if (savedInstanceState != null) {
            // Replaced by the saved list; onSaveInstanceState always writes this key.
            mPolygonPoints = savedInstanceState.getParcelableArrayList(KEY_POLYGON);
            // mMapMode must be POLYGON_MODE before setPolygonMode runs, because setPolygonMode
            // hands mMapMode to the map fragment.
            if (savedInstanceState.getBoolean(KEY_POLYGONMODE, false)) { //нужно ли восстанавливать режим "фигура"
                mMapMode = MapMode.POLYGON_MODE;
            }
            // Runs even when the saved flag is false, so the map fragment always receives the
            // restored mMapMode and the title is set.
            setPolygonMode(savedInstanceState.getBoolean(KEY_POLYGONMODE, false));
        }

        // KEY_REFRESH is only written by onSaveInstanceState, so this branch runs on a cold start
        // and not after rotation.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(KEY_REFRESH, false)) { //первый запуск
            mDeviceUpdater.updateAll(); //обновление устройств

            //обновление статуса мобильных устройств
            new UpdateDevStatThread(getGlobals(), getApp().getMapsAPI(), mMainHandler).start();

            if (!isNetworkAvailable()) showNOInternetMessage(); //нет подключения к интернету

            // For example, started at 14:25, time1 becomes 00:00:00.000 and time2 23:59:59.000 of
            // the same local day, the default period offered by the date dialog.
            MyDate time2 = new MyDate(); //начало и конец текущих суток
            MyDate time1 = new MyDate(time2);
            time2.setField(Calendar.HOUR_OF_DAY, 23);
            time2.setField(Calendar.MINUTE, 59);
            time2.setField(Calendar.SECOND, 59);
            time2.setField(Calendar.MILLISECOND, 0);
            time1.setField(Calendar.HOUR_OF_DAY, 0);
            time1.setField(Calendar.MINUTE, 0);
            time1.setField(Calendar.SECOND, 0);
            time1.setField(Calendar.MILLISECOND, 0);
            mTime1 = time1.getLongTime();
            mTime2 = time2.getLongTime();

        }


        //список предупреждений для панели инструментов
        mDevWrgListView = (ListView) getLayoutInflater().inflate(R.layout.templ_list, null);
        // Built here, outside initTrackTabs, but it must exist before initTrackTabs runs, because
        // initPanelMode puts this view on the device warnings page.
        mDevWrgListView.setId(DEV_WRG_LIST_ID);
        mDevWrgAdapter = new DevWrgAdapter(this, getSettings().getDeviceList());
        mDevWrgListView.setAdapter(mDevWrgAdapter);
        mDevWrgListView.setOnItemClickListener(this);

        // Order matters: initTrackTabs finds mDeviceListView, which initDeviceList then gives its
        // adapter, and the status bar is set once the panel exists.
        initTrackTabs();
        initDeviceList();
        updateStatusBar(mCurStatusBar);

        // Without stored settings the settings screen opens and the warning check is not scheduled
        // now.
        if (!getGlobals().hasSettings()) {
            showSettingsDialog(); //настройки
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Command 3 goes to the job from Android O and to the service as FLAG_CMD before
                // that; the value is the same on both paths.
                DevWrgCheckJobService.scheduleJob(this, 3);
            } else {
                Intent intent2 = new Intent(this, DevWrgCheckService.class);
                intent2.putExtra("FLAG_CMD", 3);
                startService(intent2);

            }
            Intent intent = getIntent();
            // DevWrgReporter.NOTIFICATION_ID marks a launch from the device warnings notification,
            // which opens the warnings tab. Writing 0 back into the intent prevents the same intent
            // from reopening the tab again.
            if (intent != null && intent.getIntExtra("NOTIFY_CMD", 0) == DevWrgReporter.NOTIFICATION_ID) {
                showPanel(PANEL_ITEM_DEV_WRG);
                mNeedShowDevWrgs = true;
                intent.putExtra("NOTIFY_CMD", 0);
            }
        }
    }

    /**
     * Asks the system whether the location settings satisfy locationRequest. On success updates
     * start. A resolvable failure opens the system prompt with request code 1001, whose OK result
     * onActivityResult turns into startLocationUpdates. Other failures start no updates.
     */
    private void checkSettingsAndStartLocationUpdates() {
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest).build();
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> locationSettingsResponseTask = client.checkLocationSettings(request);
        //если пользователь включил местоположение
        locationSettingsResponseTask.addOnSuccessListener(locationSettingsResponse -> {
            startLocationUpdates();
        });

        //Если пользователь выключил местоположение
        locationSettingsResponseTask.addOnFailureListener(exception -> {
            if (exception instanceof ResolvableApiException) {
                ResolvableApiException resolvableApiException = (ResolvableApiException) exception;
                try {
                    // The prompt's result returns to onActivityResult under code 1001.
                    resolvableApiException.startResolutionForResult(MainActivity.this, 1001);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //запуск обновления
    private void startLocationUpdates() {
        // Callbacks arrive on the main looper, so locationCallback can change fields and the map
        // without switching threads.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback,
                Looper.getMainLooper());
    }

    //прекращение обновления
    private void stopLocationUpdates() {
        // Called from onStop; onStart subscribes again.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }


    //получение результатов местоположения
    LocationCallback locationCallback = new LocationCallback() {
        // Only the last location of a batch is used. A null result goes through posChange to
        // updateMyPosMarker, which also sets mMyPosPoint to null.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                posChange(null);
            } else {
                Location location = locationResult.getLastLocation();
                mMyPosPoint = new LatLng(location.getLatitude(), location.getLongitude());
                posChange(mMyPosPoint);
                Log.d("My_New", mMyPosPoint.toString());
            }
        }
    };

    /**
     * Every mode switch redraws the track, repaints the device icons and rebuilds the warnings
     * through the map mode set in mMapMode. Callers set mMapMode first.
     */
    private void setPolygonMode(boolean mode) {
        mPolygonMode = mode;

        // Entering ruler mode turns following off so the camera is not pulled to the followed
        // device while points are placed.
        if(mode)
        {
            StopTracking();
            setTitle(R.string.ruler_mode);
        } else {
            setTitle(R.string.app_name);
        }
        // The fragment gets the mode before the track is redrawn and the device icons repainted,
        // so both are drawn under the new mode.
        mMapFragment.setMapMode(mMapMode);
        startDrawTrack(false);
        getSettings().getDeviceList().rePaint();

        // Null while paused, when the warnings refresh is skipped.
        if (mDevWrgUpdater != null) {
            mDevWrgUpdater.repeat();
        }
        // The own-position marker is sent to the map again after the redraw.
        if(mMyPosPoint != null)
        {
            mMapFragment.updateMyPosMarker(mMyPosPoint);
        }
        Log.d("MyNewTag", "mPolygonMode= " + mPolygonMode);
    }

    //шапка
    private void initActionBar() {
        // The toolbar becomes the action bar and hosts the drawer toggle. Opening the drawer
        // recomputes distances before the list is redrawn, so distance rows reflect the current
        // camera centre.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); //перерисовка кнопок панели
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View view) {
                solveDist();
                mDeviceAdapter.notifyDataSetChanged(); //Оповестить об обновлении списка
                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Also called in onPostCreate, onActivityResult and the sort buttons to keep the toggle
        // icon in step with the drawer.
        mDrawerToggle.syncState();
    }

    //список вкладок панели инструментов
    public void initTrackTabs() {

        // The drawer list comes from the layout, and the six panel lists are inflated from one
        // template and given the fixed ids that onItemClick switches on.
        mDeviceListView = (ListView) findViewById(R.id.deviceListView); //основа для дерева GPS-устройств

        LayoutInflater inflater = getLayoutInflater();

        mStopListView = (ListView) inflater.inflate(R.layout.templ_list, null);
        mStopListView.setId(STOP_LIST_ID);
        mRunListView = (ListView) inflater.inflate(R.layout.templ_list, null);
        mRunListView.setId(RUN_LIST_ID);
        mChecksListView = (ListView) inflater.inflate(R.layout.templ_list, null);
        mChecksListView.setId(CHECK_LIST_ID);
        mWarningListView = (ListView) inflater.inflate(R.layout.templ_list, null);
        mWarningListView.setId(WARNING_LIST_ID);
        mDevStateListView = (ListView) inflater.inflate(R.layout.templ_list, null);
        mDevStateListView.setId(DEV_STATE_LIST_ID);
        // The state adapter starts with FIXED_SIZE fixed rows, followed by one row per sensor.
        mDevStateAdapter = new DevCurStateAdapter(this, getSettings());
        mDevStateListView.setAdapter(mDevStateAdapter);
        mDevStateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The first six rows of the device state list are fixed fields, so sensor rows
                // start after them: position 6 is sensor index 0.
                if (i >= DevCurStateAdapter.FIXED_SIZE) {
                    i -= DevCurStateAdapter.FIXED_SIZE;
                    try {
                        List<SensorStruct> sensors = mDevStateAdapter.getData();
                        if (sensors.size() > i) {
                            SensorStruct sensor = sensors.get(i);
                            // Rows with no reading time, or whose reading is not old, show
                            // nothing.
                            if (sensor.time == 0 || !sensor.isOld()) return;
                            // Readings under fourteen days old (86400000 ms per day times 14) show
                            // the elapsed time; older ones show the reading's timestamp.
                            if (System.currentTimeMillis() - sensor.time < (86400000l * 14l)) {
                                toast(String.format(getString(R.string.sensor_time_format), MyDate.formatTimeCountShort(System.currentTimeMillis() - sensor.time, MainActivity.this)));
                            } else {
                                toast(String.format(getString(R.string.sensor_time_format2), MyDate.format(sensor.time)));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // Stops, runs, checks and track warnings all share onItemClick, which tells them apart by
        // list id.
        mCheckAdapter = new ChecksAdapter(this);
        mChecksListView.setAdapter(mCheckAdapter);
        mChecksListView.setOnItemClickListener(this);

        mStopAdapter = new MyStopAdapter(this);
        mStopListView.setAdapter(mStopAdapter);
        mStopListView.setOnItemClickListener(this);

        mRunAdapter = new MyRunAdapter(this);
        mRunListView.setAdapter(mRunAdapter);
        mRunListView.setOnItemClickListener(this);

        mWarAdapter = new MyWarningAdapter(this);
        mWarningListView.setAdapter(mWarAdapter);
        mWarningListView.setOnItemClickListener(this);

        // Builds the first pager adapter once every list view exists.
        initPanelMode();
    }

    /**
     * Called again when settings return, so the drawer gets a new adapter built from the current
     * settings.
     */
    public void initDeviceList() {

        mDeviceAdapter = new MainDeviceListAdapter(this, getSettings());

        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnItemLongClickListener(this);
        mDeviceListView.setOnItemClickListener(this);
    }


    /**
     * Suggestions start from filter("") over the device list. Picking one submits its first cursor
     * column as the query, which onQueryTextSubmit then matches against the devices.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {//создание панели инструментов - скрытое меню

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        mSearchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);

        mSearchView.setQueryHint(getString(R.string.action_search));

        mSearchView.setOnQueryTextListener(this);

        MyDeviceGetter deviceGetter = new MyDeviceListGetter(getSettings().getDeviceList());
        MyDeviceCursor cursor = new MyDeviceCursor(deviceGetter.filter(""));
        FindedDeviceAdapter suggestion = new FindedDeviceAdapter(this, cursor, deviceGetter);
        mSearchView.setSuggestionsAdapter(suggestion);
        mSearchView.setOnSuggestionListener(this);
        mSearchView.setSubmitButtonEnabled(true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after each supportInvalidateOptionsMenu. Items mostly require no running task, ruler
     * mode off and data present. For example, during a track download with devices and auto
     * refresh off, only refresh, the panel toggle, show all devices and, if there are device
     * warnings, remove warnings stay visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {//изменение панели
        // If the nav drawer is open, collapse the search view

        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // The search view is collapsed while the drawer is open, and the search item is hidden
        // below.
        if (drawerOpen && mSearchView != null && mSearchItem != null) {
            if (!mSearchView.isIconified()) {
                MenuItemCompat.collapseActionView(mSearchItem);
            }
        }
        boolean busy = mCurTask != TASK_NONE;
        boolean hasTrack = !getGlobals().trackInfo.isEmpty();
        boolean hasDevices = !getSettings().getDeviceList().isEmpty();
        boolean polygonOff = !mPolygonMode;
        boolean showSearch = !drawerOpen && !busy && polygonOff;
        boolean showDelTrack = !busy && hasTrack && polygonOff;
        boolean showAddTrack = hasDevices && !busy && polygonOff;
        boolean canRefresh = polygonOff &&!getSettings().getDeviceList().isEmpty() && !getSettings().getFlag(UserSettings.FLAG_AUTOREFRESH);

        menu.findItem(R.id.action_refresh).setEnabled(canRefresh).setVisible(canRefresh);
        menu.findItem(R.id.action_add_track).setEnabled(showAddTrack).setVisible(showAddTrack);
        menu.findItem(R.id.action_remove_track).setEnabled(showDelTrack).setVisible(showDelTrack);
        menu.findItem(R.id.action_report_track).setEnabled(showDelTrack).setVisible(showDelTrack);
        //кнопка поиска
        menu.findItem(R.id.action_search).setVisible(showSearch).setEnabled(showSearch);

        menu.findItem(R.id.action_settings).setEnabled(!busy && polygonOff).setVisible(!busy && polygonOff);
        menu.findItem(R.id.action_about).setEnabled(!busy && polygonOff).setVisible(!busy && polygonOff);
        menu.findItem(R.id.action_panel).setVisible(polygonOff)
                .setEnabled(polygonOff)
                .setTitle(mPanelState > 0 ? R.string.menu_panel_hide : R.string.menu_panel_show);
        boolean hasDevWrg = polygonOff && mDevWrgInfoList.size() > 0;
        menu.findItem(R.id.action_rem_devwrg).setVisible(hasDevWrg).setEnabled(hasDevWrg);
        menu.findItem(R.id.action_show_all_devs).setVisible(polygonOff && hasDevices).setEnabled(polygonOff && hasDevices);
        menu.findItem(R.id.action_req_devwrg).setVisible(polygonOff && !busy && hasDevices).setEnabled(polygonOff && !busy && hasDevices);
        menu.findItem(R.id.action_polygon_calc).setVisible(!busy && mPolygonMode).setEnabled(!busy && mPolygonMode);
        menu.findItem(R.id.action_polygon_clear).setVisible(!busy && mPolygonMode).setEnabled(!busy && mPolygonMode);
        // The ruler item needs the EXTRA_FUNC_RULER extra function from settings, and its title
        // switches between turning the mode on and off.
        menu.findItem(R.id.action_polygon)
                .setVisible(!busy && getSettings().hasExtraFunc("EXTRA_FUNC_RULER"))
                .setEnabled(!busy && getSettings().hasExtraFunc("EXTRA_FUNC_RULER"))
                .setTitle(mPolygonMode ? R.string.menu_polygon_off : R.string.menu_polygon_on);


        return super.onPrepareOptionsMenu(menu);
    }


    //обработчик пунктов меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home button before any menu item.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Each handler checks its own condition again, so an item shown from an older menu state
        // does nothing.
        boolean busy = mCurTask != TASK_NONE; //выполняется какая-то задача
        boolean hasTrack = !getGlobals().trackInfo.isEmpty(); //Маршрут
        boolean hasDevices = !getSettings().getDeviceList().isEmpty(); //Список устройств не пуст
        boolean canCreateTrack = hasDevices && !busy;
        boolean canRefresh = !getSettings().getDeviceList().isEmpty() && !getSettings().getFlag(UserSettings.FLAG_AUTOREFRESH);
        // Handle your other action bar items...
        switch (item.getItemId()) {

            // Opens the panel on the device state tab or closes it, and the menu is rebuilt so the
            // item title matches.
            case R.id.action_panel: {
                if (mPanelState > 0)
                    hidePanel();
                else
                    showPanel(PANEL_ITEM_DEV_STATE);
                supportInvalidateOptionsMenu();
            }
            return true;
            case R.id.action_about: {
                if (!busy) {
                    Intent intent = new Intent(this, AboutActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_ABOUT);
                }
                return true;
            }

            case R.id.action_polygon: {
                if (mPolygonMode) {
                    polygonModeOff();
                } else {
                    // mMapMode is set first because setPolygonMode hands it to the map; the panel
                    // is hidden if it is open.
                    mMapMode = MapMode.POLYGON_MODE;
                    setPolygonMode(true);

                    if (mPanelState > 0) {
                        hidePanel();
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            return true;

            case R.id.action_polygon_calc: {

                // With fewer than three points no area is shown.
                if (mPolygonMode && mPolygonPoints.size() >= 3) {
                    // computeArea returns square metres, so dividing by 10^6 gives square
                    // kilometres, and multiplying those by 100 gives hectares. For example, a 1000
                    // m by 1000 m square gives 1.00 km² (100.00 ha).
                    double solve = SphericalUtil.computeArea(mPolygonPoints) / 1000000.0;
                    String formatedMessage = String.format("%s: %.2f %s (%.2f %s)", getString(R.string.square), solve, getString(R.string.km2_units), 100 * solve, getString(R.string.gektar_units));
                    showInfoDialog(getString(R.string.square), formatedMessage);
                }
            }
            return true;

            case R.id.action_polygon_clear: {
                if (mPolygonMode) {
                    mPolygonPoints.clear();
                    mMapFragment.updatePolygon(mPolygonPoints);
                }
            }
            // This item breaks out of the switch instead of returning, so it ends in the super
            // call after the switch.
            break;

            // A missing network always gives the error message, even when no track could be
            // created.
            case R.id.action_add_track: { //запрос трека
                if (!isNetworkAvailable()) {
                    showNOInternetMessage(); //показать сообщение - нет подключения к Интернету
                } else if (canCreateTrack) {
                    showDateDialog();   //диалог выбора периода трека
                }
            }
            return true;
            case R.id.action_refresh: { //Обновить состояние устройств
                if (!isNetworkAvailable()) {
                    showNOInternetMessage();
                } else if (canRefresh) {
                    // Set before updateAll so allDevsUpdated shows its toast for this refresh.
                    mWaitEventAllUpdated = true;
                    mDeviceUpdater.updateAll();
                    toast(R.string.refresh_all_devices);
                }
            }
            return true;

            case R.id.action_show_all_devs: {

                if (hasDevices) {
                    StopTracking();
                    mMapFragment.showAllDevices();
                }

            }
            return true;

            case R.id.action_req_devwrg: //запрос предупреждений по устройствам
            {
                if (!isNetworkAvailable()) {
                    showNOInternetMessage(); //вывод сообщение - отсутствует подключение к интернету
                    return true;
                }
                // Following is stopped first and the status bar cleared so progress text can
                // replace it.
                if (hasDevices) {

                    StopTracking();

                    toast(R.string.req_devwrg_msg);
                    updateStatusBar("");

                    // Set before scheduling because devWrgServiceEvent ignores progress, cancel
                    // and error messages unless mCurTask is TASK_DEV_WRG.
                    mCurTask = TASK_DEV_WRG;
                    supportInvalidateOptionsMenu();

                    // Schedules the warning check: as a job on Android O and later, or as a
                    // service with FLAG_CMD 4 before that.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putBoolean("USER_REQUEST", true);
                        DevWrgCheckJobService.scheduleJob(this, 4, bundle);
                    } else {
                        Intent serviceIntent = new Intent(this, DevWrgCheckService.class);
                        serviceIntent.putExtra("FLAG_CMD", 4);
                        serviceIntent.putExtra("USER_REQUEST", true);
                        startService(serviceIntent);
                    }
                }
                return true;
            }

            // Marks each entry of the current list clear before emptying it, then saves settings
            // and rebuilds the panel, which drops the device warnings tab now that the list is
            // empty.
            case R.id.action_rem_devwrg: {
                if (!busy) {
                    mMapFragment.removeDevWarnings();
                    mDevWrgAdapter.clear();
                    for (DevWrgInfo info : mDevWrgInfoList) {
                        info.clear = true;
                    }
                    mDevWrgInfoList.clear();
                    supportInvalidateOptionsMenu();
                    saveSettings();
                    initPanelMode();
                }

            }
            return true;

            case R.id.action_remove_track: {
                if (hasTrack) {
                    removeTrack();
                    toast(R.string.track_removed);
                }
            }
            return true;

            case R.id.action_report_track: {
                if (hasTrack) {
                    Intent intent = new Intent(this, TrackReportActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_TRACKREPORT);
                }
            }
            return true;
            case R.id.action_settings: {
                // Settings open only when no task runs.
                if (!busy) showSettingsDialog();
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only by items that break out of the switch.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tab missing from mPanelIndexer, such as a track tab with no track loaded, just opens the
     * panel on its current page. mPanelState becomes 1 whatever tab is asked for.
     */
    private void showPanel(int tabItem) {
        findViewById(R.id.TrackPanel).setVisibility(View.VISIBLE);
        if (mPanelIndexer.containsKey(tabItem)) {
            mViewPager.setCurrentItem(mPanelIndexer.get(tabItem));
        }
        mPanelState = 1;
    }

    private void hidePanel() {
        findViewById(R.id.TrackPanel).setVisibility(View.GONE);
        mPanelState = 0;
    }

    //при использовании startActivityForResult c MainActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returning activity: the drawer icon is resynced and the current device
        // row checked again.
        mDrawerToggle.syncState();
        mDeviceListView.setItemChecked(getSettings().getDeviceList().getCurrent(), true);
        // FLAG_USER_CHANGE clears the track and redraws the map, while KEY_DEVICE_CHANGES only
        // redraws. Both filter the stored warnings against the current device list.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (data != null && data.getBooleanExtra("FLAG_USER_CHANGE", false)) {
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::User changes!!!");
                updateStatusBar("");
                mMapFragment.redrawMap();
                removeTrack();
                getSettings().getDevWarnings().filter(getSettings().getDeviceList());
            }
            if (data != null && data.getBooleanExtra("KEY_DEVICE_CHANGES", false)) {
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::device changes!!!");
                updateStatusBar("");
                mMapFragment.redrawMap();
                getSettings().getDevWarnings().filter(getSettings().getDeviceList());
            }
            // Whatever changed, icons are repainted, all devices refreshed, the screen-on flag
            // reapplied and the drawer adapter rebuilt.
            getSettings().getDeviceList().rePaint();
            mDeviceUpdater.updateAll();
            supportInvalidateOptionsMenu();
            if (getSettings().getFlag(UserSettings.FLAG_SLEEPMODE)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (getSettings().getFlag(UserSettings.FLAG_NEEDMAPTYPECHANGE)) {
                // The pending map type flag is reset before the map type is refreshed, so the
                // change is applied only once.
                getSettings().setFlag(UserSettings.FLAG_NEEDMAPTYPECHANGE, false);
                refreshMapType();
            }

            initDeviceList();

        } else if (requestCode == REQUEST_CODE_DEVICE_SETTINGS) {
            if (data != null && (data.getBooleanExtra("KEY_DEVICE_CHANGES", false))) {
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::device changes!!!");
                // Markers are removed before the repaint so every device icon is drawn again from
                // the changed settings.
                mMapFragment.removeDeviceMarkers();
                getSettings().getDeviceList().rePaint();
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // the user turned location on at the prompt of checkSettingsAndStartLocationUpdates
            startLocationUpdates();
        }
    }

    //настройки
    public void showSettingsDialog() {
        // When settings are missing, clearGlobal runs first; if hasSettings is true after that,
        // the settings screen is not opened.
        if (!getGlobals().hasSettings()) {
            getApp().clearGlobal();
            if (getGlobals().hasSettings()) {
                return;
            }
        }

        Intent intent = new Intent(getBaseContext(), SettingsDialogActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    //Уведомление об исполнении
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted storage permission opens settings, and a granted location permission goes
        // through the settings check before updates start. Denials do nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_OPEN_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSettingsDialog();
                }
                break;
            case LOCATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSettingsAndStartLocationUpdates();
                }
                break;
        }
    }

    //Доп проверка
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    //поиск устройства по номеру, IMEI или имени
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Matches the query case-insensitively against number, imei and name of each device in
        // list order and selects the first match. While a task runs it returns false, leaving the
        // query to the SearchView's default handling.
        if (mCurTask != TASK_NONE) {
            toast(R.string.wait_task_finish_wrg);
            return false;
        }
        Log.d("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Search text is " + query);
        MyDeviceList devices = getSettings().getDeviceList();


        for (int i = 0; i < devices.size(); i++) {
            MyDevice device = devices.get(i);
            if (device.number.equalsIgnoreCase(query) || device.imei.equalsIgnoreCase(query) || device.usingName.equalsIgnoreCase(query)) {
                // i is an index into the full list, which is what selectDevice expects.
                selectDevice(i);
                if (mSearchView != null && mSearchItem != null) {
                    if (!mSearchView.isIconified()) {
                        MenuItemCompat.collapseActionView(mSearchItem);
                    }
                }
                return true;
            }
        }

        toast(String.format(getString(R.string.dev_not_found_format), query));
        // No match shows a toast but still counts as handled.
        return true;
    }

    //При связи с компонентом SearchView
    @Override
    public boolean onQueryTextChange(String newText) {

        // Typing does nothing here; only submitting and picking a suggestion act.
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Column 0 of the picked row becomes the query and is submitted at once, which leads to
        // onQueryTextSubmit.
        Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
        mSearchView.setQuery(cursor.getString(0), true);
        return false;
    }

    public void updateTrackMarker(MyPoint point, boolean needShowBaloon) {
        mMapFragment.updateTrackMarker(point, needShowBaloon);
    }

    public void removeTrackMarker() {
        mMapFragment.removeTrackMarker();
    }

    //Долгое прикосновение к устройству - выбор текущего устройства
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Ignored while a task runs. Any exception, such as a position outside the active
            // list, is printed and the press is not consumed.
            if (mCurTask == TASK_NONE) {
                MyDeviceList devices = getSettings().getDeviceList();
                // Switching the current device drops the track, because the track belongs to the
                // previous device. Re-selecting the same device keeps it. The row position counts
                // shown devices only.
                MyDevice device = devices.getActiveList().get(position);
                if (devices.getCurrentDevice() != device) {
                    removeTrack();
                }
                devices.setCurrent(device.imei);
                mDeviceListView.setItemChecked(position, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //контектное меню
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header uses whichever device is current, and both items are added only when no task
        // runs.
        super.onCreateContextMenu(menu, v, menuInfo);
        MyDeviceList devList = getSettings().getDeviceList();
        MyDevice device = devList.getCurrentDevice();
        if (device != null) menu.setHeaderTitle(device.usingName);
        menu.setHeaderIcon(R.drawable.car);

        if (mCurTask == TASK_NONE) menu.add(0, CONTEXT_MENU_SETTINGS, 0, R.string.tune);
        if (mCurTask == TASK_NONE) menu.add(0, CONTEXT_MENU_DAYTRACK, 0, R.string.day_track);
    }

    //пункты контекстного меню onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //МЕНЮ трека
        switch (item.getItemId()) {
            // Runs from today's midnight to this moment, unlike the cold-start default, which ends
            // at 23:59:59.
            case CONTEXT_MENU_DAYTRACK: {
                if (mCurTask == TASK_NONE) {//текущие сутки
                    MyDate time2 = new MyDate();
                    MyDate time1 = new MyDate(time2);
                    time1.setField(Calendar.HOUR_OF_DAY, 0);
                    time1.setField(Calendar.MINUTE, 0);
                    time1.setField(Calendar.SECOND, 0);
                    time1.setField(Calendar.MILLISECOND, 0);
                    TrackThreadRun(time1.getLongTime(), time2.getLongTime());
                    // The drawer closes so the map is visible while the track loads.
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    toast(R.string.has_track_wrg);
                }
            }
            return true;
            case CONTEXT_MENU_SETTINGS: {
                if (mCurTask == TASK_NONE) {
                    MyDevice device = getSettings().getDeviceList().getCurrentDevice();

                    // Opens the current device's settings screen; its result comes back under
                    // REQUEST_CODE_DEVICE_SETTINGS.
                    if (device != null) {
                        Intent intent = new Intent(getBaseContext(), DeviceSettingsActivity.class);
                        intent.putExtra("KEY_IMEI", device.imei);
                        startActivityForResult(intent, REQUEST_CODE_DEVICE_SETTINGS);
                    }
                }
            }
            return true;
            // Unknown items are reported as handled too.
            default: {
                return true;
            }
        }


    }

    //остановка активити
    @Override
    public void onStop() {
        // Location updates stop here and start again in onStart, so no fixes arrive while the
        // screen is hidden.
        saveCameraParams();

        stopLocationUpdates();

        super.onStop();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onStart");
        // Below Android 10 the storage permission is requested only when no rationale is due, so
        // after a denial that calls for a rationale it is not asked for again from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean externalStorageGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!externalStorageGranted) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Запрос разрешения
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_OPEN_FILE);
                }
            }
        }

        // Location updates start each time the screen becomes visible, either at once or after a
        // permission prompt whose result reaches onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkSettingsAndStartLocationUpdates();

        } else {
            askLocationPermission();
        }
    }

    /**
     * Both branches make the same request under LOCATION_REQUEST_CODE; the rationale check does
     * not change what happens.
     */
    private void askLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST_CODE);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onClick(View v) { //обработка нажатий на кнопки
        MyDeviceList devices = getSettings().getDeviceList();
        switch (v.getId()) {
            case R.id.MyLocationButton: {
                // Centring on the user needs a known position, and it stops following so the
                // camera stays there.
                if (mMapFragment.hasMyPosition()) {
                    StopTracking();
                    mMapFragment.centerMyPos();// перемещение к выбранной точке
                } else {
                    toast(R.string.undef_cur_loc);
                }
            }
            break;
            case R.id.AlfaSortButton: {
                // Sorts the list in place and rebuilds the drawer adapter from the settings.
                if (!devices.isEmpty()) {
                    devices.sortByName();
                    mDeviceAdapter.update(getSettings());
                    mDrawerToggle.syncState();
                }
            }
            break;
            case R.id.DistSortButton: {
                // Distances are measured by solveDist from the camera centre, not from the user's
                // fix, so a map is required.
                if (mMapFragment.hasMap() && !devices.isEmpty()) {
                    solveDist();
                    devices.sortByDist();
                    mDeviceAdapter.update(getSettings());
                    mMenuDistMode = true;

                    mDrawerToggle.syncState();
                }
            }
            break;

        }
    }

    //клик на каком-либо списке из дерева
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // The list's id decides the handler; positions in the track lists are passed on unchanged
        // as marker indexes.
        switch (parent.getId()) {
            case STOP_LIST_ID:
                stopClick(position);
                break;
            case RUN_LIST_ID:
                runClick(position);
                break;
            case CHECK_LIST_ID:
                checkClick(position);
                break;
            case WARNING_LIST_ID:
                warningClick(position);
                break;
            case R.id.deviceListView:
                // The row position counts shown devices only; selectDevice takes the full list's index.
                selectDevice(getSettings().getDeviceList().getmData()
                        .indexOf(getSettings().getDeviceList().getActiveList().get(position)));
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onItemClick : devices " + position);
                break;
            case DEV_WRG_LIST_ID:
                DevWrgClick(position);
                break;
        }
    }

    //Клик по списку предупреждений - центрирование устройства на карте
    private void DevWrgClick(int position) {
        // Works even while a task runs, unlike the track list clicks below.
        StopTracking();
        mMapFragment.centerMarker(MyMapFragment.MARKER_TYPE_DEV_WRG, position, true);
    }

    /**
     * The run is selected in both the adapter and the shared trackInfo before redrawing, so
     * TrackUpdater draws the chosen run. The panel is then rebuilt so its titles use the new run's
     * counts.
     */
    private void runClick(int position) {//Клик по списку поездок
        if (mCurTask != TASK_NONE) {//если выполняется задача
            toast(R.string.wait_task_finish_wrg);
            return;
        }
        mRunAdapter.setSelected(position);
        getGlobals().trackInfo.setCurRun(position);
        StopTracking();
        if (!mMapFragment.hasMap()) {
            Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::runClick : Map is null");
            return;
        }
        startDrawTrack(true);
        removeTrackMarker();
        initPanelMode();
    }

    //Клик по списку предупреждений трека - центрирование на карте
    private void warningClick(int position) {
        // Track list clicks are refused during a task, then centre the map on the marker at the
        // same index.
        if (mCurTask != TASK_NONE) {
            toast(R.string.wait_task_finish_wrg);
            return;
        }
        StopTracking();
        mMapFragment.centerMarker(MyMapFragment.MARKER_TYPE_TRACK_WRG, position, true);
    }

    private void checkClick(int position) {
        if (mCurTask != TASK_NONE) {
            toast(R.string.wait_task_finish_wrg);
            return;
        }
        StopTracking();
        mMapFragment.centerMarker(MyMapFragment.MARKER_TYPE_TRACK_CHECK, position, true);
    }

    private void stopClick(int position) {
        if (mCurTask != TASK_NONE) {
            toast(R.string.wait_task_finish_wrg);
            return;
        }
        StopTracking();
        mMapFragment.centerMarker(MyMapFragment.MARKER_TYPE_TRACK_STOP, position, true);
    }

    /**
     * position is an index into the full device list. Choosing the current device while following
     * it turns following off, and choosing another device drops the track, makes it current and
     * turns following on. For example, with device 2 current and followed, selectDevice(2) turns
     * following off and selectDevice(5) removes the track and follows device 5.
     */
    private void selectDevice(int position) { //выбор устройства в дереве
        // In ruler mode a selection only closes the drawer.
        if (mPolygonMode) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        }
        // Forces normal map mode and reapplies the ruler flag, which is false here, so a map mode
        // that hides devices on a track is dropped whenever a device is chosen.
        mMapMode = MapMode.NORMAL_MODE;


        setPolygonMode(mPolygonMode);

        // While a task runs the current device stays unchanged; the chosen device's marker is only
        // shown and centred.
        if (mCurTask != TASK_NONE) {
            toast(R.string.wait_task_finish_wrg);
            mDrawerLayout.closeDrawer(mDrawerList);
            try {
                MyDeviceList devices = getSettings().getDeviceList();
                MyDevice device = devices.get(position);
                device.mInfo.needShow = true;
                mMapFragment.showDeviceMarker(device.imei);
                mMapFragment.centerDeviceMarker(device.imei);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }



        MyDeviceList devices = getSettings().getDeviceList();
        boolean currentDeviceState = getSettings().getFlag(UserSettings.FLAG_TRACKING);
        // True when switching devices or when following was off, false only when the followed
        // device is chosen again.
        boolean newCurrentState = (devices.getCurrent() != position || !currentDeviceState);

        getSettings().setFlag(UserSettings.FLAG_TRACKING, newCurrentState);
        // The track is removed before setCurrent, while the old device is still current.
        if (devices.getCurrent() != position) removeTrack();
        devices.setCurrent(position);

        if (mCurTask == TASK_NONE) {
            if (!newCurrentState) updateStatusBar("");
            if (newCurrentState) {
                toast(String.format(getString(R.string.tracking_on), devices.get(position).usingName));
            } else {

                toast(getString(R.string.tracking_off));
            }
        }

        mDeviceListView.setItemChecked(position, true);

        // Read after setCurrent, so it is the newly chosen device.
        MyDevice currentDevice = getSettings().getDeviceList().getCurrentDevice();
        currentDevice.mInfo.needShow = true;
        mMapFragment.showDeviceMarker(currentDevice.imei);

        CurrentDeviceToCenter();
        mDevStateAdapter.update(getSettings());
        mDrawerLayout.closeDrawer(mDrawerList);
    }


    @Override
    public void posChange(LatLng loc) {
        updateMyPosMarker(loc);
    }

    //Обновить меню
    public void refreshDeviceMenu() {
        mDeviceAdapter.notifyDataSetChanged(); //Оповестить об обновлении списка
    }

    /**
     * Fills distForMenu and angleForMenu for every device from the camera centre. A device with no
     * marker point, or every device when the camera position throws, gets -1 in both. For example,
     * a device 1.5 km due east of the centre gets about 1500 and about 90.
     */
    private void solveDist() {
        MyDeviceList devices = getSettings().getDeviceList();
        if (!mMapFragment.hasMap() || devices.isEmpty()) return;
        LatLng mycp = null;
        try {
            mycp = mMapFragment.getCameraPosition().pos;
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < devices.size(); i++) {
            MyPoint pos = devices.get(i).taildata.markerPoint;
            if (pos != null && mycp != null) {
                distResult[0] = -1;
                android.location.Location.distanceBetween(mycp.latitude, mycp.longitude, pos.pos.latitude,
                        pos.pos.longitude, distResult);                      //значения результирующего расстояния и значения направления (градусы)
                // Index 0 is metres and index 1 the initial bearing in degrees, read straight
                // after each call because the buffer is shared.
                devices.get(i).distForMenu = distResult[0];
                devices.get(i).angleForMenu = distResult[1];
            } else {
                devices.get(i).distForMenu = -1;
                devices.get(i).angleForMenu = -1;
            }
        }
    }

    /**
     * Recomputes only while the drawer is open; the drawer's open listener covers the moment it
     * opens.
     */
    public void updateDeviceMenu() {
        if (mDeviceAdapter != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
            solveDist();
            mDeviceAdapter.notifyDataSetChanged(); //Оповестить об обновлении списка
        }
    }

    /**
     * The base class gets the first chance, then the dialog's tag picks the handler. Every known
     * tag returns true whatever the command, so a dismissal is also handled, and an unknown tag
     * returns false.
     */
    @Override
    public boolean dialogMessage(BaseDialogFragment dialog, int command, Bundle param) {
        if (super.dialogMessage(dialog, command, param)) return true;

        String tmpTag = dialog.getTag();
        if (tmpTag != null && tmpTag.equals(DATE_DLG_TAG)) {
            if (dateDialogEvents(command, param)) return true;
        }
        if (tmpTag != null && tmpTag.equals(CH_D1_DLG_TAG)) {
            // DIALOG_RESULT is the dialogs' confirming command. The date dialogs replace only the
            // date and keep the existing time of day. The month is zero-based, as in Calendar.
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                if (param != null) { //Выбор даты начала трека

                    int year = param.getInt("REZ_YEAR", -1);
                    int month = param.getInt("REZ_MONTH", -1);
                    int day = param.getInt("REZ_DAY", -1);

                    // Replaces year, month and day of the old value and keeps its time. For
                    // example, an mTime1 of 08:30 becomes 08:30 on the chosen day.
                    if (year != -1 && month != -1 && day != -1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(mTime1);
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        mTime1 = cal.getTimeInMillis();
                        DateDialogUpdate();
                    }
                }
            }
            return true;
        }
        if (tmpTag != null && tmpTag.equals(CH_D2_DLG_TAG)) {
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                if (param != null) { //Выбор даты конца трека

                    int year = param.getInt("REZ_YEAR", -1);
                    int month = param.getInt("REZ_MONTH", -1);
                    int day = param.getInt("REZ_DAY", -1);

                    if (year != -1 && month != -1 && day != -1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(mTime2);
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        mTime2 = cal.getTimeInMillis();
                        DateDialogUpdate();
                    }
                }
            }
            return true;
        }
        if (tmpTag != null && tmpTag.equals(CH_T1_DLG_TAG)) {
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                if (param != null) { //Выбор времени начала трека

                    int hour = param.getInt("REZ_HOUR", -1);
                    int minute = param.getInt("REZ_MINUTE", -1);

                    // Only hour and minute change, and seconds and milliseconds keep their old
                    // values. For example, an mTime2 of 23:59:59.000 with 18:00 chosen becomes
                    // 18:00:59.000.
                    if (hour != -1 && minute != -1) {
                        Calendar cal = Calendar.getInstance();

                        cal.setTimeInMillis(mTime1);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        mTime1 = cal.getTimeInMillis();
                        DateDialogUpdate();
                    }
                }
            }
            return true;

        }

        if (tmpTag != null && tmpTag.equals(CH_T2_DLG_TAG)) {
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                if (param != null) { //Выбор времени конца трека

                    int hour = param.getInt("REZ_HOUR", -1);
                    int minute = param.getInt("REZ_MINUTE", -1);

                    if (hour != -1 && minute != -1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(mTime2);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        mTime2 = cal.getTimeInMillis();
                        DateDialogUpdate();
                    }
                }
            }
            return true;

        }

        if (tmpTag != null && tmpTag.equals(CLOSE_DLG_TAG)) {    //При закрытие програмы
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                // Saves and clears the globals, then finish, which runs CLEARINFO as well.
                CLEARINFO();
                finish();
            }
            return true;
        }

        if (tmpTag != null && tmpTag.equals(DEL_TRACK_DLG_TAG)) {    //При удаление трека
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                if (!getGlobals().trackInfo.isEmpty()) {
                    removeTrack();
                    toast(R.string.track_removed);
                }
            }
            return true;
        }

        if (tmpTag != null && tmpTag.equals(STP_TRTASK_DLG_TAG)) { //При прекращение получения трека
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                // Acts only if the download is still the current task when the answer arrives.
                if (mCurTask == TASK_GET_TRACK) {
                    stopService(new Intent(this, TrackService.class));
                    getApp().removeServiceStatus(TrackService.ID);
                    supportInvalidateOptionsMenu();
                }
            }
            return true;
        }
        if (tmpTag != null && tmpTag.equals(STP_DEVWRG_DLG_TAG)) { // При прекращение получения предупреждений по устройствам
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                if (mCurTask == TASK_DEV_WRG) {
                    // Command 5 goes to the job from Android O and to the service as FLAG_CMD
                    // before that, and the status is removed under the matching ID.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        DevWrgCheckJobService.scheduleJob(this, 5);
                        getApp().removeServiceStatus(DevWrgCheckJobService.ID);
                    } else {
                        Intent intent = new Intent(this, DevWrgCheckService.class);
                        intent.putExtra("FLAG_CMD", 5);
                        startService(intent);
                        getApp().removeServiceStatus(DevWrgCheckService.ID);
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            return true;
        }

        if (tmpTag != null && tmpTag.equals(RULER_OFF_DLG_TAG)) {
            if (command == BaseDialogFragment.DIALOG_RESULT) {
                polygonModeOff();
            }
            return true;
        }
        // Closing the error dialog needs no action but still counts as handled.
        if(tmpTag != null && tmpTag.equals(ERR_DLG_TAG))
        {
            return true;
        }
        return false;
    }


    /**
     * Clears the points and the drawn shape, then chooses the map mode from the
     * show-devices-on-track setting before setPolygonMode(false) hands it to the map.
     */
    private void polygonModeOff() {
        mPolygonPoints.clear();
        mMapFragment.removePolygon();
        if (getSettings().getFlag(UserSettings.FLAG_SHOW_DEVICES_ON_TRACK)) {
            mMapMode = MapMode.NORMAL_MODE;
        } else {
            mMapMode = MapMode.DISABLE_DEVICES_ON_TRACK_MODE;
        }
        setPolygonMode(false);
        supportInvalidateOptionsMenu();
    }

    //Используется вместе с MyDataDialog
    private boolean dateDialogEvents(int command, Bundle param) {
        // A confirmed period must be non-zero and begin strictly before it ends, or it is only
        // logged and no download starts. For example, 1000 to 1000 is rejected and 1000 to 2000
        // starts TrackThreadRun.
        if (command == BaseDialogFragment.DIALOG_RESULT) {
            if (param != null)
            {
                long timeBegin = param.getLong("REZ_BEG", 0);
                long timeEnd = param.getLong("REZ_END", 0);

                if (timeBegin == 0 || timeEnd == 0 || timeBegin >= timeEnd) {
                    Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::invalid date: " + timeBegin + " - " + timeEnd);
                } else {
                    TrackThreadRun(timeBegin, timeEnd);
                }
            }
            return true;
        } else if (command == BaseDialogFragment.DIALOG_COMMAND) { //После нажатия на дату/время периода

            if (param != null) {
                // A missing command or an index other than 0 or 1 opens nothing but is still
                // handled.
                int command2 = param.getInt("REZ_COMMAND", -1);
                // COMMAND_TIME_DIALOG opens a time picker and COMMAND_DATE_DIALOG a date picker.
                // The index picks the start (0) or the end (1) of the period.
                if (command2 == MyDataDialog.COMMAND_TIME_DIALOG) { //изменение времени
                    int index = param.getInt("REZ_DATE_INDEX", -1);
                    if (index == 0) {
                        TimeChangeDialog dlg = TimeChangeDialog.newInstance(mTime1);
                        showMyDialog(dlg, CH_T1_DLG_TAG);
                    } else if (index == 1) {
                        TimeChangeDialog dlg = TimeChangeDialog.newInstance(mTime2);
                        showMyDialog(dlg, CH_T2_DLG_TAG);
                    }
                } else if (command2 == MyDataDialog.COMMAND_DATE_DIALOG) { //изменение даты
                    int index = param.getInt("REZ_DATE_INDEX", -1);
                    if (index == 0) {
                        DateChangeDialog dlgD = DateChangeDialog.newInstance(mTime1); //1 промежуток
                        showMyDialog(dlgD, CH_D1_DLG_TAG);
                    } else if (index == 1) {
                        DateChangeDialog dlgD = DateChangeDialog.newInstance(mTime2); //2 промежуток
                        showMyDialog(dlgD, CH_D2_DLG_TAG);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Finds the open period dialog by its tag; if it has been closed, the new times stay only in
     * mTime1 and mTime2.
     */
    private void DateDialogUpdate() {
        MyDataDialog dlg = (MyDataDialog) getSupportFragmentManager().findFragmentByTag(DATE_DLG_TAG);
        if (dlg != null) dlg.updateTime(mTime1, mTime2);
    }

    /**
     * Rebuilds the pager from scratch on each call. Device state is always page 0, the four track
     * pages follow only when trackInfo has data, and device warnings come last only when
     * mDevWrgInfoList is not empty. The tab in view is reselected after the rebuild when it still
     * exists.
     */
    private void initPanelMode() {
        mViewPager = (ViewPager) findViewById(R.id.ViewPagerId);


        // Device state is the fallback when the current page has no mapping.
        int panelItem = PANEL_ITEM_DEV_STATE;


        boolean hasTrack = !getGlobals().trackInfo.isEmpty();
        boolean hasWars = !mDevWrgInfoList.isEmpty();

        ArrayList<View> views = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        // Must read the old mapping before the maps are cleared below.
        if (mPanelIndexerInv.containsKey(mViewPager.getCurrentItem())) {
            panelItem = mPanelIndexerInv.get(mViewPager.getCurrentItem());
        }

        mPanelIndexer.clear();
        mPanelIndexerInv.clear();


        // Page indexes are handed out in the order the views are added.
        int id = 0;

        //вкладка состояние устройств
        views.add(mDevStateListView);
        titles.add(getString(R.string.dev_status));
        mPanelIndexer.put(PANEL_ITEM_DEV_STATE, id);
        mPanelIndexerInv.put(id, PANEL_ITEM_DEV_STATE);
        id++;


        if (hasTrack) {
            //вкладка поездки
            views.add(mRunListView);
            // Titles carry counts, so four runs show the runs text followed by (4); Locale.US
            // keeps the digits ASCII.
            titles.add(getString(R.string.runs) + String.format(Locale.US, "(%d)", mRunAdapter.getCount()));
            mPanelIndexer.put(PANEL_ITEM_TRACK_RUNS, id);
            mPanelIndexerInv.put(id, PANEL_ITEM_TRACK_RUNS);
            id++;
            //вкладка стоянки
            views.add(mStopListView);
            titles.add(getString(R.string.stops) + String.format(Locale.US, "(%d)", getGlobals().trackInfo.sizeRunStopInfo()));
            mPanelIndexer.put(PANEL_ITEM_TRACK_STOPS, id);
            mPanelIndexerInv.put(id, PANEL_ITEM_TRACK_STOPS);
            id++;
            //вкладка предупреждения трека
            views.add(mWarningListView);
            titles.add(getString(R.string.warnings) + String.format(Locale.US, "(%d)", getGlobals().trackInfo.sizeRunWarningInfo()));
            mPanelIndexer.put(PANEL_ITEM_TRACK_WRG, id);
            mPanelIndexerInv.put(id, PANEL_ITEM_TRACK_WRG);
            id++;
            //вкладка проверки
            views.add(mChecksListView);
            titles.add(getString(R.string.checks) + String.format(Locale.US, "(%d)", getGlobals().trackInfo.sizeRunCheckInfo()));
            mPanelIndexer.put(PANEL_ITEM_TRACK_CHECK, id);
            mPanelIndexerInv.put(id, PANEL_ITEM_TRACK_CHECK);
            id++;
        }
        if (hasWars) {
            //вкладка предупреждений по устройствам
            views.add(mDevWrgListView);
            titles.add(getString(R.string.dev_warnings) + String.format(Locale.US, "(%d)", mDevWrgInfoList.size()));
            mPanelIndexer.put(PANEL_ITEM_DEV_WRG, id);
            mPanelIndexerInv.put(id, PANEL_ITEM_DEV_WRG);
            id++;
        }

        // A new adapter is created on every call, with the views and titles collected above.
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(views, titles);
        mViewPager.setAdapter(pagerAdapter);

        // If the previous tab was dropped, for example a track tab after removeTrack, no page is
        // selected here.
        if (mPanelIndexer.containsKey(panelItem)) {
            mViewPager.setCurrentItem(mPanelIndexer.get(panelItem));
        }

    }

    /**
     * Both the panel's state list and the drawer list are rebuilt from the settings.
     */
    private void updateAdapters() {
        mDevStateAdapter.update(getSettings());
        mDeviceAdapter.update(getSettings());
    }

    public void updatePanel() {
        mDevStateAdapter.update(getSettings());
    }

    /**
     * The base class gets the first chance, then events are routed by service ID. TrackService
     * events count only during TASK_GET_TRACK, and after each one the map mode is reset from the
     * show-devices-on-track setting and reapplied, progress messages included. Address events are
     * handled in any state, and the warnings ID is chosen by API level as in onResume.
     */
    @Override
    public boolean onServiceCallBack(int ServiceId, int command, Bundle extra) {
        if (super.onServiceCallBack(ServiceId, command, extra)) {
            return true;
        }

        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onServiceCallBack : " + ServiceId + " : " + command);
        int devWrgServiceId = DevWrgCheckService.ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            devWrgServiceId = DevWrgCheckJobService.ID;
        }
        switch (ServiceId) {
            case TrackService.ID: {
                if (mCurTask == TASK_GET_TRACK) {
                    trackServiceEvent(command, extra);

                    if (getSettings().getFlag(UserSettings.FLAG_SHOW_DEVICES_ON_TRACK)) {
                        mMapMode = MapMode.NORMAL_MODE;
                    } else {
                        mMapMode = MapMode.DISABLE_DEVICES_ON_TRACK_MODE;
                    }
                    // Runs after trackServiceEvent, which may already have reset mCurTask.
                    setPolygonMode(mPolygonMode);
                }
            }
            // Track events are reported as handled even when they were ignored.
            return true;
            case TrackAddressTask.ID: {
                trackAddressEvent(command, extra);
            }
            return true;
            default: {
                if (ServiceId == devWrgServiceId) {
                    devWrgServiceEvent(command, extra);
                    return true;
                }
                // Other service IDs are left to the caller.
                return false;
            }
        }

    }

    /**
     * Progress is shown only during a user-started check. A finished check always reloads the
     * warnings, and when no such task runs it still reports a count if the extra has one. Cancel
     * and error are ignored unless the task is running.
     */
    private void devWrgServiceEvent(int command, Bundle extra) {
        int serviceId = DevWrgCheckService.ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceId = DevWrgCheckJobService.ID;
        }
        String text = extra.getString("TEXT_MESSAGE");
        switch (command) {
            case BaseServiceInterface.MESSAGE_UPDATE: {
                if (mCurTask != TASK_DEV_WRG) {
                    break;
                }
                int type = extra.getInt("KEY_UPDATE_TYPE");
                if (type == TrackService.UPDATE_TYPE_INFOBAR) { // изменение прогресса
                    int progress = extra.getInt("PROGRESS_VALUE", 0);
                    // The doubled percent sign prints one, so a progress of 40 ends in ": 40%".
                    updateStatusBar(String.format(Locale.US, "%s: %d%%", getString(R.string.req_devwrg_progress), progress));
                }
            }
            break;
            case BaseServiceInterface.MESSAGE_FINISH_OK: {
                if (mCurTask == TASK_DEV_WRG) {
                    hideMyDialog(STP_DEVWRG_DLG_TAG);
                    updateStatusBar("");
                    getApp().removeServiceStatus(serviceId);
                    mCurTask = TASK_NONE;

                    int count = extra.getInt("DEV_WRG_COUNT", -1);
                    if (count != -1) {
                        if (count != 0) {
                            toast(String.format(Locale.getDefault(), "%s : %d", getString(R.string.get_devwrg_complete_found), count));
                        } else {
                            toast(R.string.get_devwrg_complete_not_found);
                        }
                    } else {
                        toast(R.string.get_devwrg_complete);
                    }
                } else {
                    // A check finishing without TASK_DEV_WRG shows a count only when one was sent,
                    // with no toast otherwise.
                    int count = extra.getInt("DEV_WRG_COUNT", -1);
                    if (count != -1) {
                        if (count != 0) {
                            toast(String.format(Locale.getDefault(), "%s : %d", getString(R.string.get_devwrg_complete_found), count));
                        } else {
                            toast(R.string.get_devwrg_complete_not_found);
                        }
                    }
                }
                // Reloaded on both branches, so results of any check reach the map and panel.
                updateDevWarnings();

            }
            break;
            case BaseServiceInterface.MESSAGE_FINISH_CANCEL: {
                if (mCurTask == TASK_DEV_WRG) {
                    hideMyDialog(STP_DEVWRG_DLG_TAG);
                    toast(R.string.get_devwrg_aborted);
                    updateStatusBar("");
                    getApp().removeServiceStatus(serviceId);
                    mCurTask = TASK_NONE;
                    updateDevWarnings();
                }
            }
            break;
            case BaseServiceInterface.MESSAGE_FINISH_ERROR: {
                if (mCurTask == TASK_DEV_WRG) {
                    hideMyDialog(STP_DEVWRG_DLG_TAG);
                    if (text == null) {
                        text = "";
                    }
                    getApp().removeServiceStatus(serviceId);
                    mCurTask = TASK_NONE;
                    showErrorDialog(getString(R.string.get_devwrg_error), text);
                    updateStatusBar("");
                    updateDevWarnings();
                }
            }
        }
    }

    /**
     * Only track address updates act: the four track lists are redrawn in place without rebuilding
     * the pager.
     */
    private void trackAddressEvent(int command, Bundle extra) {
        String text = extra.getString("TEXT_MESSAGE");
        switch (command) {
            case BaseServiceInterface.MESSAGE_UPDATE: {
                int type = extra.getInt("KEY_UPDATE_TYPE");
                if (type == TrackAddressTask.UPDATE_TYPE_TRACK_ADDRESS) {
                    updateTrackPanels();
                }
            }
            break;
        }
    }


    /**
     * Start of the current download, used only for the elapsed time written to the log at success.
     */
    private long tracktime;

    /**
     * Non-empty infobar text goes to the status bar, and track updates redraw the track in
     * full-track mode. Each of the three finish messages clears the status, resets mCurTask,
     * redraws and rebuilds the panel, and only success may open the panel on the runs tab.
     */
    private void trackServiceEvent(int command, Bundle extra) {
        String text = extra.getString("TEXT_MESSAGE");
        switch (command) {
            case BaseServiceInterface.MESSAGE_START: {
                tracktime = System.currentTimeMillis();//засечка времени начала получения трека
            }
            break;
            case BaseServiceInterface.MESSAGE_UPDATE: {
                int type = extra.getInt("KEY_UPDATE_TYPE");

                if (type == TrackService.UPDATE_TYPE_INFOBAR) {
                    if (!TextUtils.isEmpty(text)) {
                        updateStatusBar(text);
                    }
                } else if (type == TrackService.UPDATE_TYPE_TRACK) {
                    startDrawTrack(true);
                }
            }
            break;
            case BaseServiceInterface.MESSAGE_FINISH_OK: {
                hideMyDialog(STP_TRTASK_DLG_TAG);
                toast(R.string.get_track_complete);
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::TrackTime=" + (System.currentTimeMillis() - tracktime));
                updateStatusBar("");
                getApp().removeServiceStatus(TrackService.ID);
                mCurTask = TASK_NONE;
                supportInvalidateOptionsMenu();
                startDrawTrack(true);
                initPanelMode();

                // The runs tab exists by now because initPanelMode ran just above with the new
                // track.
                if (getSettings().getFlag(UserSettings.FLAG_TRACK_SHOW_PANEL)) {
                    showPanel(PANEL_ITEM_TRACK_RUNS);
                }
            }
            break;
            case BaseServiceInterface.MESSAGE_FINISH_CANCEL: {
                hideMyDialog(STP_TRTASK_DLG_TAG);
                toast(R.string.get_track_aborted);
                updateStatusBar("");
                getApp().removeServiceStatus(TrackService.ID);
                mCurTask = TASK_NONE;
                startDrawTrack(true);
                supportInvalidateOptionsMenu();
                initPanelMode();
            }
            break;
            case BaseServiceInterface.MESSAGE_FINISH_ERROR: {
                hideMyDialog(STP_TRTASK_DLG_TAG);
                if (text == null) {
                    text = "";
                }
                getApp().removeServiceStatus(TrackService.ID);
                mCurTask = TASK_NONE;
                supportInvalidateOptionsMenu();
                showErrorDialog(getString(R.string.get_track_error), text);
                updateStatusBar("");
                startDrawTrack(true);
                initPanelMode();
            }
            break;
        }
    }

    /**
     * Redraws each track list from its existing data with notifyDataSetChanged; tab titles are not
     * rebuilt.
     */
    private void updateTrackPanels() {
        Log.v("DROIDFLEETRIWLOGTAG", "MainActivity.updateTrackPanels");
        mStopAdapter.notifyDataSetChanged();
        mWarAdapter.notifyDataSetChanged();
        mRunAdapter.notifyDataSetChanged();
        mCheckAdapter.notifyDataSetChanged();
    }

    public void updateClusters(List<Cluster<MyDevice>> clusters) {
        mMapFragment.updateClusters(clusters);
    }

    /**
     * Clusters are recomputed for the current zoom on every camera change, once the map exists.
     */
    public void startUpdateClusters() {
        if (!mMapFragment.hasMap()) return;
        mClusterWorker.cluster(mMapFragment.getCameraPosition().zoom);
    }

    //Широковещательное сообщение
    @Override
    public boolean onBroadcastMessage(Intent intent) {
        // Only delegates to the base class.
        if (super.onBroadcastMessage(intent)) return true;
        return false;
    }

    /**
     * Reloads the warnings from settings and passes the same list to the map and the adapter, then
     * rebuilds the panel and the menu.
     */
    public void updateDevWarnings() {
        mDevWrgInfoList = getSettings().getDevWarnings().copyActual();
        mMapFragment.updateDevWarnings(mDevWrgInfoList);
        mDevWrgAdapter.updateData(mDevWrgInfoList);
        initPanelMode();
        supportInvalidateOptionsMenu();
        // mNeedShowDevWrgs is one-shot. It is cleared once warnings were shown on a ready map.
        if (mNeedShowDevWrgs && mDevWrgInfoList.size() > 0 && mMapFragment.hasMap()) {
            // Needs a ready map, so a request made before the map existed is met in
            // ACTION_SETUP_MAP.
            mMapFragment.showDevWrgs();
            mNeedShowDevWrgs = false;
        }
    }

    @Override
    public boolean fragmentMessage(BaseFragment fragment, int command, Bundle param) {

        // Only the map fragment's messages are handled, told apart by fragment id.
        switch (fragment.getId()) {
            case R.id.mapFragment:
            {
                mapFragmentEvents(fragment, command, param);
                return true;
            }

        }
        return false;
    }

    private void mapFragmentEvents(BaseFragment fragment, int command, Bundle param) {
        // hasTrack blocks device marker taps below.
        boolean hasTrack = getGlobals().trackInfo != null && !getGlobals().trackInfo.isEmpty();
        switch (command) {
            case MyMapFragment.ACTION_CLICK_MAP: { //клик по карте
                LatLng point = (LatLng) param.getParcelable("ARG_POINT");
                if (point != null) {
                    // In ruler mode each tap becomes a vertex and the track is not hit-tested.
                    if (mPolygonMode) {
                        mPolygonPoints.add(point);
                        mMapFragment.updatePolygon(mPolygonPoints);
                        break;
                    }
                    trackClick(point);
                    break;
                }
                Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Map click : point is null");
            }
            break;

            // Each camera move redraws the direction arrows and reclusters the devices.
            case MyMapFragment.ACTION_CAM_CHANGE: { //перемещение камеры
                startUpdateTrackArrows();
                startUpdateClusters();
            }
            break;

            case MyMapFragment.ACTION_STOP_TRACKING: { //перетаскивание карты
                StopTracking();
            }
            break;

            // Replays everything set up before the map existed: the polygon, the track, the device
            // icons and the warnings.
            case MyMapFragment.ACTION_SETUP_MAP: {

                if (mPolygonMode) {
                    mMapFragment.updatePolygon(mPolygonPoints);
                }
                startDrawTrack(false);
                getSettings().getDeviceList().rePaint();
                updateDevWarnings();
            }
            break;
            case MyMapFragment.ACTION_CLICK_DEVICE: { //клик по значку устройства
                // Marker taps switch devices only when idle, with no track and outside ruler mode,
                // and tapping the device already followed does nothing.
                if (mCurTask != TASK_NONE || hasTrack || mPolygonMode) return;
                String clikedImei = param.getString("ARG_IMEI");
                if (clikedImei == null) clikedImei = "";

                MyDeviceList devices = getSettings().getDeviceList();
                MyDevice currentDevice = devices.getCurrentDevice();
                MyDevice device = devices.find(clikedImei);
                if (device == null) {
                    Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onMarkerClick : device " + clikedImei + " not found");
                    return;
                }
                if (currentDevice == null) {
                    Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onMarkerClick : curent device is null");
                    return;
                }
                if (currentDevice.imei.equals(clikedImei) && getSettings().getFlag(UserSettings.FLAG_TRACKING)) return;
                toast(String.format(getString(R.string.tracking_on), device.usingName));
                // Unlike a drawer selection, a marker tap always turns following on rather than
                // toggling it.
                removeTrack();
                devices.setCurrent(device.imei);
                getSettings().setFlag(UserSettings.FLAG_TRACKING, true);
                CurrentDeviceToCenter();
                mDevStateAdapter.update(getSettings());
            }
            break;
        }
    }


    /**
     * Hit-testing runs in MapClicker with the zoom and visible bounds; with no track or while a
     * task runs the tap is ignored.
     */
    public void trackClick(LatLng point) {
        if (getGlobals().trackInfo.isEmpty() || mCurTask != TASK_NONE) return;

        float zoom = mMapFragment.getCameraPosition().zoom;
        LatLngBounds visibleRegion = mMapFragment.getProjection().getVisibleRegion().latLngBounds;
        mMapClicker.mapClick(point, zoom, visibleRegion);


    }

    /**
     * Shows the toast only after a manual refresh; any other update leaves the flag false.
     */
    public void allDevsUpdated() {
        if (mWaitEventAllUpdated) {
            mWaitEventAllUpdated = false;
            toast(R.string.update_all_devices_completed);
        }
    }
}
