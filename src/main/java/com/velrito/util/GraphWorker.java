package com.velrito.util;

import android.os.Handler;
import android.util.Log;

import com.velrito.errors.NoDataError;
import com.velrito.struct.GraphInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.Result;
import com.velrito.struct.SensorInfo;
import com.velrito.struct.SensorValues;
import com.velrito.struct.UserSettings;
import com.velrito.util.maps.MapsAPI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * класс построения графика
 *
 */
public class GraphWorker {

	/** Модель данных работы класса */
	private Result<GraphInfo> lastResult;
	/** Статус работы класса */
	private WorkerStatus workerStatus;
	/** Потоки */
	private final Executor executor;
	/**
	 * Posts callbacks on the thread the handler is bound to, normally the Activity's main thread.
	 */
	private final Handler handler;
	/** интерфейсный класс для работы с сервером */
	private final MapsAPI mapsAPI;

	/** Результат работы класса (чтение данных для построения графика или ошибка) */
	public Result<GraphInfo> getLastResult(){
		return lastResult;
	}
	/** Статус работы класса */
	public WorkerStatus getWorkerStatus(){
		return workerStatus;
	}
	/** Сброс состояния класса, очистка данных */
	public void reset(){
		workerStatus = WorkerStatus.WORKER_STATUS_NOTHING;
		lastResult = null;
	}
	/**
	 * Конструктор класса
	 * @param executor исполнитель потока по получению данных
	 * @param handler относится к тому же потоку, что и Activity
	 * @param mapsAPI интерфейсный класс для работы с сервером
	 */
	public GraphWorker(Executor executor, Handler handler, MapsAPI mapsAPI){
		this.executor = executor;
		this.handler = handler;
		this.mapsAPI = mapsAPI;
		//сброс данных
		reset();
	}
	/** Переданный колбэк для исполнения */
	public interface GraphWorkerCallback<T>{
		/** Скачивание данных завершилось */
		void graphComplete(Result<T> result);
	}
	/**
	 * проверка статуса завершения построения графика
	 *
	 */
	public enum WorkerStatus{
		WORKER_STATUS_WORKING,		//выполняется запрос данных и построения графика
		WORKER_STATUS_DONE,			//построение завершено (можно проверить результат выполнения)
		WORKER_STATUS_NOTHING,			//ничего не делаем и обработанных результатов нет (сброшено)
	}

	/**
	 * Метод получения данных для построения графика
	 * @param acc параметры подключения к серверу
	 * @param dev устройство
	 * @param fromDate время начала отчета
	 * @param toDate время конца отчета
	 * @param sensors перечень сенсоров которые присутствуют в отчетах
	 * @param callback действие, которое можно выполнить по завершению работы метода
	 */
	public void getGraphData(UserSettings acc, MyDevice dev, long fromDate, long toDate, final List<SensorInfo> sensors,
							 final GraphWorkerCallback<GraphInfo> callback){
		// The previous result is dropped right away; the status only becomes WORKING once the
		// executor starts the task, so for a moment it can still read DONE or NOTHING.
		lastResult = null;
		executor.execute(() -> {
			workerStatus = WorkerStatus.WORKER_STATUS_WORKING;
			// Held weakly so a pending request does not keep the caller alive; if the caller has
			// been collected, the result is dropped.
			WeakReference<GraphWorkerCallback<GraphInfo>> cback = new WeakReference<>(callback);
			
			try{
				//получение названий сенсоров
				StringBuffer sensornames = new StringBuffer();
				for (SensorInfo i : sensors) {
					if (sensornames.length()>0)
						sensornames.append(',');
					sensornames.append(i.varName);
				}
				//получение списка SensorValues
				List<SensorValues> values = mapsAPI.getSensorValues(acc, dev, fromDate, toDate, sensornames.toString());

				// Создание линий
				final Map<String, GraphInfo.Line.Builder> lineBuilders = new HashMap<>();
				for (SensorInfo sensor : sensors) {
					lineBuilders.put(sensor.varName, new GraphInfo.Line.Builder(sensor));
				}
				// Заполнение линий
				for (SensorValues value : values) {
					for (Map.Entry<String, Double> point : value.values.entrySet()) {
						// Values for names that were not asked for are ignored.
						final GraphInfo.Line.Builder lineBuilder = lineBuilders.get(point.getKey());
						if (lineBuilder != null) {
							lineBuilder.addPoint(value.time, point.getValue());
						}
					}
				}
				// Сборка объекта графика
				final List<GraphInfo.Line> lines = new ArrayList<>();
				for (GraphInfo.Line.Builder lineBuilder : lineBuilders.values()) {
					// Sensors with no points are left out of the graph; if none are left, the
					// result is a NoDataError.
					if (!lineBuilder.isEmpty()) {     // убираем не инициализированные линии
						lines.add(lineBuilder.build());
					}
				}
				if(lines.isEmpty()) throw new NoDataError("No sensor data");	// если не содержит ни одного сенсора
				final GraphInfo graphInfo = new GraphInfo(lines);
				notifyResult(new Result.Success<>(graphInfo), cback.get());	//закидке результат
			}catch (Exception e) {
				Log.e(LogTagClass.LOGTAG, "", e);
				notifyResult(new Result.Error<>(e), cback.get());
			}
			workerStatus = WorkerStatus.WORKER_STATUS_DONE;
		});
	}
	
	/**
	 * уведомление о завершении построения графика
	 * @param result результат работы метода построения графика
	 */
	private void notifyResult(final Result<GraphInfo> result,
							  final GraphWorkerCallback<GraphInfo> callback){
		lastResult = result;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback!=null)
					callback.graphComplete(result);
			}
		});
	}
	
}
