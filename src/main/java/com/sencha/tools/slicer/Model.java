/*
 * Holds the data bound from a slicer JSON manifest and drives the slicing of one source image.
 * Manifest.load binds the JSON through JsonUtil, then runs init, which links each widget back to
 * its manifest, fills in default border and radius, and indexes widgets by id; widgets need this
 * before isLegacy or perform can work. Manifest.perform walks the widgets, and each widget splits
 * its Kind-to-path map into LTR and RTL slices. LTR slices cut from the source image, while RTL
 * slices cut from a horizontally flipped copy of the widget's region while its geometry is
 * temporarily mirrored and then restored from a memento. Each Slice picks one of eight shared
 * Operation instances by dispatching its Kind through a KindHandler and checking for a horizontal
 * gradient. audit records every slice path in one map shared across widgets so that an Auditor
 * hears about paths claimed twice.
 */
package com.sencha.tools.slicer;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.operations.Background;
import com.sencha.tools.slicer.operations.Corners;
import com.sencha.tools.slicer.operations.FrameBackground;
import com.sencha.tools.slicer.operations.HorizontalGradientBackground;
import com.sencha.tools.slicer.operations.HorizontalGradientCorners;
import com.sencha.tools.slicer.operations.HorizontalGradientFrameBackground;
import com.sencha.tools.slicer.operations.HorizontalGradientSides;
import com.sencha.tools.slicer.operations.Sides;
import com.sencha.util.ImagePool;
import com.sencha.util.ImageUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.MathUtil;
import com.sencha.util.Side;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;

/**
 * This class documents models used to hold data from the Slicer JSON descriptors.
 */
public class Model
{
    /**
     * Simple geometry used to hold integer-space values for a box.
     */
    public static class Box
    {
        /**
         * Common Box values.
         */
        public static final Box NULL = new Box();

        /**
         * x and y locate the widget's region in the source image and w and h give its size, as
         * performRtl reads them.
         */
        public int h;
        public int w;
        public int x;
        public int y;

        public Box() {
        }

        /**
         * Copy constructor used by restoreMemento so a memento and its widget never share one Box,
         * which goRtl changes in place.
         */
        public Box (Box box) {
            x = box.x;
            y = box.y;
            w = box.w;
            h = box.h;
        }
    }

    /**
     * Simple Border model.  With LTR and RTL support.
     */
    public static class Border
    {
        /**
         * Common Border values.
         */
        public static final Border NULL = new Border();

        /**
         * Edge thicknesses for top, right, bottom and left; Widget.getFrame* compares them with
         * the corner radii.
         */
        public int t;
        public int r;
        public int b;
        public int l;

        public Border() {
        }

        public Border (Border border) {
            t = border.t;
            r = border.r;
            b = border.b;
            l = border.l;
        }

        /**
         * Sum of the two vertical edges, e.g. t=2 and b=3 give 5.
         */
        public int getHeight() {
            return t + b;
        }

        public int getMax() {
            return Math.max(getMaxHorz(), getMaxVert());
        }

        public int getMaxHorz() {
            return Math.max(l, r);
        }

        public int getMaxVert() {
            return Math.max(t, b);
        }

        public int getWidth()
        {
            return l + r;
        }

        /**
         * Builds a new Border with left and right swapped, e.g. l=1, r=4 becomes l=4, r=1; the
         * receiver is untouched, so the shared NULL constant set by Widget.init is never changed.
         */
        public Border getRtl() {
            Border border = new Border();
            border.t = t;
            border.r = l;
            border.b = b;
            border.l = r;
            return border;
        }
    }

    /**
     * Simple Frame model.
     */
    public static class Frame
    {
        /**
         * Common Frame values.
         */
        public static final Frame NULL = new Frame();

        /**
         * When a widget has a frame, these values replace the ones Widget.getFrame* would
         * otherwise derive from border and radius.
         */
        public int t;
        public int l;
        public int b;
        public int r;

        public Frame() {
        }

        public Frame (Frame frame) {
            t = frame.t;
            l = frame.l;
            b = frame.b;
            r = frame.r;
        }
    }

    /**
     * One callback per operation family; RTL kinds call the same method as their LTR counterpart,
     * so handlers stay direction-agnostic.
     */
    public interface KindHandler
    {
        public void onBackground();

