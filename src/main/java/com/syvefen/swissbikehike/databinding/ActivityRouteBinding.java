/*
 * Gives typed access to the views of the activity_route layout, whose root is a ScrollView.
 * inflate builds the tree from the layout and delegates to bind; bind looks up all sixteen
 * required children by ID and passes them with the root to the private constructor, so a finished
 * binding has no null fields. Each call produces a new, independent binding for one view tree.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

public final class ActivityRouteBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the incoming root to ScrollView, so a root of any other type
   * throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView compute;

  @NonNull
  public final TextView dateBtn;

  @NonNull
  public final TextView fromHere;

  @NonNull
  public final TextView fromMap;

  @NonNull
  public final TextView fromSearch;

  @NonNull
  public final TextView fromValue;

  @NonNull
  public final TextView modeLine;

  @NonNull
  public final TextView nowBtn;

  @NonNull
  public final TextView savedInfo;

  /**
   * The only container among the children; all the others are TextViews, so child views can be
   * added to or removed from this one at run time.
   */
  @NonNull
  public final LinearLayout savedList;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView swap;

  @NonNull
  public final TextView timeBtn;

  @NonNull
  public final TextView toMap;

  @NonNull
  public final TextView toSearch;

  @NonNull
  public final TextView toValue;

  /**
   * Private so that every instance comes from bind, after each argument has been checked for null.
   */
  private ActivityRouteBinding(@NonNull ScrollView rootView, @NonNull TextView compute,
      @NonNull TextView dateBtn, @NonNull TextView fromHere, @NonNull TextView fromMap,
      @NonNull TextView fromSearch, @NonNull TextView fromValue, @NonNull TextView modeLine,
      @NonNull TextView nowBtn, @NonNull TextView savedInfo, @NonNull LinearLayout savedList,
      @NonNull TextView status, @NonNull TextView swap, @NonNull TextView timeBtn,
      @NonNull TextView toMap, @NonNull TextView toSearch, @NonNull TextView toValue) {
    this.rootView = rootView;
    this.compute = compute;
    this.dateBtn = dateBtn;
    this.fromHere = fromHere;
    this.fromMap = fromMap;
    this.fromSearch = fromSearch;
    this.fromValue = fromValue;
    this.modeLine = modeLine;
    this.nowBtn = nowBtn;
    this.savedInfo = savedInfo;
    this.savedList = savedList;
    this.status = status;
    this.swap = swap;
    this.timeBtn = timeBtn;
    this.toMap = toMap;
    this.toSearch = toSearch;
    this.toValue = toValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRouteBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root has no parent-derived layout params and is left detached for
    // the caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when parent is set; parent only supplies layout params here,
    // and attaching happens below.
    View root = inflater.inflate(R.layout.activity_route, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRouteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so on a break it still holds the ID that failed; lookups
    // run in the order shown and the first missing one wins, e.g. with both status and toValue
    // absent the message names status.
    missingId: {
      id = R.id.compute;
      // Searches the views below rootView and gives null if none carries this ID.
      TextView compute = ViewBindings.findChildViewById(rootView, id);
      if (compute == null) {
        break missingId;
      }

      id = R.id.dateBtn;
      TextView dateBtn = ViewBindings.findChildViewById(rootView, id);
      if (dateBtn == null) {
        break missingId;
      }

      id = R.id.fromHere;
      TextView fromHere = ViewBindings.findChildViewById(rootView, id);
      if (fromHere == null) {
        break missingId;
      }

      id = R.id.fromMap;
      TextView fromMap = ViewBindings.findChildViewById(rootView, id);
      if (fromMap == null) {
        break missingId;
      }

      id = R.id.fromSearch;
      TextView fromSearch = ViewBindings.findChildViewById(rootView, id);
      if (fromSearch == null) {
        break missingId;
      }

      id = R.id.fromValue;
      TextView fromValue = ViewBindings.findChildViewById(rootView, id);
      if (fromValue == null) {
        break missingId;
      }

      id = R.id.modeLine;
      TextView modeLine = ViewBindings.findChildViewById(rootView, id);
      if (modeLine == null) {
        break missingId;
      }

      id = R.id.nowBtn;
      TextView nowBtn = ViewBindings.findChildViewById(rootView, id);
      if (nowBtn == null) {
        break missingId;
      }

      id = R.id.savedInfo;
      TextView savedInfo = ViewBindings.findChildViewById(rootView, id);
      if (savedInfo == null) {
        break missingId;
      }

      id = R.id.savedList;
      LinearLayout savedList = ViewBindings.findChildViewById(rootView, id);
      if (savedList == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.swap;
      TextView swap = ViewBindings.findChildViewById(rootView, id);
      if (swap == null) {
        break missingId;
      }

      id = R.id.timeBtn;
      TextView timeBtn = ViewBindings.findChildViewById(rootView, id);
      if (timeBtn == null) {
        break missingId;
      }

      id = R.id.toMap;
      TextView toMap = ViewBindings.findChildViewById(rootView, id);
      if (toMap == null) {
        break missingId;
      }

      id = R.id.toSearch;
      TextView toSearch = ViewBindings.findChildViewById(rootView, id);
      if (toSearch == null) {
        break missingId;
      }

      id = R.id.toValue;
      TextView toValue = ViewBindings.findChildViewById(rootView, id);
      if (toValue == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups returned a view.
      return new ActivityRouteBinding((ScrollView) rootView, compute, dateBtn, fromHere, fromMap,
          fromSearch, fromValue, modeLine, nowBtn, savedInfo, savedList, status, swap, timeBtn,
          toMap, toSearch, toValue);
    }
    // Converts the failed numeric ID into its package:id/name form so the message names the view
    // in layout terms.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
