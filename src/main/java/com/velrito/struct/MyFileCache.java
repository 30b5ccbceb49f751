package com.velrito.struct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File-backed bitmap cache keyed by file name inside one directory. The size counter is tracked in
 * memory and only re-read from disk at construction.
 */
public class MyFileCache {

    private final String DIR;//директория хранения кеша

    private final long MAX_SIZE;//максимальный размер папки с кешем
    private final long HALF_MAX_SIZE;//половина максимального размера
    private long mSize;//текущий размер кеша

    private File mRoot;//корневая папка

    /**
     * Конструктор кеша
     * @param dir - директория куда пишется кеш
     * @param max_size - максимальный размер кеша
     */
    public MyFileCache(String dir, long max_size){
        DIR = dir;
        //создаем папку
        mRoot = new File(DIR);
        mRoot.mkdirs();

        MAX_SIZE = max_size;
        HALF_MAX_SIZE = MAX_SIZE / 2;
        // The starting size counts every file already in the directory, recursively, so files left
        // by earlier runs count against the limit.
        mSize = getSize(mRoot);

        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::STARTSIZE= " + mSize);
    }

    /**
     * Возвращает фотку по ключу
     * @param key - имя фотки без расширения
     * @return - битмап если нашли, иначе нул
     */
    public Bitmap get(final String key){
        // Null or empty keys are rejected, so the path never resolves to the cache directory
        // itself.
        if((key == null) || (key.length() == 0))   return null;
        File f = new File(DIR + File.separator + key);
        Bitmap bitmap = null;
        if(f.exists() && f.isFile()){
            BufferedInputStream in = null;
            try{
                in = new BufferedInputStream(new FileInputStream(f));
                // decodeStream returns null for unreadable data, and exceptions are swallowed, so
                // callers only ever see null on any failure.
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                if(in != null){
                    try{
                        in.close();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Добавляет фотку в кеш с ключем key
     * @param key - имя фотки без расширения
     * @param bitmap - фотка
     */
    public void put(final String key, final Bitmap bitmap){
        if((key == null) || (key.length() == 0) || bitmap == null)   return;
        // Eviction runs before the write and only once the limit is already exceeded, so the cache
        // can grow past MAX_SIZE by one file.
        if(mSize > MAX_SIZE){
            clear();
        }
        File file = new File(DIR + File.separator + key);
        long oldLength = file.length();
        BufferedOutputStream out = null;
        try{
            file.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(file));
            // Quality 100 is ignored for the lossless PNG format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch(Exception e){
            Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::put error", e);
        }
        finally{
            if(out != null){
                try{
                    out.flush();
                    out.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                // The length is added even if compression failed. Overwriting an existing key
                // replaces its old length.
                mSize += file.length() - oldLength;
            }
        }
    }

    /**
     * Удаляет файл из кеша с ключем key
     * @param key - имя фотки без расширения
     */
    public void remove(final String key){
        if((key == null) || (key.length() == 0))   return;
        File file = new File(DIR + File.separator + key);
        if(file.exists()){
            mSize -= file.length();
            file.delete();
        }
    }

    /**
     * Возвращает рекурсивно размер папки
     * @param root - папка в которой просчитываем размер
     * @return - размер папки
     */
    private long getSize(final File root){
        long size = 0;
        if((root != null) && root.exists()){
            if(root.isDirectory()){
                File files[] = root.listFiles();
                // listFiles may return null on an I/O error, which would throw here.
                for(File f : files){
                    size += getSize(f);
                }
            }
            else{
                size += root.length();
            }
        }
        return size;
    }

    /**
     * Возвращает размер папки кеша
     * @return - размер папки
     */
    public long Size(){
        return mSize;
    }

    /**
     * Компаратор для списка файлов по времени последней модификации
     */
    private static Comparator<File> sFileComparator = new Comparator<File>(){
        @Override
        public int compare(File f1, File f2){
            // Files that have vanished sort to the end, so they are not chosen for eviction first.
            if(!f1.exists())   return 1;
            if(!f2.exists())   return -1;
            // Oldest modification time comes first. On ties the larger file comes first, then the
            // path breaks the tie.
            if(f1.lastModified() > f2.lastModified())   return 1;
            if(f1.lastModified() < f2.lastModified())   return -1;
            if(f1.length() < f2.length())   return 1;
            if(f1.length() > f2.length())   return -1;
            return f1.getPath().compareToIgnoreCase(f2.getPath());
        }
    };

    /**
     * Удаляет самые старые файлы до тех пор пока размер кеша не станет меньше половины максимального
     */
    private void clear(){
        if((mRoot == null) || (!mRoot.exists()))   return;
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Clear");
        File[] files = mRoot.listFiles();
        try{
            // Sorting may throw if a file's time changes during the sort. The loop then proceeds
            // on a partly sorted array.
            Arrays.sort(files, sFileComparator);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Deletes oldest first until mSize drops to HALF_MAX_SIZE or below. Example: MAX_SIZE 10
        // MB means eviction stops at 5 MB or less.
        for(int i = 0; (mSize > HALF_MAX_SIZE) && (i < files.length); ++i){
            mSize -= getSize(files[i]);
            files[i].delete();
            files[i] = null;
        }
    }
}
