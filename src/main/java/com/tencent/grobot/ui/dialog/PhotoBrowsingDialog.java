/*
 * Shows a full-screen pager of images given as URLs, with a row of dots marking the current page
 * and a button that saves the shown image to the gallery. SafeDialog's constructor calls initView
 * to inflate and find the views, then initData to attach the adapter and the page listener.
 * setImagesAndShow fills the URL list, refreshes the adapter, moves to the requested page,
 * rebuilds the dots and shows the dialog. Page changes go through updateIndicator, which keeps
 * curPosition current, while the adapter's setPrimaryItem keeps currentView. onClick combines the
 * two to save an image after a permission check. Tapping on or outside a photo closes the dialog.
 */
package com.tencent.grobot.ui.dialog;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.grobot.R;
import com.tencent.grobot.common.FileUtils;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.grobot.common.ToastUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.ui.ImageBridge;
import com.tencent.grobot.ui.dialog.photoview.OnOutsidePhotoTapListener;
import com.tencent.grobot.ui.dialog.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 简述:   图片浏览
 */

public class PhotoBrowsingDialog extends SafeDialog implements View.OnClickListener {

    private PhotoViewPager   photoViewPager;
    private ImageView        saveBtn;
    private LinearLayout     indicatorLayout;
    private PhotoAdapter     photoAdapter;

    /**
     * One list instance is kept for the dialog's lifetime. setImagesAndShow replaces its contents
     * in place, and the adapter and page listener read it directly.
     */
    private ArrayList<String> imageUrls;
    private Context context;

    /**
     * Index of the page treated as shown. onClick uses it to pick the URL for the saved file name,
     * so it must stay in step with currentView.
     */
    private int curPosition = 0;
    /**
     * Previous page index, used only by updateIndicator to restyle the dot being left.
     */
    private int oldPosition = 0;
    /**
     * Set by the adapter's setPrimaryItem. Its drawable is what the save button writes out.
     */
    private PhotoView currentView;

    /**
     * Color strings for the dot backgrounds, parsed with Color.parseColor. While either one is
     * empty, the dots get no fill color.
     */
    private String focusColor  = "";
    private String unfocusColor = "";

    /**
     * SafeDialog's constructor calls initView and initData before this class's field initializers
     * and this assignment run. Fields set in those hooks must therefore have no initializer, or it
     * would overwrite them.
     */
    public PhotoBrowsingDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void initView() {
        setFullScreen(true);
        Window window = getWindow();
        window.setContentView(R.layout.dialog_photo_browsing);
        window.setBackgroundDrawableResource(R.drawable.dialog_full_bg);
        photoViewPager = window.findViewById(R.id.photoBrowsing);
        saveBtn = window.findViewById(R.id.savePhoto);
        indicatorLayout = window.findViewById(R.id.indicator);

    }

