/*
 * Gives typed access to the Home layout's brand and tagline texts, crown icon, promo banner,
 * search field with its clear and mic icons, and the tools list. Both inflate overloads lead to
 * bind, which resolves the eight children by id in sequence and builds the binding only when all
 * are present. The result holds final references and no other state.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
 * Typed references to the views of the fragment_home layout, the Home tab;
 * bind either returns all of them non-null or throws, so callers never null-check the fields.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The same object as the inflated root; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView brand;

  @NonNull
  public final ImageView crown;

  @NonNull
  public final TextView promoBanner;

  @NonNull
  public final EditText search;

  @NonNull
  public final ImageView searchClear;

  @NonNull
  public final ImageView searchMic;

  @NonNull
  public final TextView tagline;

  @NonNull
  public final RecyclerView toolsRecycler;

  /**
   * Reachable only from bind, after each of the eight lookups returned non-null.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView brand,
      @NonNull ImageView crown,
      @NonNull TextView promoBanner,
      @NonNull EditText search,
      @NonNull ImageView searchClear,
      @NonNull ImageView searchMic,
      @NonNull TextView tagline,
      @NonNull RecyclerView toolsRecycler) {
    this.rootView = rootView;
    this.brand = brand;
    this.crown = crown;
    this.promoBanner = promoBanner;
    this.search = search;
    this.searchClear = searchClear;
    this.searchMic = searchMic;
    this.tagline = tagline;
    this.toolsRecycler = toolsRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the layout's own root rather than
    // the parent, then attaches it by hand.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Attaching happens before bind, so if a view is missing, the root is already in parent when
    // the exception is thrown.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves its id in id and breaks out, so the exception names the first view
    // that is missing.
    missingId: {
      // Order decides the error: with both brand and toolsRecycler absent, the exception names
      // brand, the first one looked up.
      id = R.id.brand;
      TextView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.crown;
      ImageView crown = ViewBindings.findChildViewById(rootView, id);
      if (crown == null) {
        break missingId;
      }

      id = R.id.promoBanner;
      TextView promoBanner = ViewBindings.findChildViewById(rootView, id);
      if (promoBanner == null) {
        break missingId;
      }

      id = R.id.search;
      // A view with this id that is a plain TextView rather than an EditText fails here with
      // ClassCastException, not with the missing-view error.
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchClear;
      ImageView searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.searchMic;
      ImageView searchMic = ViewBindings.findChildViewById(rootView, id);
      if (searchMic == null) {
        break missingId;
      }

      id = R.id.tagline;
      TextView tagline = ViewBindings.findChildViewById(rootView, id);
      if (tagline == null) {
        break missingId;
      }

      id = R.id.toolsRecycler;
      RecyclerView toolsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (toolsRecycler == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only here, after every child lookup, so a root of another
      // type throws ClassCastException at this point.
      return new FragmentHomeBinding((LinearLayout) rootView, brand, crown, promoBanner, search, searchClear, searchMic, tagline, toolsRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the failure type for a missing view; the message carries the
    // resource name of the first id not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
