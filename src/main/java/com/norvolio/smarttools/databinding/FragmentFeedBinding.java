/*
 * Gives typed access to the feed layout's header texts, chip row, empty state, native ad slot and
 * list. Both inflate overloads end in bind, which looks up the ten children by id one after
 * another and builds the binding only when every lookup succeeds. The result holds only final view
 * references, so it carries no shared mutable state.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvolio.smarttools.R;

/**
 * Typed references to the views of the fragment_feed layout, the Favorites and History tabs;
 * bind either returns all of them non-null or throws, so callers never null-check the fields.
 */
public final class FragmentFeedBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, whose covariant return type lets callers use it
   * as a LinearLayout without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chips;

  @NonNull
  public final HorizontalScrollView chipsScroll;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView headerAction;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final FrameLayout nativeAdSlot;

  @NonNull
  public final RecyclerView recycler;

  /**
   * Private, so bind is the only way to build an instance and every argument has already passed
   * its null check there.
   */
  private FragmentFeedBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chips,
      @NonNull HorizontalScrollView chipsScroll,
      @NonNull LinearLayout empty,
      @NonNull ImageView emptyIcon,
      @NonNull TextView emptyText,
      @NonNull TextView headerAction,
      @NonNull TextView headerSubtitle,
      @NonNull TextView headerTitle,
      @NonNull FrameLayout nativeAdSlot,
      @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.chips = chips;
    this.chipsScroll = chipsScroll;
    this.empty = empty;
    this.emptyIcon = emptyIcon;
    this.emptyText = emptyText;
    this.headerAction = headerAction;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.nativeAdSlot = nativeAdSlot;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root comes back detached and its XML layout
    // parameters are not applied until it is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the layout's own root rather than
    // the parent, then attaches it by hand.
    View root = inflater.inflate(R.layout.fragment_feed, parent, false);
    // A true flag with a null parent throws NullPointerException from addView before any binding
    // happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still holds the last id tried after a break.
    int id;
    // Each failed lookup leaves its id in id and breaks out, so the exception names the first view
    // that is missing.
    missingId: {
      // Lookups run in this fixed order, so with several views absent the error names the
      // earliest: if both empty and recycler are missing, it reports empty.
      id = R.id.chips;
      // findChildViewById is generic in its return type, so a view with this id that is not a
      // LinearLayout fails with ClassCastException on this assignment rather than reaching the
      // null check.
      LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.chipsScroll;
      HorizontalScrollView chipsScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipsScroll == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.emptyIcon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.headerAction;
      TextView headerAction = ViewBindings.findChildViewById(rootView, id);
      if (headerAction == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.nativeAdSlot;
      FrameLayout nativeAdSlot = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdSlot == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout throws ClassCastException
      // only after all ten children were found.
      return new FragmentFeedBinding((LinearLayout) rootView, chips, chipsScroll, empty, emptyIcon, emptyText, headerAction, headerSubtitle, headerTitle, nativeAdSlot, recycler);
    }
    // getResourceName gives the full package:type/entry form, so the message ends like
    // com.norvolio.smarttools:id/recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