        public void onCorners();

        public void onFrameBackground();

        public void onSides();
    }

    /**
     * Keys of Widget.slices as bound from JSON, in LTR/RTL pairs; the flag decides whether
     * Widget.getSlices routes a slice to the RTL list and whether Slice.getStretch mirrors the
     * stretch side.
     */
    public static enum Kind
    {
        BG (false) {
            public void dispatch(KindHandler handler) {
                handler.onBackground();
            }
        },
        BG_RTL (true) {
            public void dispatch(KindHandler handler) {
                handler.onBackground();
            }
        },
        FRAME_BG (false) {
            public void dispatch(KindHandler handler) {
                handler.onFrameBackground();
            }
        },
        FRAME_BG_RTL (true) {
            public void dispatch(KindHandler handler) {
                handler.onFrameBackground();
            }
        },
        CORNERS (false) {
            public void dispatch(KindHandler handler) {
                handler.onCorners();
            }
        },
        CORNERS_RTL (true) {
            public void dispatch(KindHandler handler) {
                handler.onCorners();
            }
        },
        SIDES (false) {
            public void dispatch(KindHandler handler) {
                handler.onSides();
            }
        },
        SIDES_RTL (true) {
            public void dispatch(KindHandler handler) {
                handler.onSides();
            }
        };

        private final boolean _rtl;

        private Kind (boolean rtl) {
            _rtl = rtl;
        }

        /**
         * Each constant calls exactly one handler method, which Slice.perform relies on to have
         * chosen an operation.
         */
        public abstract void dispatch(KindHandler handler);

        public boolean isRtl() {
            return _rtl;
        }
    }

    /**
     * Simple Radius model.
     */
    public static class Radius
    {
        /**
         * Common Radius values.
         */
        public static final Radius NULL = new Radius();

        /**
         * Corner radii: top-left, top-right, bottom-right, bottom-left.
         */
        public int tl;
        public int tr;
        public int br;
        public int bl;

        public Radius() {
        }

        public Radius (Radius radius) {
            tl = radius.tl;
            tr = radius.tr;
            br = radius.br;
            bl = radius.bl;
        }

        /**
         * Largest radius on the left edge, e.g. tl=3, bl=5 gives 5; Widget.getFrameLeft uses it
         * when no frame is given.
         */
        public int getLeft() {
            return Math.max(tl, bl);
        }

        public int getTop() {
            return Math.max(tl, tr);
        }

        public int getRight() {
            return Math.max(tr, br);
        }

        public int getBottom() {
            return Math.max(bl, br);
        }

        /**
         * Top and bottom each already cover both corners on their row, so this is the largest of
         * all four radii.
         */
        public int getMax() {
            return Math.max(getTop(), getBottom());
        }

        /**
         * Mirrors corners across the vertical axis: tl=2, tr=6 becomes tl=6, tr=2, and likewise
         * for the bottom pair.
         */
        public Radius getRtl() {
            Radius radius = new Radius();
            radius.tl = tr;
            radius.tr = tl;
            radius.br = bl;
            radius.bl = br;
            return radius;
        }

        @Override
        public String toString() {
            // Prints the radii in tl tr br bl order; Widget.init puts this text into its
            // missing-slices warning.
            return StringUtil.formatTemplate("{0} {1} {2} {3}", tl, tr, br, bl);
        }
    }

    /**
     * A single image slice of a widget, identified by its kind and output path.
     */
    public static class Slice
    {
        /**
         * A null kind is rejected; the message uses toString, which prints the kind as "null"
         * followed by the path.
         */
        public Slice (Widget widget, Kind scheme, String path)
        {
            _kind = scheme;
            _path = path;
            _widget = widget;

            if (_kind == null) {
                throw new ExArg("Invalid slice operation: {0}", this);
            }
        }

        /**
         * Compares the "kind:path" text, so slices from different widgets with the same kind and
         * path are equal; hashCode hashes the same two fields, which keeps both consistent.
         */
        public boolean equals(Object other) {
            return other instanceof Slice ? toString().equals(other.toString()) : false;
        }

        public int hashCode() {
            return new HashCodeBuilder().append(_kind).append(_path).toHashCode();
        }

