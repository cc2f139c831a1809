package com.jaldalio.cartabossy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Tiles of one MBTiles file (an SQLite database with a "tiles" table) for a tile overlay.
 */
public class MapBoxOfflineTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    private final SQLiteDatabase database;

    //Throws when the file can't be opened as a database or holds no tiles table
    public MapBoxOfflineTileProvider(File file) {
        database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        database.compileStatement("SELECT tile_data FROM tiles").close();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // MBTiles counts rows from the south, the map from the north.
        int row = (1 << zoom) - 1 - y;
        try (Cursor cursor = database.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(row)})) {
            if (cursor.moveToFirst()) {
                return new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0));
            }
        }
        return NO_TILE;
    }
}
