/*
 * Presents a list of strings as a one-column Cursor with the column "name", so an autocomplete
 * adapter can walk device names. A single position index starts at -1, before the first row, and
 * the move methods change it within the list bounds. Every column read returns the string at that
 * position, and numeric reads are fixed at 0. Observer, notification and close methods do nothing,
 * and the cursor counts as closed only when the list is null.
 */
package com.velrito.struct;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/*
Курсор-обёртка для передачи в адаптер автозаполнения
 */
public class MyDeviceCursor implements Cursor {
    private final List<String> mData;

    public MyDeviceCursor (final List<String> names){
        mData=names;
        mCur=-1;
    }

    //обёртка для надёжного получения строки из списка
    private String MyGet(){
        String ret="";
        try {
            ret=mData.get(mCur);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void close() {

    }

    @Override
    @Deprecated
    public void deactivate() {

    }

    @Override
    @Deprecated
    public boolean requery() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return (null==mData);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    private int mCur;

    @Override
    public int getPosition() {
        return mCur;
    }

    @Override
    public boolean move(int i) {
        if(null==mData) return false;
        if(mCur+i<0) return false;
        if(mCur+i>=mData.size()) return false;
        mCur+=i;
        return true;
    }

    @Override
    public boolean moveToPosition(int i) {
        if(null==mData) return false;
        if(i<0) return false;
        if(i>=mData.size()) return false;
        mCur=i;
        return true;
    }

    @Override
    public boolean moveToFirst() {
        if(null==mData) return false;
        // Sets position 0 even on an empty list; the call then returns false and reads give empty
        // strings.
        mCur=0;
        return !mData.isEmpty();
    }

    @Override
    public boolean moveToLast() {
        if(null==mData) return false;
        // On an empty list this leaves the position at -1 and returns false.
        mCur=mData.size()-1;
        return mCur>=0;
    }

    @Override
    public boolean moveToNext() {
        if(null==mData) return false;
        if(mData.size()<=mCur+1){
            // Past the last row the cursor stands after it, as isAfterLast reports.
            mCur=mData.size();
            return false;
        }
        mCur+=1;
        return true;
    }

    @Override
    public boolean moveToPrevious() {
        if(null==mData) return false;
        // Only position 0 is refused here.
        if(0==mCur) return false;
        mCur-=1;
        return true;
    }

    @Override
    public boolean isFirst() {
        return (mCur==0);
    }

    @Override
    public boolean isLast() {
        if(null==mData) return false;
        return (mData.size()==mCur+1);
    }

    @Override
    public boolean isBeforeFirst() {
        return (mCur==-1);
    }

    @Override
    public boolean isAfterLast() {
        // True once moveToNext has stepped past the last row and set the position to size.
        return (mData.size()==mCur);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Every column name maps to index 0, the only column.
        return 0;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return 0;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return "name";
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"name"};
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public byte[] getBlob(int i) {
        // Bytes of the row string in the platform default charset.
        return MyGet().getBytes();
    }

    @Override
    public String getString(int i) {
        return MyGet();
    }

    @Override
    public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {
        // Replaces the buffer's array with a new char array rather than filling the existing one.
        charArrayBuffer.data=MyGet().toCharArray();
    }

    @Override
    public short getShort(int i) {
        // Numeric reads ignore the row and return 0; only string reads carry data.
        return 0;
    }

    @Override
    public int getInt(int i) {
        return 0;
    }

    @Override
    public long getLong(int i) {
        return 0L;
    }

    @Override
    public float getFloat(int i) {
        return 0;
    }

    @Override
    public double getDouble(int i) {
        return 0;
    }

    @Override
    public int getType(int i) {
        return FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int i) {
        // No row is reported as null; a missing row reads as an empty string instead.
        return false;
    }

    @Override
    public void registerContentObserver(ContentObserver contentObserver) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver contentObserver) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void setNotificationUri(ContentResolver contentResolver, Uri uri) {

    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public Bundle getExtras() {
        return Bundle.EMPTY;
    }

    @Override
    public Bundle respond(Bundle bundle) {
        return Bundle.EMPTY;
    }

    @Override
    public void setExtras(Bundle bundle) {

    }
}
