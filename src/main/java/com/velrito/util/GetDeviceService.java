package com.velrito.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velrito.BaseService;
import com.velrito.R;
import com.velrito.ServiceStatus;
import com.velrito.errors.AuthError;
import com.velrito.errors.BadCodeError;
import com.velrito.errors.LoginError;
import com.velrito.errors.NoDataError;
import com.velrito.errors.ServerAnswerError;
import com.velrito.errors.ServerNotFoundError;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyPair;
import com.velrito.struct.UserInfo;
import com.velrito.struct.UserSettings;
import com.velrito.util.maps.MapsAPI;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

/**
 * Сервис получения списка устройств с сервера
 *
 */
public class GetDeviceService extends BaseService implements MyNetworkInformer {
	public static final int ID = 117;
	/** Заголовок */
	public static final String KEY_TITLE = "KEY_TITLE";
	/** Потоковое задание по отработке запроса */
	private Thread mThread=null;
	/**
	 * Set by resultOK/resultError before stopSelf; onDestroy reports a cancel only while it is
	 * still false.
	 */
	private volatile boolean rez = false;			//используется когда ошибка или все ок
	private static final int tries = 3;		// кол-во попыток получить авторизацию
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate(){
		super.onCreate();
	}

	/**
	 * Destroying mid-request interrupts the worker thread and, if no result was sent yet, records
	 * status 4 and sends a cancel.
	 */
	public void onDestroy(){
		super.onDestroy();
		if (mThread!=null){
			mThread.interrupt();
			mThread=null;
		}
		if (rez==false)
			resultCancel();
	}

	/**
	 * Each start interrupts any previous worker and runs a fresh one, so only the latest request
	 * keeps going; the interrupt is only a request, the old thread may still finish.
	 */
	public int onStartCommand (Intent intent, int flags, int startId){
		//если поток не закрыт тогда всегда закрываем его.
		if (mThread!=null){
			mThread.interrupt();
			mThread=null;
		}
		//создаем новый поток
		mThread=new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, "GetDeviceService-Thread");
		mThread.start();
		//остальные действия по обработке в потоке
		sendStart(makeBundle());

