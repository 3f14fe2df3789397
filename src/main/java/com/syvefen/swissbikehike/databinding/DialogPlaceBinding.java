/*
 * Applies the same pattern to dialog_place. inflate builds the tree without letting the inflater
 * attach it, and bind looks up thirteen TextView children under a ScrollView root. Only a complete
 * set reaches the private constructor, so every public field of a returned instance is non-null. A
 * missing child stops the lookups at that point and raises a NullPointerException naming it.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

// View binding for the dialog_place layout: place details and their actions.
public final class DialogPlaceBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, returned by getRoot typed as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView pCall;

  @NonNull
  public final TextView pCategory;

  @NonNull
  public final TextView pContact;

  @NonNull
  public final TextView pCopy;

  @NonNull
  public final TextView pDirectory;

  @NonNull
  public final TextView pFav;

  @NonNull
  public final TextView pHours;

  @NonNull
  public final TextView pLines;

  @NonNull
  public final TextView pShare;

  @NonNull
  public final TextView pStatus;

  @NonNull
  public final TextView pTitle;

  @NonNull
  public final TextView pWeb;

  @NonNull
  public final TextView pWhere;

  private DialogPlaceBinding(@NonNull ScrollView rootView, @NonNull TextView pCall,
      @NonNull TextView pCategory, @NonNull TextView pContact, @NonNull TextView pCopy,
      @NonNull TextView pDirectory, @NonNull TextView pFav, @NonNull TextView pHours,
      @NonNull TextView pLines, @NonNull TextView pShare, @NonNull TextView pStatus,
      @NonNull TextView pTitle, @NonNull TextView pWeb, @NonNull TextView pWhere) {
    this.rootView = rootView;
    this.pCall = pCall;
    this.pCategory = pCategory;
    this.pContact = pContact;
    this.pCopy = pCopy;
    this.pDirectory = pDirectory;
    this.pFav = pFav;
    this.pHours = pHours;
    this.pLines = pLines;
    this.pShare = pShare;
    this.pStatus = pStatus;
    this.pTitle = pTitle;
    this.pWeb = pWeb;
    this.pWhere = pWhere;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlaceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the caller decides where the view tree goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself; when the flag is true, the
    // root is added to parent afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_place, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlaceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null result at any step jumps past the return to the error code, with id naming that
    // child. For example, if pHours were absent, pCall through pFav are found, the break occurs at
    // pHours, and the message carries the resource name of pHours.
    missingId: {
      id = R.id.pCall;
      TextView pCall = ViewBindings.findChildViewById(rootView, id);
      if (pCall == null) {
        break missingId;
      }

      id = R.id.pCategory;
      TextView pCategory = ViewBindings.findChildViewById(rootView, id);
      if (pCategory == null) {
        break missingId;
      }

      id = R.id.pContact;
      TextView pContact = ViewBindings.findChildViewById(rootView, id);
      if (pContact == null) {
        break missingId;
      }

      id = R.id.pCopy;
      TextView pCopy = ViewBindings.findChildViewById(rootView, id);
      if (pCopy == null) {
        break missingId;
      }

      id = R.id.pDirectory;
      TextView pDirectory = ViewBindings.findChildViewById(rootView, id);
      if (pDirectory == null) {
        break missingId;
      }

      id = R.id.pFav;
      TextView pFav = ViewBindings.findChildViewById(rootView, id);
      if (pFav == null) {
        break missingId;
      }

      id = R.id.pHours;
      TextView pHours = ViewBindings.findChildViewById(rootView, id);
      if (pHours == null) {
        break missingId;
      }

      id = R.id.pLines;
      TextView pLines = ViewBindings.findChildViewById(rootView, id);
      if (pLines == null) {
        break missingId;
      }

      id = R.id.pShare;
      TextView pShare = ViewBindings.findChildViewById(rootView, id);
      if (pShare == null) {
        break missingId;
      }

      id = R.id.pStatus;
      TextView pStatus = ViewBindings.findChildViewById(rootView, id);
      if (pStatus == null) {
        break missingId;
      }

      id = R.id.pTitle;
      TextView pTitle = ViewBindings.findChildViewById(rootView, id);
      if (pTitle == null) {
        break missingId;
      }

      id = R.id.pWeb;
      TextView pWeb = ViewBindings.findChildViewById(rootView, id);
      if (pWeb == null) {
        break missingId;
      }

      id = R.id.pWhere;
      TextView pWhere = ViewBindings.findChildViewById(rootView, id);
      if (pWhere == null) {
        break missingId;
      }

      // All thirteen children are TextViews, so the type checker cannot catch a mismatch against
      // the constructor's order; a swap would silently bind the wrong view to a field.
      return new DialogPlaceBinding((ScrollView) rootView, pCall, pCategory, pContact, pCopy,
          pDirectory, pFav, pHours, pLines, pShare, pStatus, pTitle, pWeb, pWhere);
    }
    // Resolves the failed id to its full resource name so the exception message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
