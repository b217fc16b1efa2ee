package app.core.main.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Bitmap helpers: conversion to the map SDK's bitmap, scaling, tinting, text images, cropping. */
public class BitmapUtils {

    /** Longest side, in pixels, of a marker image handed to the map. */
    private static final int MARKER_MAX_PX = 64;
    /** Longest side, in pixels, of a cropped photo. */
    private static final int CROP_MAX_PX = 1024;

    /** The same pixels as a map SDK bitmap. */
    public static com.carto.graphics.Bitmap toCartoBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new com.carto.graphics.Bitmap(width, height, pixels);
    }

    /** A marker image for the map: scaled down to at most MARKER_MAX_PX on its longest side. */
    public static com.carto.graphics.Bitmap scale(Bitmap bitmap) {
        if (bitmap == null) return null;
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MARKER_MAX_PX) {
            float factor = MARKER_MAX_PX / (float) longest;
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * factor)),
                    Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        }
        return toCartoBitmap(bitmap);
    }

    /** The bitmap turned clockwise by degree degrees (a heading marker). */
    public static Bitmap rotate(Bitmap bitmap, float degree) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as directory + name + ".png", creating the directory when needed. */
    public static void saveBitmap(Bitmap bitmap, String directory, String name) {
        if (bitmap == null) return;
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) return;
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The icon drawn in the colour of iconColorRes on a filled circle of backgroundColor (ARGB). */
    public static Bitmap tintIcon(Context context, Bitmap iconBitmap, int iconColorRes, int backgroundColor) {
        if (iconBitmap == null) return null;
        int size = Math.max(iconBitmap.getWidth(), iconBitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(backgroundColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColorFilter(new PorterDuffColorFilter(context.getColor(iconColorRes), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(iconBitmap, (size - iconBitmap.getWidth()) / 2f, (size - iconBitmap.getHeight()) / 2f, iconPaint);
        return result;
    }

    /** As tintIcon, with the circle colour given as a colour resource. */
    public static Bitmap tintIconWithColor(Context context, Bitmap icon, int iconColorRes, int backgroundColorRes) {
        return tintIcon(context, icon, iconColorRes, context.getColor(backgroundColorRes));
    }

    public static Bitmap createTextBitmap(String text, int textSizePx, int color, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        String value = text == null ? "" : text;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(value)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(value, 0, -metrics.ascent, paint);
        return bitmap;
    }

    public static Bitmap textBitmap(String text, int textSizePx, int color, Typeface typeface) {
        return createTextBitmap(text, textSizePx, color, typeface);
    }

    public static Bitmap createBoldTextBitmap(String text, int textSizePx, int color, Typeface typeface) {
        return createTextBitmap(text, textSizePx, color, Typeface.create(typeface, Typeface.BOLD));
    }

    /**
     * Crops the picked image (data.getData()) to its centred square, at most CROP_MAX_PX wide,
     * into a new JPEG in the cache directory, and returns that file's path. The fragment then gets
     * onActivityResult(requestCode, RESULT_OK, null), as after an external crop screen. Returns
     * null when the image cannot be read.
     */
    public static String cropFromIntent(Activity activity, Fragment fragment, Intent data, int requestCode) {
        if (data == null || data.getData() == null) return null;
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            return cropAndDeliver(activity, fragment, BitmapFactory.decodeStream(in), requestCode);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** As cropFromIntent, for an image file at path (a camera shot). */
    public static String cropFromPath(Activity activity, Fragment fragment, String path, int requestCode) {
        if (path == null) return null;
        return cropAndDeliver(activity, fragment, BitmapFactory.decodeFile(Uri.parse(path).getPath()), requestCode);
    }

    private static String cropAndDeliver(Activity activity, Fragment fragment, Bitmap source, int requestCode) {
        if (source == null) return null;
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        if (side > CROP_MAX_PX) {
            square = Bitmap.createScaledBitmap(square, CROP_MAX_PX, CROP_MAX_PX, true);
        }
        File dir = new File(activity.getCacheDir(), "crop");
        if (!dir.exists() && !dir.mkdirs()) return null;
        File out = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
            }
        });
        return out.getAbsolutePath();
    }
}
