/*
 * Binds the web_bar layout, a FrameLayout root holding one required TextView, webUse. inflate
 * builds the tree and bind checks that child before building the instance.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

// View binding for the web_bar layout.
public final class WebBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView webUse;

  private WebBarBinding(@NonNull FrameLayout rootView, @NonNull TextView webUse) {
    this.rootView = rootView;
    this.webUse = webUse;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added to it with
   * addView after inflation.
   */
  @NonNull
  public static WebBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.web_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebBarBinding bind(@NonNull View rootView) {
    // With only one child, a plain if is enough in place of a labelled block, and the thrown
    // message still names the missing view by its resource name.
    int id = R.id.webUse;
    TextView webUse = ViewBindings.findChildViewById(rootView, id);
    if (webUse == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a FrameLayout; a root of any other type fails here with ClassCastException.
    return new WebBarBinding((FrameLayout) rootView, webUse);
  }
}
