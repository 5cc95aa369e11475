/*
 * Shows one community banner image inside a frame and keeps the frame at the banner's aspect
 * ratio. setBanner picks the URL by orientation and shows a cached bitmap at once. Otherwise it
 * clears the image and downloads the bitmap on a shared pool of two threads, posting the result
 * back to the main thread. imageUrl holds the latest requested URL, so a late download for an
 * earlier binding is cached but not shown. The layout must contain banner_image_view. onMeasure
 * fills in whichever side is not fixed.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;

/**
 * A banner cell: shows the banner image for the screen orientation (vertical image in portrait,
 * horizontal otherwise), loaded from its URL off the main thread, and reports clicks on it.
 * Cells keep the 330:146 banner ratio: a cell with a fixed height (main carousel) takes its width
 * from it, a cell with a fixed width (sub banner grid) takes its height from it.
 */
public class NXPCommunityBannerItem extends FrameLayout {

    /**
     * Width over height, about 2.26. For example, a cell 146 px tall measures 330 px wide.
     */
    private static final float RATIO = 330f / 146f;
    /**
     * Shared by all cells, so at most two downloads run at once. The threads are daemon threads,
     * so they do not keep the process alive.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "NXPCommunityBannerLoader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared across cells and counted in bytes, with 8 MiB in total. sizeOf uses each bitmap's
     * pixel bytes: a 660 by 292 ARGB_8888 bitmap takes 770,880 bytes, so ten of them fit.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NXToyCommunityBanner banner;
    private NXPCommunityBannerListener bannerListener;
    private String imageUrl;

    public NXPCommunityBannerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A click before setBanner, or with no listener set, does nothing.
        setOnClickListener(view -> {
            if (banner != null && bannerListener != null) {
                bannerListener.onClickBanner(banner);
            }
        });
    }

    public void setOnClickBannerListener(NXPCommunityBannerListener listener) {
        bannerListener = listener;
    }

    public void setBanner(NXToyCommunityBanner banner, int screenOrientation) {
        this.banner = banner;
        // Any orientation other than portrait, square included, uses the horizontal image.
        String url = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? banner.verticalImageUrl : banner.horizontalImageUrl;
        ImageView imageView = findViewById(R.id.banner_image_view);
        // Set before the empty check, so an empty URL still stops a pending download for the
        // previous banner from being shown.
        imageUrl = url;
        // With no URL, the view keeps whatever image it already showed.
        if (NXStringUtil.isNull(url)) {
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Cleared so the cell does not show the previous banner's image while this one loads.
        imageView.setImageDrawable(null);
        final String requestedUrl = url;
        LOADER.execute(() -> {
            Bitmap bitmap = loadBitmap(requestedUrl);
            // A failed download is not cached, so the next bind tries again.
            if (bitmap == null) {
                return;
            }
            CACHE.put(requestedUrl, bitmap);
            mainHandler.post(() -> {
                // The cell may have been rebound to another banner while loading.
                if (requestedUrl.equals(imageUrl)) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 gives null without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ToyLog.d("banner image " + url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, and the caller treats that
                // as a failure.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any exception is logged and gives null. This includes a malformed URL and a non-HTTP
            // URL that fails the cast.
            ToyLog.e("banner image " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path and releases the connection after the stream has been closed.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean fixedWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean fixedHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        // A fixed height with a free width sets the width from the ratio. For a 146 px carousel
        // cell, the width is round(146 × 330 / 146) = 330.
        if (fixedHeight && !fixedWidth) {
            int width = Math.round(MeasureSpec.getSize(heightMeasureSpec) * RATIO);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (fixedWidth && !fixedHeight) {
            // A fixed width of 330 px in a grid gives a height of 146. When both sides or neither
            // side is fixed, the specs pass through unchanged.
            int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) / RATIO);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
