/*
 * Serves map tiles to the map view by loading each tile from a local file cache or downloading it
 * over HTTP, then re-encoding it as a 256x256 PNG. When a tile cannot be obtained, getTile walks
 * up the zoom levels and enlarges the matching quarter of an ancestor tile. getPieceImage does the
 * cropping and recurses upward, and getImage does the cache lookup and download. Both store their
 * results in the one shared MyFileCache, which uses separate key prefixes for whole tiles and for
 * pieces.
 */
package com.velrito.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velrito.struct.MyFileCache;
import com.velrito.struct.MyGlobal;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MyTileProvider implements TileProvider {

    /**
     * 2 * 60 * 1000 = 120000 ms, applied separately to connecting and to reading, so one stalled
     * tile fetch can block for up to two minutes in each phase.
     */
    private static final int TIMEOUT = 2 * 60 * 1000;
    /**
     * Tiles at this zoom or deeper are never downloaded; they can still come from the cache or
     * from an enlarged quarter of a lower-zoom tile.
     */
    private static int MAX_ZOOM = 20;
    private MyFileCache mFileCache = null;
    private String defalutUserAgent = null;

    public MyTileProvider(String dirCacheName, String defaultUserAgent) {
        defalutUserAgent = defaultUserAgent;
        // Passes 10 * 1024 * 1024 = 10485760 as the cache's size value; whole tiles and cropped
        // pieces share this one cache.
        mFileCache = new MyFileCache(dirCacheName, 10 * 1024 * 1024);
    }

    private Bitmap getImage(int x, int y, int zoom) {

        // The key is zoom, x, y; getPieceImage keeps cropped pieces under a "p" key of their own.
        String cacheFileName = String.format(Locale.US, "_%d_%d_%d.png",
                zoom, x, y);

        Bitmap bmp = mFileCache.get(cacheFileName);

        if (bmp != null) return bmp;

        // A cache hit is returned even at or above MAX_ZOOM; only the network fetch is skipped,
        // and the result is null.
        if (zoom >= MAX_ZOOM) return null;

        String addr = String.format(Locale.US,
                MyGlobal.host("https://tile.openstreetmap.org/%d/%d/%d.png"),
                zoom, x, y);

        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        try {
            URL url = new URL(addr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);


            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            urlConnection.setRequestProperty("accept-encoding", "gzip, deflate, br");
            urlConnection.setRequestProperty("accept-language", "en,ru;q=0.9,ru-RU;q=0.8");
            urlConnection.setRequestProperty("User-Agent", defalutUserAgent);


            int code = urlConnection.getResponseCode();
            // Any status other than 200 is logged and yields null, so the caller falls back to a
            // piece of the parent tile.
            if (code != 200) {
                Log.e(
                        "DROIDFLEETRIWLOGTAG",
                        getClass().getSimpleName() + "::" + "Tile not found: "
                                + code
                );
                return null;
            }
            in = new BufferedInputStream(urlConnection.getInputStream());

            bmp = BitmapFactory.decodeStream(in);

            // Stored under the whole-tile key, so later calls for the same zoom, x, y skip the
            // network.
            mFileCache.put(cacheFileName, bmp);

        } catch (Exception e) {
            // Errors are logged, not rethrown; bmp is still null here unless decoding had already
            // succeeded.
            Log.e(
                    "DROIDFLEETRIWLOGTAG",
                    getClass().getSimpleName() + "::" + "getImage Tile error",
                    e
            );
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        return bmp;
    }

    /**
     * Returns the (wPiece, hPiece) quarter of tile (x, y, zoom), cached under the key of the child
     * tile it stands in for. For example, x=3, y=5, zoom=10, wPiece=1, hPiece=0 gives key
     * p_11_7_10.png.
     */
    private Bitmap getPieceImage(int x, int y, int zoom, int wPiece, int hPiece) {

        String cacheFileName = String.format(
                Locale.US,
                "p_%d_%d_%d.png",
                zoom + 1,
                x * 2 + wPiece,
                y * 2 + hPiece
        );

        Bitmap bmpFull = null;
        Bitmap bmp = mFileCache.get(cacheFileName);

        if (bmp != null) return bmp;

        bmpFull = getImage(x, y, zoom);

        // If the parent tile is missing too, its quarter is cut from the grandparent, and so on
        // upward; the recursion stops once zoom reaches 2.
        if ((bmpFull == null) && (zoom > 2)) {
            bmpFull = getPieceImage(
                    x / 2, y / 2,
                    zoom - 1,
                    x % 2, y % 2
            );
        }

        if (bmpFull != null) {
            int width = bmpFull.getWidth();
            int height = bmpFull.getHeight();
            // Bitmaps of 25 pixels or less on either side are not cropped, and the method returns
            // null.
            if ((width > 25) && (height > 25)) {

                // A value of 1 picks the right or lower half; for a 256x256 source with wPiece=1
                // and hPiece=1, this crops 128x128 starting at (128, 128).
                bmp = Bitmap.createBitmap(
                        bmpFull,
                        wPiece > 0 ? width / 2 : 0, hPiece > 0 ? height / 2 : 0,
                        width / 2, height / 2
                );

                mFileCache.put(cacheFileName, bmp);
            }
        }
        return bmp;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile result = null;
        Bitmap img = null;
        ByteArrayOutputStream o = null;

        try {
            img = getImage(x, y, zoom);

            if ((img == null) && (zoom > 2)) {
                img = getPieceImage(
                        x / 2, y / 2,
                        zoom - 1,
                        x % 2, y % 2
                );
            }

            if (img != null) {

                // Pieces are half-size, for example 128x128, so they are enlarged with filtering
                // to the 256x256 every returned Tile has.
                if ((img.getWidth() != 256) || (img.getHeight() != 256)) {
                    img = Bitmap.createScaledBitmap(img, 256, 256, true);
                }

                o = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.PNG, 100, o);
                byte[] tileImage = o.toByteArray();
                // result is set only after compression, so any exception above leaves it null, and
                // null is also returned when no image was found.
                result = new Tile(img.getWidth(), img.getHeight(), tileImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (o != null) {
                try {
                    o.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }
}
