/*
 * Binds one category header row. inflate builds the row and passes it to bind, which fills the
 * count, emoji and name references in that order, or throws naming the first id it could not find.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvolio.smarttools.R;

/**
 * Typed references to the views of the item_category_header layout, a category header row;
 * bind either returns all of them non-null or throws, so callers never null-check the fields.
 */
public final class ItemCategoryHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView emoji;

  @NonNull
  public final TextView name;

  /**
   * Private, so instances only come out of bind after all three lookups have succeeded.
   */
  private ItemCategoryHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView count,
      @NonNull TextView emoji,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.count = count;
    this.emoji = emoji;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the row detached and drops the layout_* attributes on its root view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the row layout params suited to that
    // parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_category_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryHeaderBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the first missing view. For example,
    // with emoji absent, the message names emoji and name is never checked.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.emoji;
      TextView emoji = ViewBindings.findChildViewById(rootView, id);
      if (emoji == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that isn't a LinearLayout throws
      // ClassCastException here, but only after every lookup has passed.
      return new ItemCategoryHeaderBinding((LinearLayout) rootView, count, emoji, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
