/*
 * Inflates the map screen layout and resolves 55 child views into final fields, so callers reach
 * each view without looking it up again. Control enters through one of the inflate overloads or
 * directly through bind. Inflate hands the freshly inflated root to bind, and bind performs every
 * lookup before the private constructor runs. Either every required view is found with its
 * expected type and a complete object is returned, or construction stops with an exception naming
 * the first absent id. The object holds view references only and does no further work after
 * binding.
 */
package com.syvefen.swissbikehike.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvefen.swissbikehike.ProfileView;
import com.syvefen.swissbikehike.R;
import com.syvefen.swissbikehike.TurnArrowView;

import org.maplibre.android.maps.MapView;

/**
 * Instances can only come from bind, because the constructor is private, so no instance exists
 * with a field left unresolved.
 */
public final class ActivityMapBinding implements ViewBinding {
  /**
   * Backs getRoot; it is typed as LinearLayout because bind casts the supplied root to that class,
   * so a layout whose top element is any other view class fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and marked non-null because bind returns normally only after
   * every lookup has produced a view, so callers need no null checks on them.
   */
  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final TextView attribution;

  @NonNull
  public final TextView btnDepartures;

  @NonNull
  public final TextView btnDrop;

  @NonNull
  public final TextView btnFind;

  @NonNull
  public final TextView btnFollow;

  @NonNull
  public final TextView btnGo;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final TextView btnPlaces;

  @NonNull
  public final TextView btnPlan;

  @NonNull
  public final TextView btnRec;

  @NonNull
  public final TextView btnResultsClose;

  @NonNull
  public final TextView btnRoute;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnTours;

  @NonNull
  public final TextView btnZoomIn;

  @NonNull
  public final TextView btnZoomOut;

  @NonNull
  public final TextView lAlt;

  @NonNull
  public final TextView lDist;

  /**
   * Declared with the library's MapView type rather than a plain View; the lookup in bind infers
   * this type, so an element with this id of another class fails at assignment instead of being
   * stored.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final FrameLayout modeBadge;

  @NonNull
  public final TextView modeBadgeText;

  /**
   * Both this field and navThenArrow use the app's own TurnArrowView class; the layout must
   * declare those exact classes (or subclasses) under these ids for bind to succeed.
   */
  @NonNull
  public final TurnArrowView navArrow;

  @NonNull
  public final TextView navDist;

  @NonNull
  public final LinearLayout navPanel;

  @NonNull
  public final TextView navStreet;

  @NonNull
  public final TextView navThen;

  @NonNull
  public final TurnArrowView navThenArrow;

  @NonNull
  public final TextView navThenLabel;

  @NonNull
  public final TextView pinLabel;

  @NonNull
  public final LinearLayout pinStrip;

  @NonNull
  public final LinearLayout preview;

  /**
   * The layout holds two ProfileView instances, this one and pvProfile; they are distinct views
   * with separate ids, so updating one never changes the other.
   */
  @NonNull
  public final ProfileView profile;

  @NonNull
  public final LinearLayout pvChoices;

  @NonNull
  public final TextView pvClose;

  @NonNull
  public final TextView pvDetail;

  @NonNull
  public final ProfileView pvProfile;

  @NonNull
  public final TextView pvSave;

  @NonNull
  public final TextView pvShare;

  @NonNull
  public final TextView pvStart;

  @NonNull
  public final LinearLayout pvSteps;

  @NonNull
  public final TextView pvStepsBtn;

  /**
   * Stored separately from pvSteps, so a caller can reach both the ScrollView and the LinearLayout
   * that pvSteps names without walking the hierarchy.
   */
  @NonNull
  public final ScrollView pvStepsScroll;

  @NonNull
  public final TextView pvSummary;

  @NonNull
  public final TextView resultsLabel;

  @NonNull
  public final LinearLayout resultsStrip;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout strips;

  @NonNull
  public final TextView tDetail;

