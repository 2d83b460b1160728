package dev.ivo.aigateway.runtime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import dev.ivo.aigateway.model.ModelManifest.Preprocess;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one incoming frame into one or more model-ready ARGB pixel grids of {@code size×size},
 * one per view chosen by the {@link Preprocess} mode.
 */
public final class TileRenderer {
    public static final Paint FILTER = new Paint(Paint.FILTER_BITMAP_FLAG);

    public final int size;
    public final Preprocess preprocess;

    public Bitmap tile;

    public TileRenderer(int size, Preprocess preprocess) {
        this.size = size;
        this.preprocess = preprocess;
    }

    /** Renders the frame once per view, in view order, into {@code size×size} pixel arrays. */
    public ArrayList<int[]> render(Bitmap source) {
        // The tile is created lazily and reused across frames until unload recycles it.
        if (tile == null) {
            // ARGB_8888 so getPixels gives 0xAARRGGBB ints regardless of the source config
            tile = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        ArrayList<int[]> out = new ArrayList<>(2);
        Canvas canvas = new Canvas(tile);
        int w = source.getWidth();
        int h = source.getHeight();

        List<ViewGeometry.View> views = new ArrayList<>(2);
        // For 1920×1080 the square is 1080 wide, with source x from 420 to 1500.
        int side = Math.min(w, h);
        // centred min(w, h) square scaled onto the whole tile
        ViewGeometry.View center = new ViewGeometry.View(
                (w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2,
                0, 0, size, size);
        // Behaviour depends on the enum order of Preprocess, so reordering its constants changes
        // which views are drawn.
        switch (this.preprocess.ordinal()) {
            case 0: {
                // whole frame letterboxed onto the tile, then the centred square
                float fit = size / (float) Math.max(w, h);
                float bw = w * fit;
                float bh = h * fit;
                views.add(new ViewGeometry.View(0, 0, w, h,
                        (size - bw) / 2f, (size - bh) / 2f,
                        (size + bw) / 2f, (size + bh) / 2f));
                views.add(center);
                break;
            }
            case 1:
                views.add(center);
                break;
            case 2:
                // whole frame stretched onto the tile
                views.add(new ViewGeometry.View(0, 0, w, h, 0, 0, size, size));
                break;
            default:
                // Other modes add no views, so render returns an empty list.
                break;
        }

        for (ViewGeometry.View view : views) {
            // The tile is shared between views, so it is repainted first; otherwise letterbox bars
            // would show the previous view's pixels.
            canvas.drawColor(0xFF7A7468);
            canvas.drawBitmap(source,
                    new Rect(view.srcL, view.srcT, view.srcR, view.srcB),
                    new RectF(view.dstL, view.dstT, view.dstR, view.dstB),
                    FILTER);
            int[] pixels = new int[size * size];
            tile.getPixels(pixels, 0, size, 0, 0, size, size);
            out.add(pixels);
        }
        return out;
    }
}
