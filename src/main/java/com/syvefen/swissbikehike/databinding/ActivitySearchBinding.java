package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

/**
 * Gives typed access to the views of the activity_search layout, whose root is a LinearLayout.
 * inflate builds the tree and passes its root to bind, which resolves seven required children by
 * ID and throws on the first one missing, so a returned binding always has every field set.
 */
public final class ActivitySearchBinding implements ViewBinding {
  /**
   * bind casts the incoming root to LinearLayout, so a root of another type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnExport;

  @NonNull
  public final TextView btnImport;

  @NonNull
  public final TextView btnShowAll;

  @NonNull
  public final TextView credit;

  @NonNull
  public final LinearLayout favRow;

  /**
   * A ListView, which takes its rows from an adapter rather than from child views declared in the
   * layout.
   */
  @NonNull
  public final ListView list;

  /**
   * The only editable view in this binding.
   */
  @NonNull
  public final EditText query;

  private ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull TextView btnExport,
      @NonNull TextView btnImport, @NonNull TextView btnShowAll, @NonNull TextView credit,
      @NonNull LinearLayout favRow, @NonNull ListView list, @NonNull EditText query) {
    this.rootView = rootView;
    this.btnExport = btnExport;
    this.btnImport = btnImport;
    this.btnShowAll = btnShowAll;
    this.credit = credit;
    this.favRow = favRow;
    this.list = list;
    this.query = query;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that parent only supplies layout params; attaching, if asked for,
    // is done just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id naming the first missing view in the order
    // shown, e.g. btnExport before query.
    missingId: {
      id = R.id.btnExport;
      TextView btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btnImport;
      TextView btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnShowAll;
      TextView btnShowAll = ViewBindings.findChildViewById(rootView, id);
      if (btnShowAll == null) {
        break missingId;
      }

      id = R.id.credit;
      TextView credit = ViewBindings.findChildViewById(rootView, id);
      if (credit == null) {
        break missingId;
      }

      id = R.id.favRow;
      LinearLayout favRow = ViewBindings.findChildViewById(rootView, id);
      if (favRow == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.query;
      EditText query = ViewBindings.findChildViewById(rootView, id);
      if (query == null) {
        break missingId;
      }

      // Reached only when all seven lookups found their views.
      return new ActivitySearchBinding((LinearLayout) rootView, btnExport, btnImport, btnShowAll,
          credit, favRow, list, query);
    }
    // getResourceName gives the package:id/name form of the missing ID for the message; the error
    // is thrown rather than returned as null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
