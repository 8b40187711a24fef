/*
 * Binds the views of the activity_main layout to typed fields so callers need not look each one up
 * by id. Either inflate method builds the layout and hands its root to bind, which finds every
 * required child by id, in a fixed order, and passes them all to the private constructor. The
 * first id not found stops the lookups and raises an exception naming that resource, so a binding
 * is never built with part of its views.
 */
package net.teltetra.tablecam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.teltetra.tablecam.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top-level view of the layout, returned by getRoot; bind casts whatever root it receives to
   * ScrollView, so a layout whose root is another type fails at that cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is set once by the constructor and is non-null, because bind reaches
   * the constructor only after every lookup has succeeded.
   */
  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnFlipCamera;

  @NonNull
  public final Button btnOnce;

  @NonNull
  public final Button btnToggle;

  @NonNull
  public final EditText etLobbyCode;

  @NonNull
  public final PreviewView preview;

  @NonNull
  public final SeekBar seekExposure;

  @NonNull
  public final SeekBar seekInterval;

  @NonNull
  public final SeekBar seekZoom;

  @NonNull
  public final Spinner spinQuality;

  @NonNull
  public final Spinner spinResolution;

  @NonNull
  public final Switch switchAF;

  @NonNull
  public final TextView tvAFHint;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final TextView tvExposure;

  @NonNull
  public final TextView tvInterval;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvZoom;

  /**
   * Private, so bind is the only way to build a binding and the non-null guarantee on every field
   * holds.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnConnect,
      @NonNull Button btnFlipCamera, @NonNull Button btnOnce, @NonNull Button btnToggle,
      @NonNull EditText etLobbyCode, @NonNull PreviewView preview, @NonNull SeekBar seekExposure,
      @NonNull SeekBar seekInterval, @NonNull SeekBar seekZoom, @NonNull Spinner spinQuality,
      @NonNull Spinner spinResolution, @NonNull Switch switchAF, @NonNull TextView tvAFHint,
      @NonNull TextView tvCode, @NonNull TextView tvExposure, @NonNull TextView tvInterval,
      @NonNull TextView tvStatus, @NonNull TextView tvZoom) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnFlipCamera = btnFlipCamera;
    this.btnOnce = btnOnce;
    this.btnToggle = btnToggle;
    this.etLobbyCode = etLobbyCode;
    this.preview = preview;
    this.seekExposure = seekExposure;
    this.seekInterval = seekInterval;
    this.seekZoom = seekZoom;
    this.spinQuality = spinQuality;
    this.spinResolution = spinResolution;
    this.switchAF = switchAF;
    this.tvAFHint = tvAFHint;
    this.tvCode = tvCode;
    this.tvExposure = tvExposure;
    this.tvInterval = tvInterval;
    this.tvStatus = tvStatus;
    this.tvZoom = tvZoom;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated tree is returned without being attached
    // anywhere and the caller decides where to place getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false; the parent is still passed so the inflater can give
    // the root layout params suited to that parent. Attaching is then done by hand below, which
    // keeps root as the layout's own top view rather than the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id kept for the error message.
    int id;
    // Labeled block: the success path returns from inside it, and each failed lookup breaks out to
    // the throw below with id still holding the id that was being searched.
    missingId: {
      id = R.id.btnConnect;
      // findChildViewById searches the descendants of rootView, and its generic result is assigned
      // to the field's declared type, so a view with the right id but a different class would not
      // pass here either.
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnFlipCamera;
      Button btnFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnFlipCamera == null) {
        break missingId;
      }

      id = R.id.btnOnce;
      Button btnOnce = ViewBindings.findChildViewById(rootView, id);
      if (btnOnce == null) {
        break missingId;
      }

      id = R.id.btnToggle;
      Button btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.etLobbyCode;
      EditText etLobbyCode = ViewBindings.findChildViewById(rootView, id);
      if (etLobbyCode == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.seekExposure;
      SeekBar seekExposure = ViewBindings.findChildViewById(rootView, id);
      if (seekExposure == null) {
        break missingId;
      }

      id = R.id.seekInterval;
      SeekBar seekInterval = ViewBindings.findChildViewById(rootView, id);
      if (seekInterval == null) {
        break missingId;
      }

      id = R.id.seekZoom;
      SeekBar seekZoom = ViewBindings.findChildViewById(rootView, id);
      if (seekZoom == null) {
        break missingId;
      }

      id = R.id.spinQuality;
      Spinner spinQuality = ViewBindings.findChildViewById(rootView, id);
      if (spinQuality == null) {
        break missingId;
      }

      id = R.id.spinResolution;
      Spinner spinResolution = ViewBindings.findChildViewById(rootView, id);
      if (spinResolution == null) {
        break missingId;
      }

      id = R.id.switchAF;
      Switch switchAF = ViewBindings.findChildViewById(rootView, id);
      if (switchAF == null) {
        break missingId;
      }

      id = R.id.tvAFHint;
      TextView tvAFHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAFHint == null) {
        break missingId;
      }

      id = R.id.tvCode;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tvExposure;
      TextView tvExposure = ViewBindings.findChildViewById(rootView, id);
      if (tvExposure == null) {
        break missingId;
      }

      id = R.id.tvInterval;
      TextView tvInterval = ViewBindings.findChildViewById(rootView, id);
      if (tvInterval == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Last lookup; for example, if only tvZoom is absent, the seventeen lookups above succeed,
      // id becomes R.id.tvZoom, and the break leads to an error naming that id.
      id = R.id.tvZoom;
      TextView tvZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups found a view; rootView itself is cast to ScrollView
      // here, not checked by id.
      return new ActivityMainBinding((ScrollView) rootView, btnConnect, btnFlipCamera, btnOnce,
          btnToggle, etLobbyCode, preview, seekExposure, seekInterval, seekZoom, spinQuality,
          spinResolution, switchAF, tvAFHint, tvCode, tvExposure, tvInterval, tvStatus, tvZoom);
    }
    // getResourceName turns the numeric id into its full resource name, of the form
    // package:id/entry, so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