  @NonNull
  public final TextView tTitle;

  @NonNull
  public final LinearLayout transitPanel;

  @NonNull
  public final TextView vAlt;

  @NonNull
  public final TextView vDist;

  @NonNull
  public final TextView vSpeed;

  /**
   * Last field in alphabetical order, matching the final lookup in bind and the final constructor
   * argument; adding a view means extending all three places in the same order.
   */
  @NonNull
  public final LinearLayout zoomColumn;

  /**
   * Takes arguments in the same alphabetical order as the fields and as the lookups in bind;
   * because many share the type TextView, swapping two positions would still compile but would
   * wire the wrong views.
   */
  private ActivityMapBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionRow,
      @NonNull TextView attribution, @NonNull TextView btnDepartures, @NonNull TextView btnDrop,
      @NonNull TextView btnFind, @NonNull TextView btnFollow, @NonNull TextView btnGo,
      @NonNull TextView btnMenu, @NonNull TextView btnPlaces, @NonNull TextView btnPlan,
      @NonNull TextView btnRec, @NonNull TextView btnResultsClose, @NonNull TextView btnRoute,
      @NonNull TextView btnSave, @NonNull TextView btnTours, @NonNull TextView btnZoomIn,
      @NonNull TextView btnZoomOut, @NonNull TextView lAlt, @NonNull TextView lDist,
      @NonNull MapView map, @NonNull FrameLayout modeBadge, @NonNull TextView modeBadgeText,
      @NonNull TurnArrowView navArrow, @NonNull TextView navDist, @NonNull LinearLayout navPanel,
      @NonNull TextView navStreet, @NonNull TextView navThen, @NonNull TurnArrowView navThenArrow,
      @NonNull TextView navThenLabel, @NonNull TextView pinLabel, @NonNull LinearLayout pinStrip,
      @NonNull LinearLayout preview, @NonNull ProfileView profile, @NonNull LinearLayout pvChoices,
      @NonNull TextView pvClose, @NonNull TextView pvDetail, @NonNull ProfileView pvProfile,
      @NonNull TextView pvSave, @NonNull TextView pvShare, @NonNull TextView pvStart,
      @NonNull LinearLayout pvSteps, @NonNull TextView pvStepsBtn,
      @NonNull ScrollView pvStepsScroll, @NonNull TextView pvSummary,
      @NonNull TextView resultsLabel, @NonNull LinearLayout resultsStrip, @NonNull TextView status,
      @NonNull LinearLayout strips, @NonNull TextView tDetail, @NonNull TextView tTitle,
      @NonNull LinearLayout transitPanel, @NonNull TextView vAlt, @NonNull TextView vDist,
      @NonNull TextView vSpeed, @NonNull LinearLayout zoomColumn) {
    // Plain assignments with no checks; the non-null guarantee comes entirely from bind having
    // rejected any missing view before reaching this constructor.
    this.rootView = rootView;
    this.actionRow = actionRow;
    this.attribution = attribution;
    this.btnDepartures = btnDepartures;
    this.btnDrop = btnDrop;
    this.btnFind = btnFind;
    this.btnFollow = btnFollow;
    this.btnGo = btnGo;
    this.btnMenu = btnMenu;
    this.btnPlaces = btnPlaces;
    this.btnPlan = btnPlan;
    this.btnRec = btnRec;
    this.btnResultsClose = btnResultsClose;
    this.btnRoute = btnRoute;
    this.btnSave = btnSave;
    this.btnTours = btnTours;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.lAlt = lAlt;
    this.lDist = lDist;
    this.map = map;
    this.modeBadge = modeBadge;
    this.modeBadgeText = modeBadgeText;
    this.navArrow = navArrow;
    this.navDist = navDist;
    this.navPanel = navPanel;
    this.navStreet = navStreet;
    this.navThen = navThen;
    this.navThenArrow = navThenArrow;
    this.navThenLabel = navThenLabel;
    this.pinLabel = pinLabel;
    this.pinStrip = pinStrip;
    this.preview = preview;
    this.profile = profile;
    this.pvChoices = pvChoices;
    this.pvClose = pvClose;
    this.pvDetail = pvDetail;
    this.pvProfile = pvProfile;
    this.pvSave = pvSave;
    this.pvShare = pvShare;
    this.pvStart = pvStart;
    this.pvSteps = pvSteps;
    this.pvStepsBtn = pvStepsBtn;
    this.pvStepsScroll = pvStepsScroll;
    this.pvSummary = pvSummary;
    this.resultsLabel = resultsLabel;
    this.resultsStrip = resultsStrip;
    this.status = status;
    this.strips = strips;
    this.tDetail = tDetail;
    this.tTitle = tTitle;
    this.transitPanel = transitPanel;
    this.vAlt = vAlt;
    this.vDist = vDist;
    this.vSpeed = vSpeed;
    this.zoomColumn = zoomColumn;
  }

  /**
   * Satisfies the ViewBinding contract; the returned LinearLayout is the same object passed to
   * bind, so this is what an activity passes to setContentView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating without a parent; the root then gets no layout parameters from a
   * container, and the caller is expected to attach it, for example through
   * setContentView(getRoot()).
   */
  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Callers passing attachToParent as true must supply a non-null parent, because the method
   * dereferences it to attach the new root.
   */
  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater derive layout parameters from the
    // parent without attaching yet; attachment is done by hand below so the inflate call always
    // returns the layout root itself and not the parent.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    // Attaching before bind means the view is already in the parent's hierarchy even if bind then
    // throws for a missing id.
    if (attachToParent) {
      parent.addView(root);
    }
    // All lookups and type checks happen in bind, so inflating and binding an existing view share
    // one path.
    return bind(root);
  }

  /**
   * Can also be called on a view inflated elsewhere; the view must be a LinearLayout whose
   * descendants include every id below, otherwise an exception is thrown.
   */
  @NonNull
  public static ActivityMapBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up; it is declared outside the labelled block so it
    // still names the failing id after a break.
    int id;
    // Labelled block used as a single exit for every failed lookup: any break skips construction
    // and falls through to the error message, avoiding 55 separate throw statements.
    missingId: {
      // Each step assigns the id first and only then looks it up, so when a lookup yields null the
      // variable already holds the exact id to report.
      id = R.id.actionRow;
      // ViewBindings.findChildViewById searches the views below rootView for the id; its generic
      // return type is inferred from the local variable, which is where a type mismatch surfaces.
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      // A null result means the layout lacks this id, and breaking here stops every later lookup;
      // only the first missing id in this alphabetical order is ever reported.
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.attribution;
      TextView attribution = ViewBindings.findChildViewById(rootView, id);
      if (attribution == null) {
        break missingId;
      }

      id = R.id.btnDepartures;
      TextView btnDepartures = ViewBindings.findChildViewById(rootView, id);
      if (btnDepartures == null) {
        break missingId;
      }

      id = R.id.btnDrop;
      TextView btnDrop = ViewBindings.findChildViewById(rootView, id);
      if (btnDrop == null) {
        break missingId;
      }

      id = R.id.btnFind;
      TextView btnFind = ViewBindings.findChildViewById(rootView, id);
      if (btnFind == null) {
        break missingId;
      }

      id = R.id.btnFollow;
      TextView btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btnGo;
      TextView btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPlaces;
      TextView btnPlaces = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaces == null) {
        break missingId;
      }

      id = R.id.btnPlan;
      TextView btnPlan = ViewBindings.findChildViewById(rootView, id);
      if (btnPlan == null) {
        break missingId;
      }

      id = R.id.btnRec;
      TextView btnRec = ViewBindings.findChildViewById(rootView, id);
      if (btnRec == null) {
        break missingId;
      }

      id = R.id.btnResultsClose;
      TextView btnResultsClose = ViewBindings.findChildViewById(rootView, id);
      if (btnResultsClose == null) {
        break missingId;
      }

      id = R.id.btnRoute;
      TextView btnRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnRoute == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTours;
      TextView btnTours = ViewBindings.findChildViewById(rootView, id);
      if (btnTours == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      TextView btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      TextView btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.lAlt;
      TextView lAlt = ViewBindings.findChildViewById(rootView, id);
      if (lAlt == null) {
        break missingId;
      }

      id = R.id.lDist;
      TextView lDist = ViewBindings.findChildViewById(rootView, id);
      if (lDist == null) {
        break missingId;
      }

      // For example, if the layout had no element with id map but had all earlier ones, the
      // lookups up to lDist succeed, id is set to R.id.map here, the lookup returns null, and the
      // resulting message names map.
      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.modeBadge;
      FrameLayout modeBadge = ViewBindings.findChildViewById(rootView, id);
      if (modeBadge == null) {
        break missingId;
      }

      id = R.id.modeBadgeText;
      TextView modeBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (modeBadgeText == null) {
        break missingId;
      }

      id = R.id.navArrow;
      TurnArrowView navArrow = ViewBindings.findChildViewById(rootView, id);
      if (navArrow == null) {
        break missingId;
      }

      id = R.id.navDist;
      TextView navDist = ViewBindings.findChildViewById(rootView, id);
      if (navDist == null) {
        break missingId;
      }

      id = R.id.navPanel;
      LinearLayout navPanel = ViewBindings.findChildViewById(rootView, id);
      if (navPanel == null) {
        break missingId;
      }

      id = R.id.navStreet;
      TextView navStreet = ViewBindings.findChildViewById(rootView, id);
      if (navStreet == null) {
        break missingId;
      }

      id = R.id.navThen;
      TextView navThen = ViewBindings.findChildViewById(rootView, id);
      if (navThen == null) {
        break missingId;
      }

      id = R.id.navThenArrow;
      TurnArrowView navThenArrow = ViewBindings.findChildViewById(rootView, id);
      if (navThenArrow == null) {
        break missingId;
      }

      id = R.id.navThenLabel;
      TextView navThenLabel = ViewBindings.findChildViewById(rootView, id);
      if (navThenLabel == null) {
        break missingId;
      }

      id = R.id.pinLabel;
      TextView pinLabel = ViewBindings.findChildViewById(rootView, id);
      if (pinLabel == null) {
        break missingId;
      }

      id = R.id.pinStrip;
      LinearLayout pinStrip = ViewBindings.findChildViewById(rootView, id);
      if (pinStrip == null) {
        break missingId;
      }

      id = R.id.preview;
      LinearLayout preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.profile;
      ProfileView profile = ViewBindings.findChildViewById(rootView, id);
      if (profile == null) {
        break missingId;
      }

      id = R.id.pvChoices;
      LinearLayout pvChoices = ViewBindings.findChildViewById(rootView, id);
      if (pvChoices == null) {
        break missingId;
      }

      id = R.id.pvClose;
      TextView pvClose = ViewBindings.findChildViewById(rootView, id);
      if (pvClose == null) {
        break missingId;
      }

      id = R.id.pvDetail;
      TextView pvDetail = ViewBindings.findChildViewById(rootView, id);
      if (pvDetail == null) {
        break missingId;
      }

      id = R.id.pvProfile;
      ProfileView pvProfile = ViewBindings.findChildViewById(rootView, id);
      if (pvProfile == null) {
        break missingId;
      }

      id = R.id.pvSave;
      TextView pvSave = ViewBindings.findChildViewById(rootView, id);
      if (pvSave == null) {
        break missingId;
      }

      id = R.id.pvShare;
      TextView pvShare = ViewBindings.findChildViewById(rootView, id);
      if (pvShare == null) {
        break missingId;
      }

      id = R.id.pvStart;
      TextView pvStart = ViewBindings.findChildViewById(rootView, id);
      if (pvStart == null) {
        break missingId;
      }

      id = R.id.pvSteps;
      LinearLayout pvSteps = ViewBindings.findChildViewById(rootView, id);
      if (pvSteps == null) {
        break missingId;
      }

      id = R.id.pvStepsBtn;
      TextView pvStepsBtn = ViewBindings.findChildViewById(rootView, id);
      if (pvStepsBtn == null) {
        break missingId;
      }

      id = R.id.pvStepsScroll;
      ScrollView pvStepsScroll = ViewBindings.findChildViewById(rootView, id);
      if (pvStepsScroll == null) {
        break missingId;
      }

      id = R.id.pvSummary;
      TextView pvSummary = ViewBindings.findChildViewById(rootView, id);
      if (pvSummary == null) {
        break missingId;
      }

      id = R.id.resultsLabel;
      TextView resultsLabel = ViewBindings.findChildViewById(rootView, id);
      if (resultsLabel == null) {
        break missingId;
      }

      id = R.id.resultsStrip;
      LinearLayout resultsStrip = ViewBindings.findChildViewById(rootView, id);
      if (resultsStrip == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.strips;
      LinearLayout strips = ViewBindings.findChildViewById(rootView, id);
      if (strips == null) {
        break missingId;
      }

      id = R.id.tDetail;
      TextView tDetail = ViewBindings.findChildViewById(rootView, id);
      if (tDetail == null) {
        break missingId;
      }

      id = R.id.tTitle;
      TextView tTitle = ViewBindings.findChildViewById(rootView, id);
      if (tTitle == null) {
        break missingId;
      }

      id = R.id.transitPanel;
      LinearLayout transitPanel = ViewBindings.findChildViewById(rootView, id);
      if (transitPanel == null) {
        break missingId;
      }

      id = R.id.vAlt;
      TextView vAlt = ViewBindings.findChildViewById(rootView, id);
      if (vAlt == null) {
        break missingId;
      }

      id = R.id.vDist;
      TextView vDist = ViewBindings.findChildViewById(rootView, id);
      if (vDist == null) {
        break missingId;
      }

      id = R.id.vSpeed;
      TextView vSpeed = ViewBindings.findChildViewById(rootView, id);
      if (vSpeed == null) {
        break missingId;
      }

      // Final lookup; reaching past this check proves all 55 views exist, which is the only route
      // to the constructor.
      id = R.id.zoomColumn;
      LinearLayout zoomColumn = ViewBindings.findChildViewById(rootView, id);
      if (zoomColumn == null) {
        break missingId;
      }

      // Local variables are handed over in the constructor's parameter order; rootView is cast
      // here, the one point where its class is checked.
      return new ActivityMapBinding((LinearLayout) rootView, actionRow, attribution, btnDepartures,
          btnDrop, btnFind, btnFollow, btnGo, btnMenu, btnPlaces, btnPlan, btnRec, btnResultsClose,
          btnRoute, btnSave, btnTours, btnZoomIn, btnZoomOut, lAlt, lDist, map, modeBadge,
          modeBadgeText, navArrow, navDist, navPanel, navStreet, navThen, navThenArrow, navThenLabel,
          pinLabel, pinStrip, preview, profile, pvChoices, pvClose, pvDetail, pvProfile, pvSave,
          pvShare, pvStart, pvSteps, pvStepsBtn, pvStepsScroll, pvSummary, resultsLabel,
          resultsStrip, status, strips, tDetail, tTitle, transitPanel, vAlt, vDist, vSpeed,
          zoomColumn);
    }
    // Reached only through a break, so id is never left unset here; getResourceName turns the
    // integer into its full resource name, such as com.syvefen.swissbikehike:id/map, for a
    // readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so callers of bind or inflate see an unchecked exception;
    // nothing in this class catches it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
