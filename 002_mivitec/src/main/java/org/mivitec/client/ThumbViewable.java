package org.mivitec.client;

import java.util.HashMap;
import java.util.Random;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.transform.Scale;

import org.mivitec.util.TextMatcher;

/** For thumbnails and full views.
  *
  * Common to all objects that can be either viewed as a thumbnail in a container
  * or as a full view.
  */
public class ThumbViewable extends BorderPane {

    /** Default time to wait before updating after a notification, to avoid spamming. */
    public final static long DEFAULT_UPDATE_DELAY = 500;     // 500mS

    /** Instances have a unique identifier assigned which is either a unique blob ID or a temporary one. */
    public final static String ID = "id";

    /** A short description to hover over this object. */
    public final static String HOVER_TEXT = "hover-text";

    /** The link, URL or blob ID, that this was created from originally. */
    public final static String REFERRER = "referrer";

    /** The URL or name of a data file that this instance came from. */
    public final static String SOURCE = "source";

    /** The display name of the class. */
    public final static String VIEW_TYPE = "view-type";

    /** Text used to index, being the filename or other data not in thumbnail or source view. */
    public final static String META_DATA = "metadata";

    private boolean updated;
    /**
     * Each key maps to a String array. setAttribute stores a one-element array, and getAttribute
     * joins the values with commas.
     */
    private HashMap attributes;

    protected long updateReported;
    protected long updateDelay;


    private WritableImage lastSNImage = null;

    /** Return a new unique ID */
    protected static String createNewID() {
        return "TV_" + Math.abs(random.nextInt());
    }

    private static Random random = new Random();

    /** Constructor for new instances with hover text set; a new ID is created. */
    public ThumbViewable(String hover) {
        this(createNewID(), hover, DEFAULT_UPDATE_DELAY);
    }

    /** Constructor for existing instances that have been instantiated with an ID and hover text set*/
    public ThumbViewable(String id, String hover) {
        this(id, hover, DEFAULT_UPDATE_DELAY);
    }

    /** Constructor for existing instances that have been instantiated with an ID and hover text set*/
    public ThumbViewable(String id, String hover, long delay) {
        super();

        attributes = new HashMap();
        setAttribute(HOVER_TEXT, hover);
        setAttribute(ID, id);
        String type = getClass().getName();
        // Keeps only the simple class name, so org.mivitec.client.WebBrowser becomes WebBrowser.
        int pos = type.lastIndexOf(".");
        if (pos >= 0) type = type.substring(pos + 1);
        attributes.put(VIEW_TYPE, type);      // keep a record of the type so we can serialize from the thumbnail of this viewable.
        updated = true;
        updateDelay = delay;
        // Starting at -1 lets the first updateView pass the delay check, since the current time
        // minus -1 is far above any delay.
        updateReported = -1;

        setStyle("-fx-background-color:#FFF");
    }

    /** The unique identifier for this Viewable. */
    public String getID() {
        return getAttribute(ID);
    }

    /** Get the optional friendly hover text if available. */
    public String getHoverText() {
        return getAttribute(HOVER_TEXT);
    }

    /** Get the optional meta-data text if available.*/
    public String getMetadata() {
        return getAttribute(META_DATA);
    }

    /** Set the meta-data string.*/
    public void setMetadata(String meta) {
        setAttribute(META_DATA, meta);
    }

    /** Get a unique specifier for this object, eg. a blob ID or a URL. */
    public String getSourceSpec() {
        return getAttribute(SOURCE);
    }

    /** Called when an external update has come in - try and do it but don't do it again for a while to avoid spamming. */
    public void markUpdated() {
        updated = true;
    }

    /** Return true if an update is pending and the last one was reported long enough ago.*/
    public boolean updateView() {
        if (!updated) return false;
        long now = System.currentTimeMillis();
        // An update stays pending while inside the delay. With a 500 ms delay and a report at
        // 1000, a call at 1300 returns false and keeps the flag; a call at 1600 returns true.
        if ((now - updateReported) < updateDelay) return false;
        updated = false;
        updateReported = now;
        return true;
    }

    /** Called when the view becomes visible or it loses visibility. */
    public void viewStateChanged(boolean visible) {
    }

