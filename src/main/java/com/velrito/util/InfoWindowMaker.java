/*
 * Builds the contents of map marker info windows from one layout that is inflated once: a title
 * label above a table of name/value rows. Each makeFor method first calls clear, which hides every
 * row and sets the label back to wrap its text. It then sets or hides the title, fills rows from
 * index 0 through setMarkerRow, and returns the same view. Rows are created only when needed and
 * kept in a holder stored as the table's tag, so a call with fewer rows leaves the extra rows
 * hidden instead of removing them. Because the view is shared, each makeFor call overwrites what
 * the previous call returned.
 */
package com.velrito.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.RunCheckInfo;
import com.velrito.struct.SensorStruct;
import com.velrito.struct.StopInfo;
import com.velrito.struct.WarningInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ПРиведение к единому виду всплывающие окошки
 *
 */
public class InfoWindowMaker {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The one view returned by every makeFor method; its contents are replaced on each call.
	 */
	private View mInfoWindowView;
	private TextView mInfoWindowLabel;
	private TableLayout mInfoTable;
	
	/** Обработчик из MainActivity */
	public InfoWindowMaker(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mInfoWindowView = mInflater.inflate(R.layout.infowindow, null);
		mInfoWindowLabel = mInfoWindowView.findViewById(R.id.infotitlelabel);
		mInfoTable = mInfoWindowView.findViewById(R.id.infotable);
		// setMarkerRow and clear both read this holder from the tag, so the tag must stay set to
		// it.
		mInfoTable.setTag(new MarkerTableViewHolder());
	}
	
	/**
	 * Holds every row created so far, in table order, so a row's list index matches the number
	 * given to setMarkerRow.
	 */
	static class MarkerTableViewHolder {
		public ArrayList<TableRow> rows = new ArrayList<>();
	}
	
	/**
	 * Stored as each row's tag so the two text views are found once, when the row is created.
	 */
	static class MarkerRowViewHolder {
		public TextView name;
		public TextView value;
	}

	/** Добавление строки в информационном окошке */
	private void setMarkerRow(int number, String name, String value) {
		// на лету создает или выбирает строку с заданным номером
		MarkerTableViewHolder holder = (MarkerTableViewHolder) mInfoTable.getTag();
		TableRow row;
		MarkerRowViewHolder rowholder;
		// An index already in the list reuses that row. Any larger index appends a new row at the
		// next free position, so callers fill rows from 0 without gaps.
		if (holder.rows.size() > number) {
			row = holder.rows.get(number);
			// Shown again because clear hid it.
			row.setVisibility(View.VISIBLE);
			rowholder = (MarkerRowViewHolder) row.getTag();
		} else {
			row = (TableRow) mInflater.inflate(R.layout.info_window_row, null);
			rowholder = new MarkerRowViewHolder();
			rowholder.name = row.findViewById(R.id.info_row_text1);
			rowholder.value = row.findViewById(R.id.info_row_text2);
			row.setTag(rowholder);
			holder.rows.add(row);
			mInfoTable.addView(row);
		}
		rowholder.name.setText(name);
		rowholder.value.setText(value);
	}

