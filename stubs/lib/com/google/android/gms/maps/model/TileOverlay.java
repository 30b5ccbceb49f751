/*
 * Stand-in for the Google Maps API's TileOverlay: a small working replacement with only the
 * members this app calls. Made by GoogleMap.addTileOverlay. It asks its TileProvider for each tile
 * the stand-in map draws, once, on background threads, and keeps the decoded images until
 * clearTileCache; a null or empty tile draws nothing.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TileOverlay {
    private static final ExecutorService FETCH = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "TileOverlay");
        thread.setDaemon(true);
        return thread;
    });

    private final MapElements mOwner;
    private final TileProvider mTileProvider;
    /** "zoom/x/y": the image, or empty while the provider is asked or when it had none. */
    private final Map<String, Optional<Bitmap>> mTiles = new ConcurrentHashMap<>();

    TileOverlay(TileOverlayOptions options, MapElements owner) {
        mOwner = owner;
        mTileProvider = options.tileProvider;
    }

    /** The tile's image if the provider has given it; the first call asks for it and runs loaded when it comes. */
    Bitmap tile(final int x, final int y, final int zoom, final Runnable loaded) {
        final String key = zoom + "/" + x + "/" + y;
        Optional<Bitmap> kept = mTiles.putIfAbsent(key, Optional.empty());
        if (kept != null) return kept.orElse(null);
        FETCH.execute(() -> {
            Tile tile = mTileProvider.getTile(x, y, zoom);
            if (tile == null || tile.data == null || tile.data.length == 0) return;
            Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            if (image != null && mTiles.replace(key, Optional.empty(), Optional.of(image))) loaded.run();
        });
        return null;
    }

    public void clearTileCache() {
        mTiles.clear();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