    @Override
    protected void initData() {
        setFullScreen(true);
        imageUrls = new ArrayList<>();
        photoAdapter = new PhotoAdapter();
        photoViewPager.setAdapter(photoAdapter);
        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Ignores a selection past the end of the URL list, which would leave curPosition
                // invalid for onClick.
                if(position < imageUrls.size()){
                    updateIndicator(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        saveBtn.setOnClickListener(this);
    }

    /**
     * On Android 6.0 and above, a missing write-storage permission shows a toast, posts a request
     * with code 100 to the main thread and returns false. The save is then abandoned, and the user
     * must tap again after granting. The cast requires the context to be an Activity. Below 6.0 it
     * returns true without checking.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.getInstance().showTextToast(context, context.getString(R.string.need_open_album_permission), Toast.LENGTH_SHORT);
                final Activity activity = (Activity) context;
                HandlerUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if(isPermissionGranted()) {
            boolean isSuc=false ;
            // Saving needs both a valid index and a primary page. Otherwise isSuc stays false and
            // the failure toast is shown.
            if(curPosition < imageUrls.size()  && currentView != null){
                Drawable drawable = currentView.getDrawable();
                if (drawable != null) {
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();
                    // The drawable is redrawn at its intrinsic size onto a new bitmap. Drawables
                    // that are not opaque get ARGB_8888 to keep their alpha; opaque ones get the
                    // smaller RGB_565.
                    Bitmap bitmap = Bitmap.createBitmap(width,
                            height,
                            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);
                    String imageUrl = imageUrls.get(curPosition);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        String[] temp = imageUrl.split("/");
                        String imgName = temp[temp.length - 2] + temp[temp.length - 1];
                        isSuc = FileUtils.saveBitmapToCamera(context, bitmap, imgName, Bitmap.CompressFormat.JPEG);

                    }
                }
            }


            // The toast reports success only when FileUtils reported a successful save.
            int textId;
            if (isSuc) {
                textId = R.string.dialog_save_photo_suc;
            } else {
                textId = R.string.dialog_save_photo_fail;
            }

            int iconID = isSuc ? R.drawable.dialog_suc_icon : R.drawable.dialog_fail_icon;
            ToastUtils.getInstance().showTextToast(context, context.getString(textId), Toast.LENGTH_SHORT);

        }
    }

    /**
     * Moves the highlight from the last recorded page to position and records both indices. The
     * dot being left gets dialog_pic_focus and the new one gets dialog_pic_unfocus, the same
     * pairing initIndicate uses for other and current dots. For example, going from page 0 to page
     * 2 sets oldPosition to 0 and curPosition to 2, then fills dot 0 with unfocusColor and dot 2
     * with focusColor. If either dot is missing, nothing is restyled, but the indices are still
     * updated.
     */
    private void updateIndicator(int position){
        oldPosition = curPosition;
        curPosition = position;
        View oldChild = indicatorLayout.getChildAt(oldPosition);
        View curChild = indicatorLayout.getChildAt(position);
        if (oldChild != null && curChild != null) {
            ImageView oldImage = (ImageView) oldChild;
            ImageView curImage = (ImageView) curChild;
            oldImage.setImageResource(R.drawable.dialog_pic_focus);
            curImage.setImageResource(R.drawable.dialog_pic_unfocus);
            // Coloring runs only on API 26 and above, with both colors set. The backgrounds are
            // the GradientDrawables created in initIndicate, hence the casts.
            if (!TextUtils.isEmpty(focusColor) &&
                    !TextUtils.isEmpty(unfocusColor) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                GradientDrawable oldGrad = (GradientDrawable) oldImage.getBackground();
                GradientDrawable newGrad = (GradientDrawable) curImage.getBackground();
                if (oldGrad != null) {
                    oldGrad.setColor(Color.parseColor(unfocusColor));
                }
                if (newGrad != null) {
                    newGrad.setColor(Color.parseColor(focusColor));
                }
            }
        }
    }

    /**
     * Builds one PhotoView per URL. The page object handed to ViewPager is the view itself, which
     * is why isViewFromObject compares them directly.
     */
    class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added in instantiateItem; objects that are not Views are left
            // alone.
            if(object instanceof View){
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page loads its URL with no placeholder or error image. Tapping on the photo or
            // outside it closes the dialog.
            if(position < getCount()){
                String imageUrl = imageUrls.get(position);
                PhotoView view = new PhotoView(context);
                view.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {

                    @Override
                    public void onOutsidePhotoTap(ImageView imageView) {
                        dismissCustomDialog();
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });
                ImageBridge.loadImage(context, imageUrl, -1, -1, -1, view);
                container.addView(view);
                return view;
            }
            // Positions past the list fall back to the base PagerAdapter behaviour.
            return super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this with the page it settles on. This keeps currentView pointing at
            // the image the save button should store.
            super.setPrimaryItem(container, position, object);
            if(object instanceof PhotoView){
               currentView = (PhotoView)object;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, so a
            // replaced URL list never shows stale images.
            return  PagerAdapter.POSITION_NONE;
        }
    }



    /**
     * Ignores null or empty lists and does not show the dialog for them. curPosition is set first,
     * then the list is refilled and the pager moved. A curPosition beyond the new list skips the
     * adapter refresh and the page change, but the dots are still rebuilt and the dialog still
     * shown. The dots are rebuilt after setCurrentItem so initIndicate reads the final current
     * item, whatever onPageSelected did to the old dots.
     */
    public void setImagesAndShow(List<String> urls, int curPosition){
        if(urls != null && urls.size() > 0) {
            this.curPosition = curPosition;
                imageUrls.clear();
                imageUrls.addAll(urls);
                if (photoViewPager != null && curPosition < imageUrls.size()) {
                    photoAdapter.notifyDataSetChanged();
                    photoViewPager.setCurrentItem(curPosition);
                }
                if (indicatorLayout != null) {
                    initIndicate();
                }
            showCustomDialog();
        }

    }

    public void setSaveBntImage(String imageUrl){
        // Loads the save button's icon from a URL, with no placeholder or error image.
        ImageBridge.loadImage(context, imageUrl, -1, -1, -1, saveBtn);
    }

    /**
     * Values must be readable by Color.parseColor, for example "#FF8800". They take effect at the
     * next initIndicate or updateIndicator, so call this before setImagesAndShow to color the
     * first dots.
     */
    public void setDotImageColor(String focusColor, String unfocusColor){
        this.focusColor = focusColor;
        this.unfocusColor = unfocusColor;
    }

    /**
     * Rebuilds one 15dp dot per URL, with an 11dp gap before every dot but the first. Three URLs
     * give 3×15 + 2×11 = 67dp of dots. The dot at the pager's current item gets the current
     * styling.
     */
    private void initIndicate(){
        if(imageUrls != null && imageUrls.size() > 0) {
            indicatorLayout.removeAllViews();
            for (int i=0; i<imageUrls.size(); i++) {
                    ImageView imageView = new ImageView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.dip2px(context, 15), ViewUtils.dip2px(context, 15));
                    if (i != 0) {
                        params.leftMargin = ViewUtils.dip2px(context, 11);
                    }
                    imageView.setLayoutParams(params);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(i == photoViewPager.getCurrentItem() ?
                            R.drawable.dialog_pic_unfocus : R.drawable.dialog_pic_focus);
                    // An unfilled oval behind the dot; the colors below and in updateIndicator fill it.
                    GradientDrawable dotBg = new GradientDrawable();
                    dotBg.setShape(GradientDrawable.OVAL);
                    imageView.setBackground(dotBg);
                    if (!TextUtils.isEmpty(focusColor) &&
                            !TextUtils.isEmpty(unfocusColor) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Reads back the oval just set. When coloring applies, it is filled with
                        // focusColor for the current page and unfocusColor for the others.
                        GradientDrawable grad = (GradientDrawable) imageView.getBackground();
                        if (grad != null) {
                            if (i == photoViewPager.getCurrentItem()) {
                                grad.setColor(Color.parseColor(focusColor));
                            } else {
                                grad.setColor(Color.parseColor(unfocusColor));
                            }
                        }
                    }

                    indicatorLayout.addView(imageView);

            }
        }

    }
}
