/*
 * Finds views on screen by point and gathers window and view rectangles for capture. A touch point
 * is resolved by descending through the topmost visible child at each level, with a 30-pixel
 * tolerance. Window roots and their layout params come through ReflectionHelper, and each shown
 * root gets a screen rectangle. All rectangles are then shifted so the smallest left and top
 * become zero, and a base application window is moved ahead of a panel of the same activity.
 * getWindowRect stores the last full-screen right and bottom edges in static fields shared across
 * calls.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyvazo.sdk.smartlook.analytics.events2.Bounds;
import com.cyvazo.sdk.smartlook.settings.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers. The private constructor blocks both instances and subclasses outside
 * this class.
 */
public abstract class ViewHitTester {

  private ViewHitTester() {
    // no-op
  }

  /**
   * For a group, this walks the chain of topmost hit children and returns the deepest one with a
   * click listener, because later hits overwrite earlier ones. If none has a listener, it returns
   * the deepest hit, and null if nothing was hit. The group itself is never returned. A non-group
   * view is returned only if the point, with tolerance, falls in it.
   */
  public static View findClickableAt(View view, int x, int y) {
    if (view instanceof ViewGroup) {
      List<View> hits = collectHitChildren((ViewGroup) view, x, y);
      View clickable = null;
      for (View hit : hits) {
        if (hit.hasOnClickListeners()) {
          clickable = hit;
        }
      }
      if (clickable == null && !hits.isEmpty()) {
        clickable = hits.get(hits.size() - 1);
      }
      return clickable;
    } else {
      return containsPoint(x, y, view) ? view : null;
    }
  }

  /**
   * Builds the path from root downward with one view per level, each the top child under the
   * point. It stops at a leaf or when no child is hit, so the list runs from outermost to
   * innermost and never contains root.
   */
  private static List<View> collectHitChildren(ViewGroup root, int x, int y) {
    List<View> tree = new ArrayList<>();
    View current = findTopChildAt(root, x, y);
    while (current != null) {
      tree.add(current);
      if (!(current instanceof ViewGroup)) {
        break;
      }
      current = findTopChildAt((ViewGroup) current, x, y);
    }
    return tree;
  }

