/*
 * Supplies marker bitmaps for vehicles by their packed id, building each from three layered images
 * described by a brand API. A vehicle's display_id tag selects a shared entry whose status moves
 * from PENDING to LOADING and then to READY or FAILED; only a getBitmap call on a PENDING entry
 * starts work. The work fetches display info through Retrofit. A Single then loads the shadow,
 * base and detail images with the image loader and composes them, and the result is stored on the
 * main thread. Until that happens getBitmap returns null, so callers have to ask again.
 */
package com.cyridor.reactnativepassenger.liveview.core.non_obfuscate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyridor.common.data.vehicle.VehicleDisplayInfo;
import com.cyridor.reactnativepassenger.liveview.core.JacksonConverterFactory;
import com.cyridor.reactnativepassenger.liveview.core.VehicleItem;
import com.cyridor.reactnativepassenger.liveview.core.VehicleItemMap;
import com.cyridor.reactnativepassenger.maps.marker.BitmapProvider;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class VehicleItemImageLoader implements BitmapProvider {
    /**
     * Status is never set back to PENDING, so a display id that failed is not retried while this
     * loader exists.
     */
    public enum VehicleDisplayDataStatus {
        PENDING,
        LOADING,
        READY,
        FAILED
    }

    /**
     * Shape of the display-info response body, read through the Jackson converter. The info sits
     * under display_info.
     */
    public static class VehicleDisplayInfoContainer {
        public VehicleDisplayInfo display_info;
    }

    /**
     * One per display id, shared by every vehicle carrying that id. fullBitmap is assigned just
     * before status becomes READY.
     */
    private class VehicleDisplayData {
        public VehicleDisplayDataStatus status = VehicleDisplayDataStatus.PENDING;
        public String displayId;
        public VehicleDisplayInfo displayInfo;
        public Bitmap fullBitmap;

        public VehicleDisplayData(String displayId) {
            this.displayId = displayId;
        }
    }

    /**
     * A relative path resolved against the brand API URL. That URL ends with a slash, as Retrofit
     * requires of a base URL.
     */
    public interface BrandService {
        @retrofit2.http.GET("vehicle/display-info/{display_id}")
        Call<VehicleDisplayInfoContainer> getDisplayInfo(@retrofit2.http.Path("display_id") String displayId);
    }

    private static final String PATH_BRAND_API = "/brand-api/v1/";

    /**
     * Entries are created on first request and are never removed.
     */
    private Map<String, VehicleDisplayData> displayDataMap = new HashMap<>();
    private Context context;
    BrandService brandService;

    private final String host;
    private DisplayImageOptions displayImageOptions = null;

    private VehicleItemMap vehicleItemMap;
    private Map<VehicleDisplayInfo.Size, Float> sizeFloatMap = new EnumMap<>(VehicleDisplayInfo.Size.class);
    /**
     * Density divisor. At density 4.0 the source pixels are drawn at the size multiplier times
     * 0.65, and at lower densities proportionally smaller.
     */
    private final float XXXHDPI_DENSITY = 4.0f;

    public VehicleItemImageLoader(Context context, VehicleItemMap vehicleItemMap, String host) {

        sizeFloatMap.put(VehicleDisplayInfo.Size.small, 0.80f);
        sizeFloatMap.put(VehicleDisplayInfo.Size.standard, 1.00f);
        sizeFloatMap.put(VehicleDisplayInfo.Size.large, 1.20f);

        this.context = context;
        this.vehicleItemMap = vehicleItemMap;
        this.host = host;

        // This loader is the image loader's only user, so it sets it up when nothing has yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }

        this.brandService = new Retrofit.Builder()
                .baseUrl(getBrandApiUrl())
                .addConverterFactory(JacksonConverterFactory.createDefault())
                .build()
                .create(BrandService.class);
    }

    private void beginLoadingImage(final VehicleDisplayData displayData) {
        // Set before the request so that further getBitmap calls for this display id do not start
        // a second load while this one runs.
        displayData.status = VehicleDisplayDataStatus.LOADING;

        brandService.getDisplayInfo(displayData.displayId)
                .enqueue(new Callback<VehicleDisplayInfoContainer>() {
                    @Override
                    public void onResponse(Call<VehicleDisplayInfoContainer> call, Response<VehicleDisplayInfoContainer> response) {

                        // A response without a body, such as one with an error status, marks the
                        // entry FAILED.
                        if (response.body() != null) {
                            displayData.displayInfo = response.body().display_info;

                            // The Single is subscribed on the io scheduler and its result is
                            // delivered on the main thread, where status and fullBitmap are set.
                            generateBitmap(displayData)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(new SingleObserver<Bitmap>() {

                                        io.reactivex.disposables.Disposable disposable;

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            displayData.status = VehicleDisplayDataStatus.FAILED;
                                            disposable.dispose();
                                        }

                                        @Override
                                        public void onSubscribe(@NonNull io.reactivex.disposables.Disposable d) {
                                            disposable = d;
                                        }

                                        @Override
                                        public void onSuccess(@NonNull Bitmap top) {
                                            displayData.fullBitmap = top;
                                            displayData.status = VehicleDisplayDataStatus.READY;
                                            disposable.dispose();
                                        }
                                    });
                        } else {
                            displayData.status = VehicleDisplayDataStatus.FAILED;
                        }

                    }

                    @Override
                    public void onFailure(Call<VehicleDisplayInfoContainer> call, Throwable t) {
                        displayData.status = VehicleDisplayDataStatus.FAILED;
                    }
                });
    }

    private Bitmap buildVehicleBitmap(VehicleDisplayInfo.Size size, Bitmap shadow, Bitmap base, Bitmap detail) {
        Matrix matrix;
        Paint paint;
        final Canvas canvas;
        Bitmap bitmap;
        int alpha = 255;

        float pSize = sizeFloatMap.get(size);
        // Each source pixel maps to baseScale output pixels. For example, a large icon on a
        // density-3.0 screen gives 1.2 × 0.65 × 3.0 / 4.0 = 0.585, so a 200 × 400 base becomes 117
        // × 234.
        float baseScale = (pSize == 0 ? 1.0f : pSize) * 0.65f * (context.getResources().getDisplayMetrics().density / XXXHDPI_DENSITY);

        // The canvas size follows the base layer only. Shadow and detail use the same matrix, so
        // they share the base's corner, and any part beyond the scaled base is cut off.
        int widthBase = (int) (base.getWidth() * baseScale);
        int heightBase = (int) (base.getHeight() * baseScale);

        bitmap = Bitmap.createBitmap(widthBase, heightBase, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);
        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);

        matrix.reset();
        // Moves the base's centre to the origin, scales around it, then moves it to the centre of
        // the output so the base fills the new bitmap. For the 200 × 400 base at 0.585, the
        // integer halves give −100, −200 and then 58, 117.
        matrix.postTranslate(-base.getWidth() / 2, -base.getHeight() / 2);
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate(widthBase / 2, heightBase / 2);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The shadow is drawn at 20% opacity: 0.20 × 255 truncates to 51.
        alpha = (int) (0.20 * alpha);
        paint.setAlpha(alpha);
        canvas.drawBitmap(shadow, matrix, paint);

        // Base and then detail are drawn fully opaque, with detail last so it lies on top.
        paint.setAlpha(255);
        canvas.drawBitmap(base, matrix, paint);

        canvas.drawBitmap(detail, matrix, paint);

        return bitmap;
    }

    private Single<Bitmap> generateBitmap(final VehicleDisplayData displayData) {
        return Single.create(new SingleOnSubscribe<Bitmap>() {
            private SingleEmitter<Bitmap> e;
            private int i = 0;
            private Bitmap shadow = null;
            private Bitmap base = null;
            private Bitmap detail = null;

            // Each of the three loaders calls this exactly once, on completion, failure or
            // cancellation. The third call settles the Single, and it succeeds only if all three
            // bitmaps arrived, so one missing layer fails the whole build.
            public void checkCompletion() {
                if (++i == 3) {
                    if (shadow != null && base != null && detail != null) {
                        e.onSuccess(buildVehicleBitmap(displayData.displayInfo.views.top.size, shadow, base, detail));
                    } else {
                        e.onError(new Exception("Missing resources to build vehicle bitmap."));
                    }
                }
            }

            @Override
            public void subscribe(@NonNull SingleEmitter<Bitmap> e) throws Exception {
                this.e = e;
                final VehicleDisplayInfo displayInfo = displayData.displayInfo;
                final String displayId = displayInfo.id;

                // All three layers come from the top view, and their URLs use the id from the
                // fetched display info rather than the requested display id.
                String shadowUrl = getUrlForImageId(displayId, displayInfo.views.top.images.shadow);
                String baseUrl = getUrlForImageId(displayId, displayInfo.views.top.images.base);
                String detailUrl = getUrlForImageId(displayId, displayInfo.views.top.images.detail);

                // The three loads start together and can finish in any order. Each listener only
                // records its bitmap and counts its callback.
                ImageLoader.getInstance().loadImage(shadowUrl, getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        checkCompletion();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        shadow = loadedImage;
                        checkCompletion();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        checkCompletion();
                    }
                });

                ImageLoader.getInstance().loadImage(baseUrl, getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        checkCompletion();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        base = loadedImage;
                        checkCompletion();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        checkCompletion();
                    }
                });

                ImageLoader.getInstance().loadImage(detailUrl, getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        checkCompletion();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        detail = loadedImage;
                        checkCompletion();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        checkCompletion();
                    }
                });
            }
        });
    }

    private VehicleDisplayData getVehicleDisplayData(final String displayId) {

        VehicleDisplayData data = displayDataMap.get(displayId);

        // Creates a PENDING entry on the first request for this display id. Later calls return the
        // same object, so its status and bitmap are shared by every vehicle with that id.
        if (data == null) {
            data = new VehicleDisplayData(displayId);
            displayDataMap.put(displayId, data);
        }

        return data;
    }

    @Override
    public Bitmap getBitmap(final String id) {
        VehicleItem vehicleItem = vehicleItemMap.findItem(id);

        // Unknown vehicles, and those whose tags carry no display_id, get no bitmap.
        if (vehicleItem == null || vehicleItem.getDisplayId() == null) {
            return null;
        }

        final String displayId = vehicleItem.getDisplayId();

        VehicleDisplayData vehicleDisplayData = getVehicleDisplayData(displayId);

        // Only a PENDING entry starts a load. Entries that are LOADING, READY or FAILED just
        // return what they hold, which is null unless the entry is READY.
        if (vehicleDisplayData.status == VehicleDisplayDataStatus.PENDING) {
            beginLoadingImage(vehicleDisplayData);
        }

        return vehicleDisplayData.fullBitmap;
    }

    public String getBrandApiUrl() {
        // Appends the fixed API path to host. The result ends with a slash and is the prefix for
        // both the Retrofit base URL and the image URLs.
        return host + PATH_BRAND_API;
    }

    public DisplayImageOptions getDisplayImageOptions() {

        // Built on first use and shared by all loads. Memory and disk caching let repeated
        // requests for the same image URL be served from cache.
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .delayBeforeLoading(0)
                    .cacheInMemory(true)
                    .cacheOnDisk(true).build();
        }

        return displayImageOptions;
    }

    public String getUrlForImageId(String displayId, String imageId) {
        // Resource URLs sit under the display-info path: the brand API URL, then
        // vehicle/display-info/, the display id, /resource/ and the image id.
        return String.format(getBrandApiUrl() + "vehicle/display-info/" + displayId + "/resource/" + imageId);
    }
}