        @Override
        public String toString() {
            return _kind + ":" + _path;
        }

        public Kind getKind() {
            return _kind;
        }

        public String getPath() {
            return _path;
        }

        /**
         * RTL slices mirror the widget's stretch side, e.g. LEFT becomes RIGHT; TOP, BOTTOM and
         * null pass through unchanged.
         */
        public Side getStretch() {
            Side side = getWidget().getStretch();

            if (isRtl()) {
                if (side == Side.LEFT) {
                    side = Side.RIGHT;
                } else if (side == Side.RIGHT) {
                    side = Side.LEFT;
                }
            }

            return side;
        }

        public Widget getWidget() {
            return _widget;
        }

        public boolean isLegacy() {
            return getWidget().isLegacy();
        }

        public boolean isRtl() {
            return _kind.isRtl();
        }

        /**
         * Applies this slice's operation onto "source" image and saves it using "writer".
         * @param scratch scratch image cache
         * @param source source image to slice
         * @param writer generated images writer
         */
        public void perform (final ImagePool scratch, BufferedImage source, Operation.Writer writer)
        {
            // One-element array lets the anonymous handler below store its choice, since captured
            // locals must be final.
            final Operation[]    operation = new Operation[1];
            final boolean horzGradient = getWidget().hasGradientHorz();

            // Dispatch sets operation[0] exactly once; a horizontal gradient selects the
            // HorizontalGradient variant of the family.
            getKind().dispatch(
                new KindHandler() {
                    public void onBackground() {
                        operation[0] = horzGradient ? _horzBkgnd : _bkgnd;
                    }
                    public void onCorners() {
                        operation[0] = horzGradient ? _horzCorners : _corners;
                    }
                    public void onFrameBackground() {
                        operation[0] = horzGradient ? _horzFrameBkgnd : _frameBkgnd;
                    }
                    public void onSides() {
                        operation[0] = horzGradient ? _horzSides : _sides;
                    }
                }
            );

            // The chosen operation is shared by every slice, so all per-slice data reaches it
            // through these arguments.
            operation[0].perform(scratch, source, this, writer);
        }

        private final Kind _kind;

        private final String _path;

        private final Widget _widget;

        /**
         * Shared instances, one for each of the four families crossed with plain or horizontal
         * gradient.
         */
        private static final Operation _bkgnd = new Background();
        private static final Operation _corners = new Corners();
        private static final Operation _frameBkgnd = new FrameBackground();
        private static final Operation _horzBkgnd = new HorizontalGradientBackground();
        private static final Operation _horzCorners = new HorizontalGradientCorners();
        private static final Operation _horzFrameBkgnd = new HorizontalGradientFrameBackground();
        private static final Operation _horzSides = new HorizontalGradientSides();
        private static final Operation _sides = new Sides();

    }

    /**
     * Root object bound from the manifest JSON; widgets is used by audit, perform and init without
     * a null check.
     */
    public static class Manifest
    {
        /**
         * JSON file format version.
         */
        public String format;

        /**
         * Widget description records.
         */
        public Widget[] widgets;

        /**
         * Audits all widgets for conflicting slices and returns the number of conflicts found.
         */
        public int audit (Auditor auditor) {
            // One map for all widgets, so a path already claimed by an earlier widget is detected;
            // each colliding slice adds one to the count.
            Map<String,Slice> slicesByPath = new HashMap<String,Slice>();
            int               conflicts = 0;

            for (Widget widget : widgets) {
                conflicts += widget.audit(auditor, slicesByPath);
            }

            return conflicts;
        }

        /**
         * Parses the format string anew on each call.
         */
        public Version getFormat() {
            return new Version(format);
        }

        /**
         * Returns null for unknown ids and for widgets whose id was null or empty, as only init
         * fills this map.
         */
        public Widget getWidgetById (String id) {
            return _widgetsById.get(id);
        }

        /**
         * Formats that Version orders before "2" count as legacy, and every widget reports the
         * same answer through Widget.isLegacy.
         */
        public boolean isLegacy() {
            return getFormat().isLessThan(VERSION_2);
        }

