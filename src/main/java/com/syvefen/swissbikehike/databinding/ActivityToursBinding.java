/*
 * Wraps the views of the activity_tours layout in one object, so callers reach each child through
 * a typed field instead of repeated lookups. Both inflate methods build the view tree and hand its
 * root to bind. bind finds all twenty-eight children by id, stops at the first one that is absent
 * and throws with that view's resource name. Only when every lookup succeeds does bind call the
 * private constructor, so a returned instance never holds a null field. The root itself must be a
 * ScrollView, because bind casts it and getRoot returns it as one.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

// View binding for the activity_tours layout: tabs, filters, lists and the import button.
public final class ActivityToursBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private so callers get the whole tree through getRoot rather
   * than through a field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnImport;

  @NonNull
  public final TextView d0;

  @NonNull
  public final TextView d1;

  @NonNull
  public final TextView d2;

  @NonNull
  public final TextView d3;

  @NonNull
  public final TextView fAll;

  @NonNull
  public final TextView fBike;

  @NonNull
  public final TextView fMtb;

  @NonNull
  public final TextView fWalk;

  @NonNull
  public final TextView info;

  @NonNull
  public final TextView l0;

  @NonNull
  public final TextView l1;

  @NonNull
  public final TextView l2;

  @NonNull
  public final TextView l3;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final LinearLayout mine;

  @NonNull
  public final TextView sBike;

  @NonNull
  public final TextView sCredit;

  @NonNull
  public final TextView sEasy;

  @NonNull
  public final EditText sFilter;

  @NonNull
  public final TextView sInfo;

  @NonNull
  public final LinearLayout sList;

  @NonNull
  public final TextView sMore;

  @NonNull
  public final TextView sMtb;

  @NonNull
  public final TextView sWalk;

  @NonNull
  public final LinearLayout swiss;

  @NonNull
  public final TextView tabMine;

  @NonNull
  public final TextView tabSwiss;

  /**
   * Only bind calls this, and only after every argument has been checked non-null, so the fields
   * need no further checks.
   */
  private ActivityToursBinding(@NonNull ScrollView rootView, @NonNull TextView btnImport,
      @NonNull TextView d0, @NonNull TextView d1, @NonNull TextView d2, @NonNull TextView d3,
      @NonNull TextView fAll, @NonNull TextView fBike, @NonNull TextView fMtb,
      @NonNull TextView fWalk, @NonNull TextView info, @NonNull TextView l0, @NonNull TextView l1,
      @NonNull TextView l2, @NonNull TextView l3, @NonNull LinearLayout list,
      @NonNull LinearLayout mine, @NonNull TextView sBike, @NonNull TextView sCredit,
      @NonNull TextView sEasy, @NonNull EditText sFilter, @NonNull TextView sInfo,
      @NonNull LinearLayout sList, @NonNull TextView sMore, @NonNull TextView sMtb,
      @NonNull TextView sWalk, @NonNull LinearLayout swiss, @NonNull TextView tabMine,
      @NonNull TextView tabSwiss) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.d0 = d0;
    this.d1 = d1;
    this.d2 = d2;
    this.d3 = d3;
    this.fAll = fAll;
    this.fBike = fBike;
    this.fMtb = fMtb;
    this.fWalk = fWalk;
    this.info = info;
    this.l0 = l0;
    this.l1 = l1;
    this.l2 = l2;
    this.l3 = l3;
    this.list = list;
    this.mine = mine;
    this.sBike = sBike;
    this.sCredit = sCredit;
    this.sEasy = sEasy;
    this.sFilter = sFilter;
    this.sInfo = sInfo;
    this.sList = sList;
    this.sMore = sMore;
    this.sMtb = sMtb;
    this.sWalk = sWalk;
    this.swiss = swiss;
    this.tabMine = tabMine;
    this.tabSwiss = tabSwiss;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers can use scroll methods without a
   * cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is attached nowhere and takes no layout parameters from
   * a container.
   */
  @NonNull
  public static ActivityToursBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent lets the inflater apply the layout root's layout parameters for that parent
   * type; attachToParent true also requires a non-null parent, because addView is then called on
   * it.
   */
  @NonNull
  public static ActivityToursBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent, which is what bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_tours, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the ScrollView root of activity_tours; a root of another type passes
   * the lookups and then fails at the cast with ClassCastException.
   */
  @NonNull
  public static ActivityToursBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every failed check breaks out of this block to the code after it, with id still holding the
    // id that was not found, so the return is reached only when all lookups succeed. Order affects
    // only the message: if both sFilter and swiss were absent, the break happens at sFilter and
    // only that name is reported.
    missingId: {
      id = R.id.btnImport;
      TextView btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.d0;
      TextView d0 = ViewBindings.findChildViewById(rootView, id);
      if (d0 == null) {
        break missingId;
      }

      id = R.id.d1;
      TextView d1 = ViewBindings.findChildViewById(rootView, id);
      if (d1 == null) {
        break missingId;
      }

      id = R.id.d2;
      TextView d2 = ViewBindings.findChildViewById(rootView, id);
      if (d2 == null) {
        break missingId;
      }

      id = R.id.d3;
      TextView d3 = ViewBindings.findChildViewById(rootView, id);
      if (d3 == null) {
        break missingId;
      }

      id = R.id.fAll;
      TextView fAll = ViewBindings.findChildViewById(rootView, id);
      if (fAll == null) {
        break missingId;
      }

      id = R.id.fBike;
      TextView fBike = ViewBindings.findChildViewById(rootView, id);
      if (fBike == null) {
        break missingId;
      }

      id = R.id.fMtb;
      TextView fMtb = ViewBindings.findChildViewById(rootView, id);
      if (fMtb == null) {
        break missingId;
      }

      id = R.id.fWalk;
      TextView fWalk = ViewBindings.findChildViewById(rootView, id);
      if (fWalk == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.l0;
      TextView l0 = ViewBindings.findChildViewById(rootView, id);
      if (l0 == null) {
        break missingId;
      }

      id = R.id.l1;
      TextView l1 = ViewBindings.findChildViewById(rootView, id);
      if (l1 == null) {
        break missingId;
      }

      id = R.id.l2;
      TextView l2 = ViewBindings.findChildViewById(rootView, id);
      if (l2 == null) {
        break missingId;
      }

      id = R.id.l3;
      TextView l3 = ViewBindings.findChildViewById(rootView, id);
      if (l3 == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.mine;
      LinearLayout mine = ViewBindings.findChildViewById(rootView, id);
      if (mine == null) {
        break missingId;
      }

      id = R.id.sBike;
      TextView sBike = ViewBindings.findChildViewById(rootView, id);
      if (sBike == null) {
        break missingId;
      }

      id = R.id.sCredit;
      TextView sCredit = ViewBindings.findChildViewById(rootView, id);
      if (sCredit == null) {
        break missingId;
      }

      id = R.id.sEasy;
      TextView sEasy = ViewBindings.findChildViewById(rootView, id);
      if (sEasy == null) {
        break missingId;
      }

      id = R.id.sFilter;
      EditText sFilter = ViewBindings.findChildViewById(rootView, id);
      if (sFilter == null) {
        break missingId;
      }

      id = R.id.sInfo;
      TextView sInfo = ViewBindings.findChildViewById(rootView, id);
      if (sInfo == null) {
        break missingId;
      }

      id = R.id.sList;
      LinearLayout sList = ViewBindings.findChildViewById(rootView, id);
      if (sList == null) {
        break missingId;
      }

      id = R.id.sMore;
      TextView sMore = ViewBindings.findChildViewById(rootView, id);
      if (sMore == null) {
        break missingId;
      }

      id = R.id.sMtb;
      TextView sMtb = ViewBindings.findChildViewById(rootView, id);
      if (sMtb == null) {
        break missingId;
      }

      id = R.id.sWalk;
      TextView sWalk = ViewBindings.findChildViewById(rootView, id);
      if (sWalk == null) {
        break missingId;
      }

      id = R.id.swiss;
      LinearLayout swiss = ViewBindings.findChildViewById(rootView, id);
      if (swiss == null) {
        break missingId;
      }

      id = R.id.tabMine;
      TextView tabMine = ViewBindings.findChildViewById(rootView, id);
      if (tabMine == null) {
        break missingId;
      }

      id = R.id.tabSwiss;
      TextView tabSwiss = ViewBindings.findChildViewById(rootView, id);
      if (tabSwiss == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order; most arguments share one
      // type, so a swap would still compile and bind the wrong view.
      return new ActivityToursBinding((ScrollView) rootView, btnImport, d0, d1, d2, d3, fAll,
          fBike, fMtb, fWalk, info, l0, l1, l2, l3, list, mine, sBike, sCredit, sEasy, sFilter,
          sInfo, sList, sMore, sMtb, sWalk, swiss, tabMine, tabSwiss);
    }
    // getResourceName turns the numeric id into its full resource name, with package, type and
    // entry, so the message names the view rather than printing an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is caught here, so a missing required child surfaces as this exception to whoever
    // called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
