/*
 * Binds one tool card of the Home grids, whose root is a FrameLayout. inflate builds the card and
 * hands it to bind, which resolves fav, icon, icon_box and name in that order, or throws naming
 * the first id it could not find.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvolio.smarttools.R;

/**
 * Typed references to the views of the item_home_tool layout, one tool card of the Home grids;
 * bind either returns all of them non-null or throws, so callers never null-check the fields.
 */
public final class ItemHomeToolBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView fav;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconBox;

  @NonNull
  public final TextView name;

  /**
   * Private, so every instance comes from bind with all four views found.
   */
  private ItemHomeToolBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView fav,
      @NonNull ImageView icon,
      @NonNull FrameLayout iconBox,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.fav = fav;
    this.icon = icon;
    this.iconBox = iconBox;
    this.name = name;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeToolBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the card detached and discards the layout_* attributes on its root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still sizes the card with that parent's layout
    // params; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_home_tool, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeToolBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so a break reports the first gap. For example, if icon
    // is missing, the message names icon and neither icon_box nor name is searched.
    missingId: {
      id = R.id.fav;
      ImageView fav = ViewBindings.findChildViewById(rootView, id);
      if (fav == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The resource id is icon_box, while the field that holds it is iconBox.
      id = R.id.icon_box;
      FrameLayout iconBox = ViewBindings.findChildViewById(rootView, id);
      if (iconBox == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Casting the root to FrameLayout throws ClassCastException if the layout's root is another
      // type, after all lookups pass.
      return new ItemHomeToolBinding((FrameLayout) rootView, fav, icon, iconBox, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
