/*
 * Binds the item_search layout, whose root is itself the single TextView, so no child lookup
 * happens and rootView and text refer to one object.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syvefen.swissbikehike.R;

// View binding for the item_search layout: one search result label.
public final class ItemSearchBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text;

  private ItemSearchBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchBinding bind(@NonNull View rootView) {
    // An explicit null check stands in for the lookups that would otherwise fail on a null root,
    // and the message gives the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root view is itself the text label.
    TextView text = (TextView) rootView;
    // The same TextView fills both the root and the text field; a root that is not a TextView
    // fails earlier at the cast with ClassCastException.
    return new ItemSearchBinding(text, text);
  }
}