  /**
   * Among visible children containing the point, on API 21 and above the highest Z wins, and ties
   * go to the later child because of >=. Below 21, the matching child with the highest index wins.
   */
  private static View findTopChildAt(ViewGroup parent, int x, int y) {
    View topChild = null;
    Float topZ = null;

    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (containsPoint(x, y, child)) {
        if (child.getVisibility() != View.VISIBLE) continue;

        if (Build.VERSION.SDK_INT >= 21) {
          if (topZ == null || child.getZ() >= topZ) {
            topZ = child.getZ();
            topChild = child;
          }
        } else {
          topChild = child;
        }
      }
    }
    return topChild;
  }

  /**
   * Attempts to fetch activity root views by using hidden android APIs,
   * so there is no guarantee this will work in future versions of OS or
   * on some OEM dependent builds.
   */
  public static List<View> getActivityViews(Activity activity) {
    // Any failure, including reflection errors, yields an empty list instead of propagating.
    try {
      Object windowManagerGlobal = ReflectionHelper.getWindowManagerGlobal(activity);
      if (windowManagerGlobal == null) {
        return new ArrayList<>();
      }
      Object[] viewRoots = ReflectionHelper.getViewRoots(windowManagerGlobal);
      if (viewRoots == null) {
        return new ArrayList<>();
      }

      return getShownViews(viewRoots);

    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  /**
   * Keeps each root view that is shown. A root whose view cannot be read is skipped instead of
   * aborting the whole list.
   */
  @NonNull
  private static List<View> getShownViews(Object[] viewRoots) {
    List<View> viewWindows = new ArrayList<>();

    for (Object viewRoot : viewRoots) {
      View view = null;
      try {
        view = ReflectionHelper.getViewFromRoot(viewRoot);
      } catch (Exception e) {
        // do not throw exception -> try to search through views anyway
      }

      if (view != null && view.isShown()) {
        viewWindows.add(view);
      }
    }

    return viewWindows;
  }

  /**
   * Attempts to fetch view windows by using hidden android APIs,
   * so there is no guarantee this will work in future versions of OS or
   * on some OEM dependent builds.
   */
  public static List<ViewWindow> getWindowViews(Activity activity) {
    try {
      Object windowManagerGlobal = ReflectionHelper.getWindowManagerGlobal(activity);
      if (windowManagerGlobal == null) {
        return new ArrayList<>();
      }
      Object[] viewRoots = ReflectionHelper.getViewRoots(windowManagerGlobal);
      // Root views and layout params are read as parallel arrays and are indexed together in
      // collectWindowViews.
      WindowManager.LayoutParams[] layoutParams = ReflectionHelper.getLayoutParams(windowManagerGlobal);

      if (viewRoots == null || layoutParams == null ) {
        return new ArrayList<>();
      }

      List<ViewWindow> viewWindows = collectWindowViews(viewRoots, layoutParams);
      // An empty list returns here before normalizeOffsets, whose minimums would otherwise stay at
      // Integer.MAX_VALUE.
      if (viewWindows.isEmpty()) {
        return new ArrayList<>();
      }
      normalizeOffsets(viewWindows);
      reorderPopups(viewWindows);

      return viewWindows;
    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  /**
   * Pairs viewRoots[i] with layoutParams[i], so both arrays must line up index by index. Roots
   * that are not shown, or that have no rectangle, are dropped.
   */
  private static List<ViewWindow> collectWindowViews(Object[] viewRoots, WindowManager.LayoutParams[] layoutParams)
      throws NoSuchFieldException, IllegalAccessException {
    List<ViewWindow> viewWindows = new ArrayList<>();

    for (int i = 0; i < viewRoots.length; i++) {
      View view = ReflectionHelper.getViewFromRoot(viewRoots[i]);
      if (view != null && view.isShown()) {
        Rect rect = getWindowRect(view, viewRoots[i]);
        if (rect != null) {
          viewWindows.add(new ViewWindow(view, rect, layoutParams[i]));
        }
      }
    }

    return viewWindows;
  }

  /**
   * These hold the right and bottom of the last full-screen window seen, across calls. Windows
   * that are not at the origin use their own size for their right and bottom edge.
   */
  private static int lastRight = 0;
  private static int lastBottom = 0;

  /**
   * On API 28 and above, the rectangle starts from the root's visible display frame. Below 28, it
   * is the root position plus the window rect size read by reflection, and null if either is
   * missing.
   */
  private static Rect getWindowRect(View view, Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
    Rect rect;
    if (Build.VERSION.SDK_INT >= 28) {
      rect = new Rect();
      view.getRootView().getWindowVisibleDisplayFrame(rect);

      int screenHeight = view.getRootView().getHeight();

      int heightDiff = screenHeight - (rect.bottom - rect.top);


      // When more than a third of the root's height lies outside the visible frame, the bottom is
      // pushed down by the hidden height minus twice the top. Example: root height 1920 with frame
      // top 60 and bottom 1000 gives a diff of 980, which exceeds 640, so the bottom becomes 1000
      // + 980 - 120 = 1860.
      if (heightDiff > screenHeight / 3) {
        rect.set(rect.left, rect.top, rect.right, rect.bottom + heightDiff - (rect.top * 2));
      }

      int[] location = new int[2];
      view.getLocationInWindow(location);

      int[] location2 = new int[2];
      view.getLocationOnScreen(location2);

      // A DecorView, or any window at screen origin (0, 0), sets the shared right and bottom
      // edges. Every other window starts at its own screen location and spans its own size.
      if (isDecorView(view) || ((location2[0] == 0 && location2[1] == 0))) {
        lastRight = rect.right;
        lastBottom = rect.bottom;
      } else {
        rect.set(location2[0], location2[1], location2[0] + view.getWidth(), location2[1] + view.getHeight());
      }


      view.getRootView().getLocationInWindow(location);
      view.getRootView().getLocationOnScreen(location2);

    } else {
      Point position = ReflectionHelper.getRootPosition(viewRoot);
      Rect windowRect = ReflectionHelper.getRootRect(viewRoot);

      if (position == null || windowRect == null) {
          return null;
      }
      rect = new Rect(
          position.x,
          position.y,
          position.x + windowRect.width(),
          position.y + windowRect.height()
      );
    }
    return rect;
  }

  /**
   * Compares the exact class name. A subclass, or a class of the same simple name in another
   * package, does not match.
   */
  private static boolean isDecorView(@NonNull View view) {
    return view.getClass().getName().equals("com.android.internal.policy.DecorView");
  }

  /**
   * The minimum left and top are found separately, so they may come from different windows.
   * Example: windows with top-left corners (0, 24) and (100, 300) end up at (0, 0) and (100, 276).
   */
  private static void normalizeOffsets(List<ViewWindow> viewWindows) {
    int minOffsetY = Integer.MAX_VALUE;
    int minOffsetX = Integer.MAX_VALUE;
    for (ViewWindow windowView : viewWindows) {
      if (windowView.bounds.top < minOffsetY) {
        minOffsetY = windowView.bounds.top;
      }
      if (windowView.bounds.left < minOffsetX) {
        minOffsetX = windowView.bounds.left;
      }
    }
    for (ViewWindow windowView : viewWindows) {
      windowView.bounds.offset(-minOffsetX, -minOffsetY);
    }
  }

  /**
   * Moves the base application window of the same activity in front of
   * an application window that precedes it in the list.
   */
  private static void reorderPopups(List<ViewWindow> viewWindows) {
    if (viewWindows.size() <= 1) {
      return;
    }

    for (int i = 0; i < viewWindows.size() - 1; i++) {
      ViewWindow currentWindow = viewWindows.get(i);
      // For each panel, the first later base application window of the same activity is moved to
      // sit just before it. A panel whose context has no activity ends the whole pass.
      if (currentWindow.isPanel()) {
        Activity activity = findActivity(currentWindow.getContext());
        if (activity == null) {
          return;
        }
        for (int j = i + 1; j < viewWindows.size(); j++) {
          ViewWindow otherWindow = viewWindows.get(j);
          if (otherWindow.isBaseApplication() && findActivity(otherWindow.getContext()) == activity) {
            viewWindows.remove(otherWindow);
            // Inserting at i pushes the panel and everything after it one slot later, so the loop
            // next reaches the same panel again at i + 1.
            viewWindows.add(i, otherWindow);
            break;
          }
        }
      }
    }

  }

  /**
   * Unwraps ContextWrapper base contexts until an Activity appears. It returns null on reaching a
   * null context, a non-wrapper, or an Application.
   */
  private static Activity findActivity(Context ctx) {
    while (ctx != null) {
      if (ctx instanceof Activity) {
        return (Activity) ctx;
      }
      if (!(ctx instanceof ContextWrapper)) {
        break;
      }
      if (ctx instanceof Application) {
        break;
      }
      ctx = ((ContextWrapper) ctx).getBaseContext();
    }
    return null;
  }

  public static boolean isEditText(View view) {
    return view instanceof EditText;
  }

  /**
   * Pairs a shown root view with its screen rectangle and window layout params. The bounds Rect is
   * shared, and normalizeOffsets shifts it in place.
   */
  public static final class ViewWindow {

    ViewWindow(View view, Rect bounds, WindowManager.LayoutParams layoutParams) {
      this.view = view;
      this.bounds = bounds;
      this.layoutParams = layoutParams;
    }

    public final View view;
    public final Rect bounds;

    final WindowManager.LayoutParams layoutParams;

    /**
     * Compares the window type exactly, so other window types count as neither panel nor base
     * application.
     */
    final boolean isPanel() {
      return layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    final boolean isBaseApplication() {
      return layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    final Context getContext() {
      return view.getContext();
    }

  }

  /**
   * Depth-first search in child order that never compares the group itself. It returns the first
   * match's global visible rectangle as left, top, right and bottom, or null if target is not
   * below viewGroup.
   */
  static Bounds findBounds(ViewGroup viewGroup, View target) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (view.equals(target)) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return new Bounds(rect.left, rect.top, rect.right, rect.bottom);
      }
      else if (view instanceof ViewGroup) {
        Bounds result = findBounds((ViewGroup) view, target);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Matches the exact WebView class, so subclasses are skipped, and it does not search inside a
   * matched view. Results are appended to the caller's list.
   */
  static void collectWebViewBounds(ViewGroup viewGroup, ArrayList<Bounds> webViewBoundsList) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (view.getClass().equals(WebView.class)) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        Bounds bounds = new Bounds(rect.left, rect.top, rect.right, rect.bottom);
        webViewBoundsList.add(bounds);
      }
      else if (view instanceof ViewGroup) {
        collectWebViewBounds((ViewGroup) view, webViewBoundsList);
      }
    }
  }

  public static View getContentView(Activity activity) {
    try {
      return activity.findViewById(android.R.id.content);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the full resource name for the id, or UNKNOWN when the view has no id or the id is not
   * found in the view's resources.
   */
  public static String getResourceName2(View view) {
    if (view.getId() == View.NO_ID) {
      return "UNKNOWN";
    } else {
      try {
        return view.getContext().getResources().getResourceName(view.getId());
      } catch (Resources.NotFoundException e) {
        return "UNKNOWN";
      }
    }
  }

  /**
   * Passes width and height where findBounds passes right and bottom, using the on-screen location
   * for left and top.
   */
  static Bounds getBounds(View view) {
    Rect rect = getScreenRect(view);
    return new Bounds(rect.left, rect.top, view.getWidth(), view.getHeight());
  }

  /**
   * Recurses up through ViewGroup parents and returns the topmost view reached. A view whose
   * parent is absent or not a ViewGroup is returned itself.
   */
  static View findRootView(View initialView, String tag) {

    if (initialView.getParent() != null && initialView.getParent() instanceof ViewGroup) {
      return findRootView((View) initialView.getParent(), tag);
    } else {
      dumpViewTree(initialView, tag, 0);
      return initialView;
    }
  }

  /**
   * A hit counts if the point, or the point moved 30 pixels left, right, up or down, falls in the
   * on-screen rectangle. Diagonal shifts are not tried. Example: a view spanning x 100 to 200 is
   * hit at x 225, since 225 - 30 = 195 lies inside.
   */
  private static boolean containsPoint(int x, int y, View view) {
    Rect rect = getScreenRect(view);
    final int toleranceX = 30;
    final int toleranceY = 30;
    return rect.contains(x, y)
        || rect.contains(x - toleranceX, y)
        || rect.contains(x, y - toleranceY)
        || rect.contains(x + toleranceX, y)
        || rect.contains(x, y + toleranceY);

  }

  /**
   * Uses the on-screen location plus the laid-out width and height, so parts clipped by parents
   * are still included, unlike getVisibleRect.
   */
  public static Rect getScreenRect(View view) {
    int[] viewPos = new int[2];
    view.getLocationOnScreen(viewPos);
    return new Rect(viewPos[0], viewPos[1], viewPos[0] + view.getWidth(), viewPos[1] + view.getHeight());
  }

  public static Rect getVisibleRect(View view) {
    Rect rect = new Rect();
    view.getGlobalVisibleRect(rect);
    return rect;
  }

  /**
   * Returns a new rectangle covering both inputs and leaves neither input changed. An empty input
   * still contributes its edges.
   */
  public static Rect unionRect(Rect rect, Rect nRect) {
    return new Rect(
        Math.min(rect.left, nRect.left),
        Math.min(rect.top, nRect.top),
        Math.max(rect.right, nRect.right),
        Math.max(rect.bottom, nRect.bottom)
    );
  }

  private static void dumpViewTree(View view, String tag, int level) {
    if (view instanceof ViewGroup) {
      ViewGroup root = (ViewGroup) view;

      for (int i = 0; i < root.getChildCount(); i++) {
        View childView = root.getChildAt(i);


        dumpViewTree(childView, tag, level + 1);
      }
    }
  }

  /**
   * Prefixes level spaces, and a zero or negative level returns the string unchanged. Example:
   * "ab" at level 2 becomes two spaces followed by "ab".
   */
  private static String indent(String string, int level) {
    if (level <= 0) {
      return string;
    }
    StringBuilder builder = new StringBuilder(string.length() + level);
    for (int j = 0; j < level; j++) {
      builder.append(' ');
    }
    builder.append(string);
    return builder.toString();
  }

  /**
   * Returns only the simple class name, without the package, as does getFragmentName.
   */
  public static String getActivityName(Activity activity) {
    return activity.getClass().getSimpleName();
  }

  public static String getFragmentName(Fragment fragment) {
    return fragment.getClass().getSimpleName();
  }

}