	/** Очистка строк перед выводом данных */
	private void clear(){
		MarkerTableViewHolder holder = (MarkerTableViewHolder) mInfoTable.getTag();
		for (TableRow row : holder.rows) {
			// Rows are hidden, not removed, so the next fill can reuse them.
			row.setVisibility(View.GONE);
		}
		// Resets the label to wrap its text. A makeFor method widens it to full width when rows
		// follow it.
		mInfoWindowLabel.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Заполнение информационного окошка информацией о стоянке */
	public View makeForStop(StopInfo stop, int number) {
		clear();
		mInfoWindowLabel.setVisibility(View.VISIBLE);
		mInfoWindowLabel.setText(mContext.getString(R.string.stop) + " №" + (number + 1));
		setMarkerRow(0, mContext.getString(R.string.date), MyDate.format(stop.timeBegin));
		// Shows the stop's length, which is timeEnd minus timeBegin, as a formatted duration.
		setMarkerRow(1, mContext.getString(R.string.duration), MyDate.formatTimeCount(stop.timeEnd - stop.timeBegin, mContext));
		// Without an address, row 2 stays hidden from clear.
		if (stop.address.length() > 0) {
			setMarkerRow(2, mContext.getString(R.string.address), stop.address);
		}
		mInfoWindowLabel.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return mInfoWindowView;
	}

	/** Заполнение информационного окошка информацией о чекпоинте */
	public View makeForCheck(RunCheckInfo check, int number) {
		clear();
		mInfoWindowLabel.setVisibility(View.VISIBLE);
		// Counts only the rows actually filled, so optional rows stay contiguous from 0.
		int row = 0;
		if (check.cinfo.name.length() == 0) {     // Название (если есть)
			mInfoWindowLabel.setText(mContext.getString(R.string.check_point_short) + " №" + (number + 1));
		} else {
			mInfoWindowLabel.setText(check.cinfo.name);
		}
		if (check.cinfo.addr.length() > 0) {  // Адрес (если есть)
			setMarkerRow(row, mContext.getString(R.string.address), check.cinfo.addr);
			row++;
		}
		if (!check.events.isEmpty()) {      // Посещения чекпоинта (если есть)
			setMarkerRow(row, mContext.getString(R.string.visits), String.valueOf(check.events.size()));
			row++;
		}
		// The label is widened only when at least one row is shown; with no rows it keeps the wrap
		// width set by clear.
		if (row > 0) {
			mInfoWindowLabel.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return mInfoWindowView;
	}

	/** Заполнение информационного окошка информацией о геотрекинг точке */
	public View makeForPoint(MyPoint point) {
		clear();
		mInfoWindowLabel.setVisibility(View.GONE);
		setMarkerRow(0, mContext.getString(R.string.date), MyDate.format(point.date));
		// The cast drops the fraction, so a speed of 42.7 shows as 42.
		setMarkerRow(1, mContext.getString(R.string.speed), (int) point.speed + " " + mContext.getString(R.string.km_h));
		return mInfoWindowView;
	}
	
	/** Заполнение информационного окошка информацией об устройстве */
	public View makeForDevice(MyDevice dev) {
		clear();
		mInfoWindowLabel.setVisibility(View.VISIBLE);
		mInfoWindowLabel.setText(dev.usingName);
		int row = 0;
		// Строка с информацией по времени последней отрисовки
		if (dev.mInfo.time.length() > 0) {
			setMarkerRow(row, mContext.getString(R.string.date), dev.mInfo.time);
			row++;
		}
		// Строка с информацией по скорости
		if (dev.mInfo.speed.length() > 0) {
			setMarkerRow(row, mContext.getString(R.string.speed), dev.mInfo.speed);
			row++;
		}
		// Строка с информацией о адресеё
		if (dev.mInfo.lastAddress.length() > 0) {
			setMarkerRow(row, mContext.getString(R.string.address), dev.mInfo.lastAddress);
			row++;
		}
		// Время без координат
		if (dev.taildata.isNoCoordsAlert()) { 		// Показываем время без координат, если выбрано
			setMarkerRow(row, mContext.getString(R.string.nocoords),
					MyDate.formatTimeCount(dev.taildata.getNoValidCoordsTime(), mContext));
			row++;
		}
		// Дополнительно выводятся строки лейблов транспарантов
		if (dev.devState != null){
			for (int i = 0; i < dev.devState.size(); i++) {
				try {
					SensorStruct cell = dev.devState.get(i);
					// Only cells whose type has bit 4 set are listed: type 5 (4+1) is shown, type
					// 3 is not.
					if ((cell.type & 4) != 0) {
						setMarkerRow(row++, cell.name, cell.value);
					}
				}catch (Exception e){
					// Any exception ends the loop; rows already added stay visible.
					break;		//исключение в любом случае
				}
			}
		}
		if (row > 0) {
			mInfoWindowLabel.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return mInfoWindowView;
	}
	
	/** Заполнение информационного окошка информацией о тревоге */
	public View makeForWarning(WarningInfo info) {
		clear();
		mInfoWindowLabel.setVisibility(View.GONE);
		setMarkerRow(0, mContext.getString(R.string.date), MyDate.format(info.timeBegin));
		setMarkerRow(1, mContext.getString(R.string.message), "" + info.msg);
		if (info.address.length() > 0) {
			setMarkerRow(2, mContext.getString(R.string.address), info.address);
		}
		return mInfoWindowView;
	}
	
	/** Заполнение информационного окошка информацией о кластере */
	public View makeForCluster(List<String> deviceList, int page) {
		// Shows at most five names, starting at index page. With 12 names and page 10, count is 2.
		// If page is at or past the end, count is zero or negative and the loop fills no rows.
		int count = deviceList.size() - page;
		if (count > 5) count = 5;
		clear();
		mInfoWindowLabel.setVisibility(View.VISIBLE);
		if (deviceList.size() > 5) {
			// Shows how far the list has been paged: with 12 names, page 5 and count 5 gives
			// (5+5)*100/12, shown as 83%.
			double percent = (double) (page + count) * 100 / (double) deviceList.size();
			mInfoWindowLabel.setText(String.format(Locale.US, "%s (%.0f%%)", mContext.getString(R.string.devices), percent));
		} else {
			mInfoWindowLabel.setText(R.string.devices);
		}
		int row = 0;
		for (int i = 0; i < count; i++, row++) {
			setMarkerRow(row, deviceList.get(i + page), "");
		}
		return mInfoWindowView;
	}
	
	/** Заполнение информационного окошка информацией о неправиле на устройстве */
	public View makeForDevWrg(DevWrgInfo info, String devname){
		clear();
		mInfoWindowLabel.setVisibility(View.GONE);
		setMarkerRow(0, mContext.getString(R.string.date), MyDate.format(info.timeBegin));
		setMarkerRow(1, mContext.getString(R.string.device), "" + devname);
		setMarkerRow(2, mContext.getString(R.string.message), "" + info.msg);
		if (info.address.length() > 0) {
			setMarkerRow(3, mContext.getString(R.string.address), info.address);
		}
		return mInfoWindowView;
	}
	
}