        public void perform (ImagePool scratch, BufferedImage source, Operation.Writer writer) {
            for (Widget widget : widgets) {
                widget.perform(scratch, source, writer);
            }
        }
        
        /**
         * Loads a skinnable configuration from a file, including cross-references from widgets
         * to their respective manifest.
         */
        public static Manifest load (File file) {
            // The bound widgets lack manifest links and defaults until init runs, so callers must
            // load through here.
            Manifest manifest = JsonUtil.loadJson(file, Manifest.class);

            manifest.init();
            
            return manifest;
        }

        public static Manifest load (String file) {
            return load(new File(file));
        }

        /**
         * Widgets with null or empty ids are not indexed; with duplicate ids HashMap.put keeps the
         * later widget.
         */
        private void init() {
            for (Widget widget : widgets) {
                if (!StringUtil.isNullOrEmpty(widget.id)) {
                    _widgetsById.put(widget.id, widget);
                }

                widget.init(this);
            }
        }

        private final Map<String, Widget> _widgetsById = new HashMap<String,Widget>();

        private static final Version VERSION_2 = new Version("2");
    }

    /**
     * onWidgetConflict fires when a path is claimed by slices of two widgets, onSliceConflict when
     * one widget maps a path under two kinds; the first argument is the slice seen first.
     */
    public static interface Auditor {
        public void onSliceConflict (Slice A, Slice B);

        public void onWidgetConflict (Slice A, Slice B);
    }

    /**
     * Logs each distinct conflict message once, as a warning when tolerate is set and as an error
     * otherwise; processing is never stopped.
     */
    public static class LoggingAuditor implements Auditor {
        public LoggingAuditor (boolean tolerate) {
            _tolerate = tolerate;
        }

        public void onSliceConflict(Slice A, Slice B) {
            String conflict = MessageFormat.format(SLICE_CONFLICT, A.getWidget().id, A.getPath());

            // Set.add is false for a message already logged; since this message names only A's
            // widget and path, repeats for the same path collapse into one line.
            if (_sliceConflicts.add(conflict)) {
                if (_tolerate) {
                    _logger.warn(conflict);
                } else {
                    _logger.error(conflict);
                }
            }
        }

        public void onWidgetConflict(Slice A, Slice B) {
            String conflict = MessageFormat.format(
                WIDGET_CONFLICT, A.getWidget().id, B.getWidget().id, A.getPath()
            );

            if (_widgetConflicts.add(conflict)) {
                if (_tolerate) {
                    _logger.warn(conflict);
                } else {
                    _logger.error(conflict);
                }
            }
        }

        private final Set<String> _sliceConflicts = new HashSet<String>();
        private final Set<String> _widgetConflicts = new HashSet<String>();

        private final boolean _tolerate;

        private static final String SLICE_CONFLICT = "Widget {0} has incompatible slices for image \"{1}\"";
        private static final String WIDGET_CONFLICT = "Widgets {0} and {1} conflict on image \"{2}\"";
    }

    /**
     * Widget model.
     */
    public static class Widget
    {
        /**
         * getSlices builds fresh Slice objects, so the widget check uses the owning widget's
         * identity. Example: BG and BG_RTL both mapped to "btn.png" on one widget give
         * "BG:btn.png" and "BG_RTL:btn.png", which are unequal, so one slice conflict is reported;
         * an identical slice is silently skipped.
         */
        public int audit (Auditor auditor, Map<String, Slice> slicesByPath)
        {
            List<Slice>       all = getSlices();
            int               conflicts = 0;

            for (Slice slice : all) {
                String        path = slice.getPath();
                Slice         existing = slicesByPath.get(path);

                if (existing == null) {
                    slicesByPath.put(path, slice);

                } else if (existing.getWidget() != this) {
                    auditor.onWidgetConflict(existing, slice);

                    conflicts++;
                } else if (!existing.equals(slice)) {
                    auditor.onSliceConflict(existing, slice);

                    conflicts++;
                }
            }
            return conflicts;
        }

        /**
         * Audits this widget alone against a fresh map and drops the count.
         */
        public void audit (Auditor auditor) {
            audit(auditor, new HashMap<String,Slice>());
        }

