/*
 * Renders every visible window of an activity into one ARGB bitmap. collectWindows reads the
 * window manager's root views and layout params by reflection, gives each window bounds, shifts
 * them so the smallest left and top become zero, and reorders them. captureBitmap sizes the bitmap
 * to the largest right and bottom edge, and drawWindow paints each window in list order. Each
 * window is drawn on its own UI thread, its shown EditTexts are masked in black, and TextureView
 * or SurfaceView content is laid under holes cut where other views overlap it. The traversal
 * fields are static and shared by every call, so captures must not overlap; drawWindow resets most
 * of them after each window.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyvazo.sdk.smartlook.settings.ContextHolder;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class WindowCapture {
    /**
     * Result of the last successful PixelCopy of the found SurfaceView; written on the copier
     * thread, read by drawWindow, and cleared there after each window.
     */
    private static volatile Bitmap surfaceBitmap;
    private static SurfaceView surfaceView;
    private static TextureView textureView;
    /**
     * Hit-test result written by findTouchedView: the last leaf that matched the probe point, with
     * depthMax its depth; depthMax starts at -1 so the first match at depth 0 or more is taken.
     */
    public static View deepestView;
    public static boolean lastKnownWithListener = false;
    public static int depthMax = -1;
    public static ViewGroup hostGroup;
    private static boolean captureActive;
    private static long captureTimestamp;
    /**
     * Right and bottom edges of the decor window on API 28 and up; roots that are not at the
     * screen origin use their own size instead.
     */
    private static int decorRight;
    private static int decorBottom;
    private static Bitmap cachedBitmap;
    /**
     * Regions, in global coordinates, cleared from the texture or surface layer before that layer
     * is drawn over the window; replaced with a new list after each window.
     */
    private static List<Rect> viewsToConsider = new ArrayList<>();
    /**
     * Window being drawn; findTouchedView starts its hit test from this window's root.
     */
    private static WindowInfo currentWindow;
    private static int screenWidth;
    private static int screenHeight;

    public static Bitmap captureActivity(Activity activity) throws Exception {
        return captureBitmap(activity);
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Throws a bare Exception when no window is shown. The bitmap size is the largest right and
     * bottom edge after offsetWindows, e.g. a base window (0,0,1080,2280) and a dialog
     * (100,800,980,1400) give 1080 x 2280.
     */
    private static Bitmap captureBitmap(Activity activity) throws Exception {
        Bitmap result;
        List<WindowInfo> windows = collectWindows(activity);
        if (windows.isEmpty()) {
            throw new Exception();
        }
        int maxWidth = Integer.MIN_VALUE;
        int maxHeight= Integer.MIN_VALUE;
        for (WindowInfo window : windows) {
            if (window.bounds.right > maxWidth) {
                maxWidth = window.bounds.right;
            }
            if (window.bounds.bottom > maxHeight) {
                maxHeight = window.bounds.bottom;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        // A non-null cachedBitmap is returned as it is, and the bitmap just allocated is not
        // drawn.
        if (cachedBitmap != null) {
            return cachedBitmap;
        }
        drawWindows(windows, bitmap);
        result = bitmap;
        return result;
    }

    /**
     * Windows are painted in list order onto the same bitmap, so each one covers those before it;
     * that order is set by orderWindows.
     */
    private static void drawWindows(List<WindowInfo> windows, Bitmap bitmap) {
        for (WindowInfo info : windows) {
            drawWindow(info, bitmap);
        }
    }

    private static void drawWindow(WindowInfo window, Bitmap bitmap) {

        // These passes only look for a TextureView or a SurfaceView. The SurfaceView pass waits
        // for its PixelCopy, so the surfaceBitmap checked below holds this window's frame.
        if (SdkSettings.isExperimental()) {
            traverseWindow(window, false, true);
        }
        if (SdkSettings.isGlSurfaceCapture()) {
            traverseWindow(window, false, false);
        }

        // A dimming window darkens everything already drawn beneath it, with alpha 255 *
        // dimAmount; dimAmount 0.6 gives alpha 153 of black over the whole bitmap.
        if ((window.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            new Canvas(bitmap).drawARGB((int) (255.0f * window.params.dimAmount), 0, 0, 0);
        }
        ViewHitTester.findRootView(window.view, " : ViewDebug");
        Canvas canvas = new Canvas(bitmap);
        // Moves the origin to the window's offset bounds so its root view draws at the right place
        // in the combined bitmap.
        canvas.translate(window.bounds.left, window.bounds.top);
        // Visible rects are recorded before drawing and joined with the rects taken after it, so
        // the mask covers a field in both positions if it moves during the draw.
        Map<EditText, Rect> transformRects = new HashMap<>();
        ArrayList<EditText> editTexts = collectEditTexts((ViewGroup) window.view, new ArrayList<EditText>());
        for (EditText editText : editTexts) {
            transformRects.put(editText, ViewHitTester.getVisibleRect(editText));
        }
        try {
            // Blocks until the UI thread has drawn the view; an interrupt stops the wait and
            // abandons the capture.
            drawViewSync(window.view, canvas);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        // Edit texts are masked with black rectangles
        Paint paint = new Paint();
        paint.setColor(0xff000000);
        // Fields gathered again after drawing. One with no earlier rect is masked at its current
        // rect; otherwise both are joined, e.g. (0,100,500,200) before and (0,120,500,220) after
        // give (0,100,500,220).
        for (EditText editText : collectEditTexts((ViewGroup) window.view, new ArrayList<EditText>())) {
            Rect rect = findRectFor(editText, transformRects);
            if (!transformRects.containsKey(editText) || rect == null) {
                canvas.drawRect(ViewHitTester.getVisibleRect(editText), paint);
            } else {
                canvas.drawRect(ViewHitTester.unionRect(rect, ViewHitTester.getVisibleRect(editText)), paint);
            }
        }

        // Must be set before the overlap passes below, which hit test from this window's root.
        currentWindow = window;
        // The texture's current frame goes onto a transparent layer the size of the bitmap, at the
        // texture's global visible position. The overlap pass collects regions where ordinary
        // views cover the texture, and CLEAR mode punches those regions out. When the layer is
        // drawn over the canvas, those views stay visible on top of the video content.
        if (textureView != null) {
            Bitmap textureBitmap = textureView.getBitmap();
            Bitmap textureBitmaWithDepthOfWindow = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasWithdepthOfWindow = new Canvas(textureBitmaWithDepthOfWindow);

            Rect globalVisible = new Rect();
            textureView.getGlobalVisibleRect(globalVisible);
            if (textureBitmap != null) {
                canvasWithdepthOfWindow.drawBitmap(textureBitmap, globalVisible.left, globalVisible.top, null);
            }
            traverseWindow(window, true, true);
            Paint colorPaint = new Paint();
            colorPaint.setColor(ContextHolder.getContext().getResources().getColor(android.R.color.transparent));
            colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            for (Rect rect : viewsToConsider
            ) {
                canvasWithdepthOfWindow.drawRect(rect, colorPaint);
            }
            canvas.drawBitmap(textureBitmaWithDepthOfWindow, 0, 0, null);
        }
        // Same layering for the SurfaceView, using the PixelCopy result instead of a direct frame
        // read.
        if (surfaceBitmap != null) {
            Bitmap textureBitmaWithDepthOfWindow = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasWithdepthOfWindow = new Canvas(textureBitmaWithDepthOfWindow);

            Rect globalVisible = new Rect();
            surfaceView.getGlobalVisibleRect(globalVisible);
            canvasWithdepthOfWindow.drawBitmap(surfaceBitmap, globalVisible.left, globalVisible.top, null);
            traverseWindow(window, true, false);
            Paint colorPaint = new Paint();
            colorPaint.setColor(ContextHolder.getContext().getResources().getColor(android.R.color.transparent));
            colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            for (Rect rect : viewsToConsider
            ) {
                canvasWithdepthOfWindow.drawRect(rect, colorPaint);
            }
            canvas.drawBitmap(textureBitmaWithDepthOfWindow, 0, 0, null);
        }

        // Reset so the next window starts with no texture or surface, no clear regions and a
        // fresh hit test.
        textureView = null;
        surfaceView = null;
        surfaceBitmap = null;
        viewsToConsider = new ArrayList<>();
        deepestView = null;

        lastKnownWithListener = false;
        depthMax = -1;

        hostGroup = null;
    }

    /**
     * Depth-first walk that appends shown EditTexts in child order into the caller's list and
     * returns that same list. Hidden ones are skipped, and every other ViewGroup is searched
     * recursively.
     */
    private static ArrayList<EditText> collectEditTexts(ViewGroup v, ArrayList<EditText> editTextsList) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View depview = v.getChildAt(i);
            if (depview instanceof EditText && depview.isShown()) {
                editTextsList.add((EditText) depview);
            } else if (depview instanceof ViewGroup) {
                collectEditTexts((ViewGroup) depview, editTextsList);
            }
        }
        return editTextsList;
    }

    /**
     * Only API 24 and up copies anything; older versions leave surfaceBitmap unchanged. Each
     * request starts its own HandlerThread, which quits after the callback, and only a SUCCESS
     * result replaces surfaceBitmap. The caller waits for the callback. A view with zero width or
     * height is skipped.
     */
    private static void copySurfaceView(SurfaceView surfaceView) {
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
            final CountDownLatch copyLatch = new CountDownLatch(1);
            PixelCopy.OnPixelCopyFinishedListener onPixelCopyFinishedListener = new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        surfaceBitmap = bitmap;
                    }
                    handlerThread.quitSafely();
                    copyLatch.countDown();
                }
            };
            handlerThread.start();
            try {
                PixelCopy.request(surfaceView, bitmap, onPixelCopyFinishedListener, new Handler(handlerThread.getLooper()));
            } catch (RuntimeException e) {
                handlerThread.quitSafely();
                throw e;
            }
            try {
                copyLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * textSurface false is the discovery pass, which records the view; true is the overlap pass,
     * which needs the view found earlier. forTexture selects TextureView over SurfaceView.
     */
    private static void traverseWindow(WindowInfo window, boolean textSurface, boolean forTexture) {
        traverseToRoot(window.view, "", textSurface, forTexture);
    }

    /**
     * Climbs parents until one is null or not a ViewGroup, then walks the whole tree from that
     * root at depth 0 and returns the root.
     */
    public static View traverseToRoot(View view, String tag, boolean textSurface, boolean forTexture) {
        Log.v(tag, "traversing: " + view.getClass().getSimpleName() + ", id: " + view.getId());
        if (view.getParent() == null || !(view.getParent() instanceof ViewGroup)) {
            traverseChildren(view, tag, 0, textSurface, forTexture);
            return view;
        }
        return traverseToRoot((View) view.getParent(), tag, textSurface, forTexture);
    }

    /**
     * Visits every descendant in pre-order, logging each with depth indentation. In discovery, the
     * last TextureView met wins, and every SurfaceView met starts a copy. In the overlap pass,
     * each shown child whose global rect meets the target's is tested. intersect shrinks rect to
     * the overlap, whose centre is hit tested from the window root; if the deepest leaf there has
     * the child's class and not the target's class, the overlap is kept. For example, a texture at
     * (0,200,1080,800) and a button at (40,700,400,900) overlap in (40,700,400,800), probed at
     * (220,750).
     */
    private static void traverseChildren(View view, String tag, int depth, boolean textSurface, boolean forTexture) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                Log.v(tag, indent("view: " + childAt.getClass().getSimpleName() + "(" + childAt.getId() + ")", depth));

                if (!textSurface) {
                    if (forTexture) {
                        if (TextureView.class.isAssignableFrom(childAt.getClass())) {
                            textureView = (TextureView) childAt;
                        }
                    } else {
                        if (SurfaceView.class.isAssignableFrom(childAt.getClass())) {
                            surfaceView = (SurfaceView) childAt;
                            copySurfaceView(surfaceView);
                        }
                    }
                } else {
                    if (forTexture) {
                        if (TextureView.class.isAssignableFrom(childAt.getClass())) {
                            continue;
                        }
                        Rect rect = new Rect();
                        Rect viewRect = new Rect();
                        textureView.getGlobalVisibleRect(rect);
                        childAt.getGlobalVisibleRect(viewRect);
                        if (rect.intersect(viewRect) && childAt.isShown()) {
                            findTouchedView((ViewGroup) currentWindow.view, (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, -1, false);

                            if (deepestView != null && deepestView.getClass() != textureView.getClass() && deepestView.getClass() == childAt.getClass()) {

                                viewsToConsider.add(rect);
                            }
                            // Clears the hit-test state so the next child's probe is not compared
                            // against this one's depthMax.
                            deepestView = null;
                            lastKnownWithListener = false;
                            depthMax = -1;

                            hostGroup = null;
                        }
                    } else {
                        if (SurfaceView.class.isAssignableFrom(childAt.getClass())) {
                            continue;
                        }
                        Rect rect = new Rect();
                        Rect viewRect = new Rect();
                        surfaceView.getGlobalVisibleRect(rect);
                        childAt.getGlobalVisibleRect(viewRect);
                        if (rect.intersect(viewRect) && childAt.isShown()) {
                            findTouchedView((ViewGroup) currentWindow.view, (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, -1, false);

                            if (deepestView != null && deepestView.getClass() != surfaceView.getClass() && deepestView.getClass() == childAt.getClass()) {

                                viewsToConsider.add(rect);
                            }
                            deepestView = null;
                            lastKnownWithListener = false;
                            depthMax = -1;

                            hostGroup = null;
                        }
                    }
                }
                // Runs for every child, so nested children are checked against the same target
                // rect as well.
                traverseChildren(childAt, tag, depth + 1, textSurface, forTexture);
            }
        }
    }

    /**
     * Prefixes i spaces, e.g. depth 2 gives "  view: ..."; zero or a negative depth returns the
     * string unchanged.
     */
    private static String indent(String str, int i) {
        if (i <= 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length() + i);
        for (int i2 = 0; i2 < i; i2++) {
            sb.append(' ');
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Always returns null; the result is left in deepestView and depthMax. Only leaf views can
     * match, and ViewGroups are only descended. A leaf matches when its on-screen bounds contain
     * (i, i2), its depth is at least depthMax, and it has a click listener or
     * lastKnownWithListener is false. Because the test is >=, a later sibling at the same depth
     * replaces an earlier one, and called with depth -1 the root's children sit at depth 0.
     */
    public static View findTouchedView(ViewGroup viewGroup, int i, int i2, int depth, boolean hasListeners) {

        int newDepth = depth + 1;

        for (int i3 = 0; i3 < viewGroup.getChildCount(); i3++) {
            View viewChild = viewGroup.getChildAt(i3);

            if (viewChild instanceof ViewGroup) {
                int[] iArr = new int[2];
                viewChild.getLocationOnScreen(iArr);


                Rect vBounds = new Rect(iArr[0], iArr[1], iArr[0] + viewChild.getWidth(), iArr[1] + viewChild.getHeight());
                findTouchedView((ViewGroup) viewChild, i, i2, newDepth, hasListeners);
            } else {

                int iArr2[] = new int[2];
                viewChild.getLocationOnScreen(iArr2);

                Rect vBounds2 = new Rect(iArr2[0], iArr2[1], iArr2[0] + viewChild.getWidth(), iArr2[1] + viewChild.getHeight());

                if (vBounds2.contains(i, i2) && newDepth >= WindowCapture.depthMax && (viewChild.hasOnClickListeners() || !WindowCapture.lastKnownWithListener)) {

                    WindowCapture.depthMax = newDepth;
                    WindowCapture.deepestView = viewChild;
                }
            }
        }
        return null;
    }

    // Reads the root views and their layout params from the window manager via reflection
    static List<WindowInfo> collectWindows(Activity activity) throws Exception {
        Object readField;
        Object readField2;
        Object[] objArr;
        WindowManager.LayoutParams[] layoutParamsArr;
        if (Build.VERSION.SDK_INT <= 16) {
            readField = readField("mWindowManager", activity.getWindowManager());
        } else {
            readField = readField("mGlobal", activity.getWindowManager());
        }
        Object readField3 = readField("mRoots", readField);
        Object readField4 = readField("mParams", readField);
        if (Build.VERSION.SDK_INT >= 19) {
            objArr = ((List) readField3).toArray();
            readField2 = readField4;
            layoutParamsArr = (WindowManager.LayoutParams[]) ((List) readField2).toArray(new WindowManager.LayoutParams[((List) readField2).size()]);
        } else {
            objArr = (Object[]) readField3;
            layoutParamsArr = (WindowManager.LayoutParams[]) readField4;
        }
        List<WindowInfo> collectWindowInfos = collectWindowInfos(objArr, layoutParamsArr);
        if (collectWindowInfos.isEmpty()) {
            return Collections.emptyList();
        }
        offsetWindows(collectWindowInfos);
        orderWindows(collectWindowInfos);
        return collectWindowInfos;
    }

    /**
     * Hidden or null roots are skipped, but params are still taken by the root's index, so the
     * pairing holds. On API 28 and up, bounds come from the visible display frame. statusBarHeight
     * is root height minus frame height; above a third of the root height, the bottom is extended.
     * For example, root 2280 with frame top 80 and bottom 1200 gives 1160, and the bottom becomes
     * 1200 + 1160 - 160 = 2200. Older versions read mWindowLeft and mWindowTop from mAttachInfo,
     * with the size taken from mWinFrame.
     */
    private static List<WindowInfo> collectWindowInfos(Object[] objArr, WindowManager.LayoutParams[] layoutParamsArr) throws Exception {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < objArr.length; i++) {
            Object obj = objArr[i];
            View view = (View) readField("mView", obj);
            if (view != null && view.isShown()) {
                Rect rect;
                if (Build.VERSION.SDK_INT >= 28) {
                    Rect area = new Rect();
                    view.getRootView().getWindowVisibleDisplayFrame(area);
                    int screenHeight = view.getRootView().getHeight();
                    int statusBarHeight = screenHeight - (area.bottom - area.top);

                    if (statusBarHeight > screenHeight / 3) {
                        area.set(area.left, area.top, area.right, area.bottom + statusBarHeight - (2 * area.top));
                    }
                    int heightOnWindow[] = new int[2];
                    view.getLocationInWindow(heightOnWindow);
                    int heightOnScreen[] = new int[2];
                    view.getLocationOnScreen(heightOnScreen);
                    // The decor view, or any root placed at the screen origin, fixes the right and
                    // bottom edges; other roots run from their screen position over their own
                    // size.
                    if (view.getClass().getName().equals("com.android.internal.policy.DecorView") || (heightOnScreen[0] == 0 && heightOnScreen[1] == 0)) {
                        decorRight = area.right;
                        decorBottom = area.bottom;
                    } else {
                        area.set(heightOnScreen[0], heightOnScreen[1], heightOnScreen[0] + view.getWidth(), heightOnScreen[1] + view.getHeight());
                    }

                    view.getRootView().getLocationInWindow(heightOnWindow);
                    view.getRootView().getLocationOnScreen(heightOnScreen);
                    rect = area;
                } else {
                    Object readField2 = readField("mAttachInfo", obj);
                    int top = (Integer) readField("mWindowTop", readField2);
                    int left = (Integer) readField("mWindowLeft", readField2);
                    Rect rect2 = (Rect) readField("mWinFrame", obj);
                    rect = new Rect(left, top, rect2.width() + left, rect2.height() + top);
                }
                arrayList.add(new WindowInfo(view, rect, layoutParamsArr[i]));
            }
        }
        return arrayList;
    }

    /**
     * Shifts every rect in place by the smallest left and the smallest top, taken separately.
     * Lefts 0 and 50 with tops 80 and 300 move all windows by (0, -80).
     */
    private static void offsetWindows(List<WindowInfo> list) {
        int i = Integer.MAX_VALUE;
        int i2 = Integer.MAX_VALUE;
        for (WindowInfo windowInfo : list) {
            if (windowInfo.bounds.top < i2) {
                i2 = windowInfo.bounds.top;
            }
            if (windowInfo.bounds.left < i) {
                i = windowInfo.bounds.left;
            }
        }
        for (WindowInfo windowInfo2 : list) {
            windowInfo2.bounds.offset(-i, -i2);
        }
    }

    // Moves the base window of an activity in front of its first application window
    private static void orderWindows(List<WindowInfo> list) {
        // For each window of type 2 before the last, the first later type 1 window of the same
        // activity is moved to index i, pushing the type 2 window after it, so it is drawn over
        // it. For example, [dialog(2,A), base(1,A)] becomes [base, dialog]. A type 2 window whose
        // context has no Activity stops the whole reordering.
        if (list.size() <= 1) {
            return;
        }
        for (int i = 0; i < list.size() - 1; i++) {
            WindowInfo windowInfo = list.get(i);
            if (windowInfo.isPanelWindow()) {
                Activity findActivity = findActivity(windowInfo.getContext());
                if (findActivity == null) {
                    return;
                }
                for (int i2 = i + 1; i2 < list.size(); i2++) {
                    WindowInfo windowInfo2 = list.get(i2);
                    if (windowInfo2.isBaseWindow() && findActivity(windowInfo2.getContext()) == findActivity) {
                        list.remove(windowInfo2);
                        list.add(i, windowInfo2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unwraps ContextWrappers until an Activity is found; an Application or any other non-wrapper
     * context yields null.
     */
    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if ((context instanceof ContextWrapper) && !(context instanceof Application)) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    private static Object readField(String str, Object obj) throws Exception {
        return getFieldValue(str, obj);
    }

    private static Object getFieldValue(String fieldName, Object object) throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(fieldName, object.getClass());
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Searches declared fields, private ones included, from cls up through its superclasses,
     * stopping before Object; the first class that declares the name wins.
     */
    static Field findField(String fieldName, Class<?> cls) throws NoSuchFieldException {
        for (Class<?> cls2 = cls; cls2 != Object.class; cls2 = cls2.getSuperclass()) {
            for (Field field : cls2.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + cls);
    }

    /**
     * Posts the draw to the view's message queue and waits for it. Called from that view's own UI
     * thread, it would wait forever, because the posted runnable runs only after the caller
     * returns. Null arguments return without drawing.
     */
    private static void drawViewSync(final View view, final Canvas canvas) throws InterruptedException {
        if (view == null || canvas == null) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view == null || canvas == null) {
                    return;
                }
                view.draw(canvas);
                latch.countDown();
            }
        });
        latch.await();
    }

    /**
     * Matches keys with equals and returns null when the field had no rect recorded before
     * drawing.
     */
    private static Rect findRectFor(EditText editText, Map<EditText, Rect> transformRects) {
        for (Map.Entry<EditText, Rect> entry : transformRects.entrySet()
        ) {
            if (entry.getKey().equals(editText)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * One root view with its bounds, which offsetWindows shifts in place, and the layout params
     * from the same window-manager index.
     */
    static final class WindowInfo {
        final View view;
        private final Rect bounds;
        private final WindowManager.LayoutParams params;

        WindowInfo(View view, Rect rect, WindowManager.LayoutParams layoutParams) {
            this.view = view;
            this.bounds = rect;
            this.params = layoutParams;
        }

        final boolean isPanelWindow() {
            return this.params.type == 2;
        }

        final boolean isBaseWindow() {
            return this.params.type == 1;
        }

        final Context getContext() {
            return this.view.getContext();
        }
    }
}
