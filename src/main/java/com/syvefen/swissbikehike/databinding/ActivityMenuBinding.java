/*
 * Gives typed access to the views of the activity_menu layout, whose root is a ScrollView. A
 * caller either uses inflate, which builds the view tree from the layout and hands its root to
 * bind, or calls bind directly on a tree it already has. bind looks up every required child by
 * resource ID and passes all of them, with the root, to the private constructor, so a finished
 * instance never holds a null view. Nothing is shared between instances; each call yields a new
 * binding tied to one view tree.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

public final class ActivityMenuBinding implements ViewBinding {
  /**
   * Outermost view, exposed only through getRoot; bind casts whatever root it receives to
   * ScrollView, so binding a tree with a different root type fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView about;

  @NonNull
  public final TextView btnDirOrder;

  @NonNull
  public final TextView btnDirSave;

  @NonNull
  public final TextView btnFavs;

  @NonNull
  public final TextView btnNight;

  @NonNull
  public final TextView btnOffDelete;

  @NonNull
  public final TextView btnOffMain;

  @NonNull
  public final TextView btnOffMobile;

  @NonNull
  public final TextView btnOffOld;

  @NonNull
  public final TextView btnPlacesMap;

  @NonNull
  public final TextView btnSharePos;

  @NonNull
  public final TextView btnTours;

  @NonNull
  public final TextView dirHead;

  /**
   * The only editable field in this binding; apart from offBar and tripsList, every other child is
   * a plain TextView.
   */
  @NonNull
  public final EditText dirKey;

  @NonNull
  public final TextView dirNote;

  @NonNull
  public final ProgressBar offBar;

  @NonNull
  public final TextView offInfo;

  @NonNull
  public final TextView offPolicy;

  @NonNull
  public final TextView offState;

  @NonNull
  public final TextView tripsInfo;

  /**
   * A LinearLayout container rather than a single widget, so callers can add or remove child views
   * in it at run time.
   */
  @NonNull
  public final LinearLayout tripsList;

  /**
   * Private so that only bind can create instances, which guarantees every argument has already
   * passed its null check; argument order matches the field order and the call in bind.
   */
  private ActivityMenuBinding(@NonNull ScrollView rootView, @NonNull TextView about,
      @NonNull TextView btnDirOrder, @NonNull TextView btnDirSave, @NonNull TextView btnFavs,
      @NonNull TextView btnNight, @NonNull TextView btnOffDelete, @NonNull TextView btnOffMain,
      @NonNull TextView btnOffMobile, @NonNull TextView btnOffOld, @NonNull TextView btnPlacesMap,
      @NonNull TextView btnSharePos, @NonNull TextView btnTours, @NonNull TextView dirHead,
      @NonNull EditText dirKey, @NonNull TextView dirNote, @NonNull ProgressBar offBar,
      @NonNull TextView offInfo, @NonNull TextView offPolicy, @NonNull TextView offState,
      @NonNull TextView tripsInfo, @NonNull LinearLayout tripsList) {
    this.rootView = rootView;
    this.about = about;
    this.btnDirOrder = btnDirOrder;
    this.btnDirSave = btnDirSave;
    this.btnFavs = btnFavs;
    this.btnNight = btnNight;
    this.btnOffDelete = btnOffDelete;
    this.btnOffMain = btnOffMain;
    this.btnOffMobile = btnOffMobile;
    this.btnOffOld = btnOffOld;
    this.btnPlacesMap = btnPlacesMap;
    this.btnSharePos = btnSharePos;
    this.btnTours = btnTours;
    this.dirHead = dirHead;
    this.dirKey = dirKey;
    this.dirNote = dirNote;
    this.offBar = offBar;
    this.offInfo = offInfo;
    this.offPolicy = offPolicy;
    this.offState = offState;
    this.tripsInfo = tripsInfo;
    this.tripsList = tripsList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no parent-derived layout params and stays detached
    // until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when a parent is given; the parent then only supplies
    // matching layout params for the root, and attaching is done on the next lines instead.
    View root = inflater.inflate(R.layout.activity_menu, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attaching, so if a view is missing the exception is thrown even
    // though the root may already sit inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so breaking out of this block leaves id
    // holding the first required ID that was not found; checks run in the order shown, so with
    // both about and tripsList absent the message names about.
    missingId: {
      id = R.id.about;
      // The search covers the views below rootView, not rootView itself, and gives null when no
      // view with this ID is there.
      TextView about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.btnDirOrder;
      TextView btnDirOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnDirOrder == null) {
        break missingId;
      }

      id = R.id.btnDirSave;
      TextView btnDirSave = ViewBindings.findChildViewById(rootView, id);
      if (btnDirSave == null) {
        break missingId;
      }

      id = R.id.btnFavs;
      TextView btnFavs = ViewBindings.findChildViewById(rootView, id);
      if (btnFavs == null) {
        break missingId;
      }

      id = R.id.btnNight;
      TextView btnNight = ViewBindings.findChildViewById(rootView, id);
      if (btnNight == null) {
        break missingId;
      }

      id = R.id.btnOffDelete;
      TextView btnOffDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnOffDelete == null) {
        break missingId;
      }

      id = R.id.btnOffMain;
      TextView btnOffMain = ViewBindings.findChildViewById(rootView, id);
      if (btnOffMain == null) {
        break missingId;
      }

      id = R.id.btnOffMobile;
      TextView btnOffMobile = ViewBindings.findChildViewById(rootView, id);
      if (btnOffMobile == null) {
        break missingId;
      }

      id = R.id.btnOffOld;
      TextView btnOffOld = ViewBindings.findChildViewById(rootView, id);
      if (btnOffOld == null) {
        break missingId;
      }

      id = R.id.btnPlacesMap;
      TextView btnPlacesMap = ViewBindings.findChildViewById(rootView, id);
      if (btnPlacesMap == null) {
        break missingId;
      }

      id = R.id.btnSharePos;
      TextView btnSharePos = ViewBindings.findChildViewById(rootView, id);
      if (btnSharePos == null) {
        break missingId;
      }

      id = R.id.btnTours;
      TextView btnTours = ViewBindings.findChildViewById(rootView, id);
      if (btnTours == null) {
        break missingId;
      }

      id = R.id.dirHead;
      TextView dirHead = ViewBindings.findChildViewById(rootView, id);
      if (dirHead == null) {
        break missingId;
      }

      id = R.id.dirKey;
      EditText dirKey = ViewBindings.findChildViewById(rootView, id);
      if (dirKey == null) {
        break missingId;
      }

      id = R.id.dirNote;
      TextView dirNote = ViewBindings.findChildViewById(rootView, id);
      if (dirNote == null) {
        break missingId;
      }

      id = R.id.offBar;
      ProgressBar offBar = ViewBindings.findChildViewById(rootView, id);
      if (offBar == null) {
        break missingId;
      }

      id = R.id.offInfo;
      TextView offInfo = ViewBindings.findChildViewById(rootView, id);
      if (offInfo == null) {
        break missingId;
      }

      id = R.id.offPolicy;
      TextView offPolicy = ViewBindings.findChildViewById(rootView, id);
      if (offPolicy == null) {
        break missingId;
      }

      id = R.id.offState;
      TextView offState = ViewBindings.findChildViewById(rootView, id);
      if (offState == null) {
        break missingId;
      }

      id = R.id.tripsInfo;
      TextView tripsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tripsInfo == null) {
        break missingId;
      }

      id = R.id.tripsList;
      LinearLayout tripsList = ViewBindings.findChildViewById(rootView, id);
      if (tripsList == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded.
      return new ActivityMenuBinding((ScrollView) rootView, about, btnDirOrder, btnDirSave, btnFavs,
          btnNight, btnOffDelete, btnOffMain, btnOffMobile, btnOffOld, btnPlacesMap, btnSharePos,
          btnTours, dirHead, dirKey, dirNote, offBar, offInfo, offPolicy, offState, tripsInfo,
          tripsList);
    }
    // getResourceName turns the numeric ID into its full name of the form package:id/name, so the
    // message identifies the view by its layout name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported by throwing, never by returning null, so callers of bind and
    // inflate need no null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