        /**
         * Without a frame, the larger of edge and corner radius wins, e.g. border.t=2 with tl=4,
         * tr=1 gives 4; it needs border and radius set, as init ensures.
         */
        public int getFrameTop() {
            return frame != null ? frame.t : Math.max(border.t, radius.getTop());
        }

        public int getFrameRight() {
            return frame != null ? frame.r : Math.max(border.r, radius.getRight());
        }

        public int getFrameBottom() {
            return frame != null ? frame.b : Math.max(border.b, radius.getBottom());
        }

        public int getFrameLeft() {
            return frame != null ? frame.l : Math.max(border.l, radius.getLeft());
        }

        /**
         * Border and radius still count when a frame exists, e.g. border max 3, radius max 5 and
         * all frame sides 2 give 5.
         */
        public int getFrameMax() {
            int max = Math.max(border.getMax(), radius.getMax());

            if (frame == null) {
                return max;
            }

            return MathUtil.max(max, frame.t, frame.r, frame.b, frame.l);
        }

        /**
         * Returns the parent manifest.
         */
        public Manifest getManifest() {
            return _manifest;
        }

        /**
         * With no sides given, any gradient counts; otherwise the gradient must equal one listed
         * side, and a null gradient never matches.
         */
        public boolean hasGradient(Side... values) {
            if (values == null || values.length == 0) {
                return gradient != null;
            }

            for (Side v : values) {
                if (v.equals(gradient)) {
                    return true;
                }
            }

            return false;
        }

        public boolean hasGradientHorz() {
            return hasGradient(Side.LEFT, Side.RIGHT);
        }

        public boolean hasGradientVert() {
            return hasGradient(Side.TOP, Side.BOTTOM);
        }

        public boolean isLegacy() {
            return getManifest().isLegacy();
        }

        /**
         * Builds new Slice objects on each call in the map's key order; a null map gives an empty
         * list.
         */
        public List<Slice> getSlices() {
            List<Slice> ret = new ArrayList<Slice>();

            if (slices != null) {
                for (Kind kind : slices.keySet()) {
                    Slice slice;

                    slice = new Slice(this, kind, slices.get(kind));

                    ret.add(slice);
                }
            }

            return ret;
        }

        /**
         * Appends to the caller's lists, split by the kind's RTL flag.
         */
        public void getSlices(List<Slice> ltr, List<Slice> rtl) {
            if (slices != null) {
                for (Kind kind : slices.keySet()) {
                    Slice slice = new Slice(this, kind, slices.get(kind));

                    if (slice.isRtl()) {
                        rtl.add(slice);
                    } else {
                        ltr.add(slice);
                    }
                }
            }
        }

        /**
         * NONE maps to null through getSide, so it acts the same as an absent stretch.
         */
        public Side getStretch() {
            Side side = stretch == null ? null : stretch.getSide();

            return side;
        }

        public boolean isStretchVertical() {
            Side st = getStretch();

            return st != null && st.isVertical();
        }

        public boolean isStretchHorizontal() {
            Side st = getStretch();

            return st != null && st.isHorizontal();
        }

        /**
         * Snapshots the widget, then mirrors it in place: the origin goes to 0,0 because RTL
         * slices read a scratch image holding just this region, and border and radius swap sides.
         * The caller must pass the returned memento to restoreMemento.
         */
        public Widget goRtl() {
            Widget memento = saveMemento();

            box.x = box.y = 0;
            border = border.getRtl();
            radius = radius.getRtl();

            return memento;
        }

        public void perform(ImagePool scratch, BufferedImage source, Operation.Writer writer)
        {
            List<Slice> ltr = new ArrayList<Slice>();
            List<Slice> rtl = new ArrayList<Slice>();

            getSlices(ltr, rtl);

            // This fallback is written into the widget itself, so it stays in place for all later
            // calls. A widget without LTR slices logs a null path here.
            if (stretch == null && gradient != null) {
                _logger.warn(
                    "Widget {} : {} has {} gradient but no stretch specified",
                    new Object[] { id, gradient, ltr.isEmpty() ? null : ltr.get(0).getPath() }
                );

                // A gradient that Side reports as horizontal stretches from LEFT, any other from
                // BOTTOM, e.g. a TOP gradient gives BOTTOM.
                stretch = gradient.isHorizontal() ? NullableSide.LEFT : NullableSide.BOTTOM;
            }

            // LTR slices run first on the untouched source; RTL slices follow because performRtl
            // temporarily rewrites this widget's geometry.
            for (Slice slice : ltr) {
                slice.perform(scratch, source, writer);
            }

            if (!rtl.isEmpty()) {
                performRtl(rtl, scratch, source, writer);
            }
        }

