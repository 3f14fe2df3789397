package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.R;

/**
 * Gives typed access to the views of the activity_start layout, whose root is a LinearLayout.
 * inflate builds the tree and hands its root to bind, which looks up five required children by ID
 * and throws on the first one missing, so every field of a returned binding is set.
 */
public final class ActivityStartBinding implements ViewBinding {
  /**
   * bind casts the incoming root to LinearLayout, so a root of any other type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * One of three LinearLayout containers in this binding, alongside transitBlock and walkBlock;
   * footer and offHint are plain TextViews.
   */
  @NonNull
  public final LinearLayout bikeBlock;

  @NonNull
  public final TextView footer;

  @NonNull
  public final TextView offHint;

  @NonNull
  public final LinearLayout transitBlock;

  @NonNull
  public final LinearLayout walkBlock;

  private ActivityStartBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bikeBlock,
      @NonNull TextView footer, @NonNull TextView offHint, @NonNull LinearLayout transitBlock,
      @NonNull LinearLayout walkBlock) {
    this.rootView = rootView;
    this.bikeBlock = bikeBlock;
    this.footer = footer;
    this.offHint = offHint;
    this.transitBlock = transitBlock;
    this.walkBlock = walkBlock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that parent only supplies layout params; attaching happens below
    // and then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the first missing ID in the order
    // shown, e.g. bikeBlock before walkBlock.
    missingId: {
      id = R.id.bikeBlock;
      LinearLayout bikeBlock = ViewBindings.findChildViewById(rootView, id);
      if (bikeBlock == null) {
        break missingId;
      }

      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.offHint;
      TextView offHint = ViewBindings.findChildViewById(rootView, id);
      if (offHint == null) {
        break missingId;
      }

      id = R.id.transitBlock;
      LinearLayout transitBlock = ViewBindings.findChildViewById(rootView, id);
      if (transitBlock == null) {
        break missingId;
      }

      id = R.id.walkBlock;
      LinearLayout walkBlock = ViewBindings.findChildViewById(rootView, id);
      if (walkBlock == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded.
      return new ActivityStartBinding((LinearLayout) rootView, bikeBlock, footer, offHint,
          transitBlock, walkBlock);
    }
    // getResourceName turns the failed numeric ID into its package:id/name form so the message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