    /** Indicate that the contents of this view have been edited by hand. Return true if saved.*/
    public boolean hasBeenEdited() {
        return false;   // default handler doesn't process it.
    }

    /** Re-obtain the contents of this object from external source or cache. */
    public boolean reloadContents() {
        return false;
    }

    /** Add a String value to the list stored against the store ID.*/
    public void addToAttributeList(String id, String value) {
        // Null values are ignored, not stored.
        if (value == null) return;
        String[] attr = (String[])attributes.get(id);
        if (attr == null) {
            attributes.put(id, new String[]{value});
        } else {
            // Each append builds a new array one longer instead of growing in place, so an array
            // already returned by getAttributes is left unchanged.
            String[] newAttr = new String[attr.length + 1];
            System.arraycopy(attr, 0, newAttr, 0, attr.length);
            newAttr[attr.length] = value;
            attributes.put(id, newAttr);
        }
    }

    /** Set a single String value against the store ID, or remove it if the value is null.*/
    public void setAttribute(String id, String value) {
        if (value == null) {
            attributes.remove(id);
        } else {
            // Replaces any list built by addToAttributeList with this single value.
            attributes.put(id, new String[]{value});
        }
    }

    /** Get the array of String values stored against the store ID.*/
    public String[] getAttributes(String id) {
        return (String[])attributes.get(id);
    }

    /** Get a CSV list of the String values stored against the store ID.*/
    public String getAttribute(String id) {
        String[] attr = (String[])attributes.get(id);
        // No entry and an empty array both give null. A single value is returned as is.
        if ((attr == null) || (attr.length == 0)) return null;
        if (attr.length == 1) return attr[0];
        StringBuffer o = new StringBuffer(attr[0]);
        for(int i = 1; i < attr.length; i++) o.append("," + attr[i]);
        return o.toString();
    }

    /** The system handles new views and puts them in the display arranger. */
    protected void launchNewViewable(ThumbViewable thumb) {
        XNDE.getInstance().addNewViewable(thumb);
    }

    /** Return a TextMatch for the contents of this instance.
     * The hover text plus the metadata, if any.
     */
    public TextMatcher.TextMatch getMatcher() {
        String s = getHoverText();
        String m = getMetadata();
        if (m != null) s += " " + m;
        return TextMatcher.createTextMatchFor(TextMatcher.stripPunctuationAndExtraSpaces(s));
    }

    /** return the internal bounds that we snapshot for the thumbnail .*/
    protected Bounds getSnapshotBounds() {
        return getLayoutBounds();
    }

    /** Return a new bounds that is inset by the given amount.*/
    public Bounds getInsetBoundsFrom(Bounds bounds, int inset) {
        // The inset comes off every side, so each dimension shrinks by twice the inset: 100 x 50
        // inset by 5 moves the origin by 5 and gives 90 x 40.
        return new BoundingBox(bounds.getMinX() + inset, bounds.getMinY() + inset,
                bounds.getWidth() - (2 * inset), bounds.getHeight() - (2 * inset)
        );
    }

    /** Return a snapshot of the view scaled to the given width, or null if it can't be taken.
      * The previous image is reused when the size is unchanged.
      */
    public Image getImageForThumbnail(int w, int h) {
        Bounds area = getSnapshotBounds();
        double reqW = area.getWidth();
        // Rejects zero or negative sizes before the width is used as a divisor.
        if ((w <= 0) || (h <= 0) || (reqW <= 0)) return null;
        try {
            // Only the width sets the scale, so height h crops or pads the result. An 800-wide
            // area at w 200 is scaled by 0.25.
            double scale = w / reqW;
            SnapshotParameters params = new SnapshotParameters();
            params.setTransform(new Scale(scale, scale));
            // The viewport is in scaled coordinates, so the area origin is scaled too.
            params.setViewport(new Rectangle2D(area.getMinX() * scale, area.getMinY() * scale, w, h));

            WritableImage previous = null;
            if (lastSNImage != null) {
                // The previous image is passed only when its size matches, so snapshot can render
                // into it instead of allocating a new one.
                if ((w == lastSNImage.getWidth()) && (h == lastSNImage.getHeight())) previous = lastSNImage;
            }
            lastSNImage = snapshot(params, previous);

            return lastSNImage;
        } catch (Exception e) {
            // it isn't renderable yet.
        }
        return null;
    }
}