        public void performRtl(
            List<Slice> rtlSlices, ImagePool scratch, BufferedImage source, Operation.Writer writer)
        {
            // Scratch image sized to the widget's box; goRtl leaves w and h unchanged, so the size
            // stays valid after mirroring.
            ImagePool.Entry scratchRtl = scratch.get(box.w, box.h);
            Widget memento = goRtl();

            try {
                BufferedImage mirrorImage = scratchRtl.getImage();

                // Copies from the region's original position, held by the memento, to the scratch
                // image's origin.
                ImageUtil.copyPix(source, memento.box.x, memento.box.y,
                                  box.w, box.h, mirrorImage, 0, 0);

                // Flipping the pixels matches the mirrored border and radius, so RTL slices can
                // cut with the same operations as LTR ones.
                ImageUtil.flipHorz(mirrorImage, 0, 0, box.w, box.h);

                for (Slice slice : rtlSlices) {
                    slice.perform(scratch, scratchRtl.getImage(), writer);
                }
            } finally {
                // Runs even when an operation throws, so the widget never stays mirrored and the
                // scratch entry goes back to the pool.
                restoreMemento(memento);
                scratchRtl.release();
            }
        }

        /**
         * Border, Box, Radius and the slice map are copied so later changes by goRtl never reach
         * the memento; id, gradient and stretch are shared as they are. frame, extra and the
         * manifest link are not copied, so a memento from saveMemento holds them as null.
         */
        public void restoreMemento(Widget memento) {
            this.id = memento.id;
            this.border = new Border(memento.border);
            this.box = new Box(memento.box);
            this.radius = new Radius(memento.radius);
            this.gradient = memento.gradient;
            this.slices = new HashMap<Kind,String>(memento.slices);
            this.stretch = memento.stretch;
        }

        public Widget saveMemento() {
            Widget memento = new Widget();

            memento.restoreMemento(this);

            return memento;
        }

        /**
         * Null border and radius become the shared NULL constants; goRtl replaces rather than
         * edits them, so those constants stay zero.
         */
        private void init (Manifest manifest)
        {
            _manifest = manifest;

            if (border == null) {
                border = Border.NULL;
            }
            if (radius == null) {
                radius = Radius.NULL;
            }

            if (slices == null || slices.isEmpty()) {
                // A gradient or any nonzero radius means slices were expected, e.g. radius 0 0 4 4
                // with no gradient warns about "border radius(0 0 4 4)".
                boolean borderRadiusNeedsSlicing = radius != null && radius.getMax() > 0;

                if (gradient != null || borderRadiusNeedsSlicing) {
                    String reason;

                    if (gradient == null) {
                        reason = "border radius(" + radius + ")";
                    } else if (borderRadiusNeedsSlicing) {
                        reason = "background gradient(" + gradient + ") and border radius(" + radius + ")";
                    } else {
                        reason = "background gradient(" + gradient + ")";
                    }
                    _logger.warn("Expected slices for widget {} due to {}", id, reason);
                }

                // A null or empty map becomes an immutable empty map, so later getSlices calls
                // yield nothing; restoreMemento copies it into a HashMap.
                slices = Collections.emptyMap();
            }
        }

        public String id;

        public Border border;

        public Box box;

        public Radius radius;

        /**
         * Direction of the background gradient; null means none, which decides the operation
         * variant and the stretch fallback in perform.
         */
        public Side gradient;

        /**
         * Output image path for each kind of slice this widget produces.
         */
        public Map<Kind,String> slices;

        /**
         * Side along which the widget image is stretched; null when not specified.
         */
        public NullableSide stretch;

        /**
         * Null means frame sizes are derived from border and radius.
         */
        public Frame frame;

        public Map<String, Object> extra;

        /**
         * Set by init; isLegacy depends on it.
         */
        private Manifest _manifest;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
