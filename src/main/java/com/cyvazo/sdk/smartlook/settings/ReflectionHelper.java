/*
 * Reads the window manager's hidden state by reflection: the global window manager of an
 * activity, its view roots with their layout params, and from a root view the Window or
 * PopupWindow that owns it. Field names are the framework's own, so an OEM build that renames them
 * makes these return null or throw, and callers treat that as "nothing found".
 */
package com.cyvazo.sdk.smartlook.settings;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.List;

public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    public static Object getWindowManagerGlobal(Activity activity) throws NoSuchFieldException, IllegalAccessException {
        return ViewFieldReader.getFieldValue("mGlobal", activity.getWindowManager());
    }

    public static Object[] getViewRoots(Object windowManagerGlobal) throws NoSuchFieldException, IllegalAccessException {
        Object roots = ViewFieldReader.getFieldValue("mRoots", windowManagerGlobal);
        return roots instanceof List ? ((List) roots).toArray() : (Object[]) roots;
    }

    public static WindowManager.LayoutParams[] getLayoutParams(Object windowManagerGlobal) throws NoSuchFieldException, IllegalAccessException {
        Object params = ViewFieldReader.getFieldValue("mParams", windowManagerGlobal);
        if (params instanceof List) {
            List list = (List) params;
            return (WindowManager.LayoutParams[]) list.toArray(new WindowManager.LayoutParams[list.size()]);
        }
        return (WindowManager.LayoutParams[]) params;
    }

    public static View getViewFromRoot(Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
        return (View) ViewFieldReader.getFieldValue("mView", viewRoot);
    }

    /**
     * The window's left and top on screen, from the root's attach info.
     */
    public static Point getRootPosition(Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
        Object attachInfo = ViewFieldReader.getFieldValue("mAttachInfo", viewRoot);
        return new Point((Integer) ViewFieldReader.getFieldValue("mWindowLeft", attachInfo),
                (Integer) ViewFieldReader.getFieldValue("mWindowTop", attachInfo));
    }

    public static Rect getRootRect(Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
        return (Rect) ViewFieldReader.getFieldValue("mWinFrame", viewRoot);
    }

    /**
     * A window's decor view holds its Window in mWindow; any other root gives null.
     */
    public static Window findWindow(View rootView) {
        try {
            Object window = ViewFieldReader.getFieldValue("mWindow", rootView);
            return window instanceof Window ? (Window) window : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A popup's root view is an inner class of PopupWindow, whose outer instance is the popup.
     */
    public static PopupWindow findPopupWindow(View rootView) {
        try {
            Object popup = ViewFieldReader.getFieldValue("this$0", rootView);
            return popup instanceof PopupWindow ? (PopupWindow) popup : null;
        } catch (Exception e) {
            return null;
        }
    }
}