		// Not sticky: if the process is killed the request is not redelivered.
		return START_NOT_STICKY;
	}
	
	/** Главная функция запроса */
	private void work(){
		// Cleared at the start of each run so a result from an earlier run does not hide a cancel
		// of this one.
		rez = false;
		// FLAG_LOCARUS_ID selects the MapsAPI path; otherwise the RIW server path with failover
		// is used.
		if (getApp().getGlobal().getCurSettings().getFlag(UserSettings.FLAG_LOCARUS_ID)==true)
			workLocarusID();
		else 
			workRIW();
	}
	
	/** Получение данных от Locarus ID */
	private void workLocarusID(){
		MyGlobal global = getApp().getGlobal(); 
		UserSettings set = global.getCurSettings();
		MyDeviceList olddev = set.getDeviceList();
		MapsAPI api = getApp().getMapsAPI();
		try {
			//получение userinfo
			UserInfo userinfo = api.getSettings(set);
			//пишем полученный список устройств в глобальные устройства
			Collections.sort(userinfo.devs, new Comparator<MyDevice>(){
				@Override
				public int compare(MyDevice a, MyDevice b) {
					return a.usingName.compareTo(b.usingName);
				}});
			// allDevices is rebuilt from scratch; each pair's flag is true when the IMEI is
			// already in the user's own device list.
			global.allDevices.clear();
			for (int i=0;i<userinfo.devs.size();i++){
				MyDevice cdev = userinfo.devs.get(i);
				if (olddev.find(cdev.imei)==null)
					global.allDevices.add(MyPair.makePair(cdev, false));
				else
					global.allDevices.add(MyPair.makePair(cdev, true));
			}
			//обновляем данные мониторинга по уже находящимся в ванильном списке устройствам
			for (int i=0;i<olddev.size();i++){
				MyDevice olddevice = olddev.get(i);
				MyDevice cdev = userinfo.findDeviceByImei(olddevice.imei);
				if (cdev==null){
					olddevice.status=2;
				} else {
					olddevice.updateInfo(cdev);
				}
			}
			Log.d("DEVLOG",global.allDevices.toString());
			set.update(userinfo);
			resultOK();
		} catch (AuthError e) {
			e.printStackTrace();
			resultError(getString(R.string.auth_error));
		} catch (BadCodeError e) {
			e.printStackTrace();
			resultError(getString(R.string.error_code)+": "+e.code);
		} catch (NoDataError e) {
			e.printStackTrace();
			resultError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resultError(e.getClass().getSimpleName());
		}
	}
	
	/** Получение данных от RIW */
	private void workRIW(){
		MyGlobal global = getApp().getGlobal(); 
		UserSettings set = global.getCurSettings();
		MyDeviceList olddev = set.getDeviceList();
		MyConnectionInfo connect = global.getConnectionInfo();
		try {
			boolean isGet = false;		// если серверу соедниться удалось
			// One attempt round per configured server; the loop also stops once the thread is
			// interrupted.
			int trycount = global.getServerCount();		// выполнение в зависимости от кол-во серверов
			
			//пытаемся на каждом по очереди соединиться
			for (int i=0;i<trycount && Thread.currentThread().isInterrupted()==false;i++){
				UserInfo userinfo = null;	// userinfo из RIW
				//пытаемся установить соединение
				try {
					update(getString(R.string.get_devices_status_1));
					
					//пытаемся некоторое кол-во раз установить соединение
					for (int trycount2=0;trycount2<tries;trycount2++){
						userinfo = RIW.getUserInfo(connect, this);
						//проверяем полученное соединение
						if (userinfo.login.equalsIgnoreCase(connect.login)==false || 
								userinfo.devs.size()<=0){
							Thread.sleep(10000); // 10 секунд
						} else {
							break;
						}
					}
					// An empty device list after all tries is accepted; only a login mismatch is
					// an error.
					if (userinfo.login.equalsIgnoreCase(connect.login)==false)
						throw new LoginError("Login error. Try again...");

					//пишем полученный список устройств в глобальные устройства
					global.allDevices.clear();
					for (int i2=0;i2<userinfo.devs.size();i2++){
						MyDevice cdev = userinfo.devs.get(i2);
						if (olddev.find(cdev.imei)==null)
							global.allDevices.add(MyPair.makePair(cdev, false));
						else
							global.allDevices.add(MyPair.makePair(cdev, true));
					}
					//обновляем данные мониторинга по уже находящимся в ванильном списке устройствам
					for (int i2=0;i2<olddev.size();i2++){
						MyDevice olddevice = olddev.get(i2);
						MyDevice cdev = userinfo.findDeviceByImei(olddevice.imei);
						if (cdev==null){
							olddevice.status=2;
						} else {
							olddevice.updateInfo(cdev);
						}
					}
					set.update(userinfo);
					isGet = true;
					break;
				} catch (ServerNotFoundError | IOException e){
					//меняем сервер и переподключаемся
					global.nextServer(connect.server);
					connect = global.getConnectionInfo();
				}
			}
			// Reached when every server failed or the loop was interrupted before any success.
			if (isGet==false){
				throw new ServerNotFoundError(getString(R.string.all_server_not_found));
			}
			resultOK();
		} catch (ServerNotFoundError e) {
			e.printStackTrace();
			resultError(getString(R.string.server_not_found));
		} catch (BadCodeError e) {
			e.printStackTrace();
			resultError(getString(R.string.error_code)+": "+e.code);
		} catch (AuthError e) {
			e.printStackTrace();
			resultError(getString(R.string.auth_error));
		} catch (NoDataError e) {
			e.printStackTrace();
			resultError(e.getMessage());
		} catch (ServerAnswerError e) {
			e.printStackTrace();
			resultError(e.getMessage());
		} catch (InterruptedException e) {
			// Interrupted by a new start, which reports for itself, or by onDestroy, which has
			// reported the cancel.
		} catch (Exception e) {
			e.printStackTrace();
			resultError(e.getClass().getSimpleName());
		}
	}
	/** Отправка обновления */
	private void update(String str){
		Bundle b = makeBundle();
		b.putString("TEXT_MESSAGE", str);
		sendUpdate(b);
	}
	
	/** Отправка сообщения об ошибке */
	private void resultError(String error){
		rez = true;
		ServiceStatus serv = getApp().getServiceStatus(ID);
		if (serv==null){
			serv = new ServiceStatus();
			serv.setStatus(ServiceStatus.CODE_FINISH_ERROR, error);
			getApp().setServiceStatus(ID, serv);
		} else
			serv.setStatus(ServiceStatus.CODE_FINISH_ERROR, error);
		Bundle b = makeBundle();
		b.putString("TEXT_MESSAGE", error);
		sendFinishError(b);
		stopSelf();
	}
	
	/** Отправка сообщения ОК */
	private void resultOK(){
		rez = true;
		ServiceStatus serv = getApp().getServiceStatus(ID);
		if (serv==null){
			serv = new ServiceStatus();
			serv.setStatus(ServiceStatus.CODE_FINISH_OK, "");
			getApp().setServiceStatus(ID, serv);
		} else
			serv.setStatus(ServiceStatus.CODE_FINISH_OK, "");
		Bundle b = makeBundle();
		sendFinishOk(b);
		stopSelf();
	}
	
	/** Отправка сообщения об отмене процесса */
	private void resultCancel(){
		ServiceStatus serv = getApp().getServiceStatus(ID);
		if (serv==null){
			serv = new ServiceStatus();
			serv.setStatus(ServiceStatus.CODE_FINISH_CANCEL, "");
			getApp().setServiceStatus(ID, serv);
		} else
			serv.setStatus(ServiceStatus.CODE_FINISH_CANCEL, "");
		Bundle b = makeBundle();
		sendFinishCancel(b);
		stopSelf();
	}

	@Override
	public void informer(String text) {
		update(text);
	}

	@Override
	public void informer(int resid) {
		update(getString(resid));
	}
	
	@Override
	public int getid() {
		return ID;
	}

	/**
	 * Returns an empty string instead of throwing when the resource cannot be read.
	 */
	@Override
	public String getResString(int resid) {
		String rez = "";
		try{
			rez = getString(resid);
		}catch(Exception e){e.printStackTrace();}
		return rez;
	}
}
