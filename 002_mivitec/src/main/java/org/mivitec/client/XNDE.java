/*
 * Runs a JavaFX desktop application. The main directory is the first command-line argument that
 * names an existing directory, or else the working directory. It restores web pages listed in the
 * bookmark file, builds viewables for the main directory and each remaining argument, and shows
 * them in an undecorated transparent window with a tab strip above a MainStackPane. Tabs forwards
 * selection, closing and adding to the stack, and the Updater's 20 ms Timeline refreshes both,
 * keeps the selected tab in step with the stack and rewrites bookmarks. Static helpers map a name
 * to a viewable by URL protocol, directory or file extension.
 */
package org.mivitec.client;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.mivitec.util.ResourceUtils;

public class XNDE extends Application {

    /**
     * Name of the bookmark file inside the main directory; it holds one page location per line,
     * read in start and rewritten by saveBookmarksToFile.
     */
    public static final String BOOKMARK_FILE = "bookmarks.bmk";

    /**
     * Lower bounds on stage width and height while drag-resizing; the border's own minimum size is
     * derived from these scaled up.
     */
    public static final double MIN_WIDTH = 500;
    public static final double MIN_HEIGHT = 400;

    private Tabs tabs;
    private Stage stage;
    private Updater updater;
    private MainStackPane mainStack;
    private ApplicationBorder border;
    
    /**
     * Set only in start and read by the static helpers, so getMainDirectory and getRelativePath
     * fail with a null reference if called before start has run.
     */
    private static File mainDir;
    /**
     * Assigned at the top of start; getInstance returns null until then.
     */
    private static XNDE instance;
    private static Image xanaduImage;
    /**
     * Kept statically so stop can close it; stays null when its construction in start throws.
     */
    private static LocalServer integratedHTTPServer;

    /**
     * Outer pane of the undecorated window; it handles its own mouse events so the user can resize
     * the stage from its edges and corners.
     */
    class ApplicationBorder extends BorderPane implements EventHandler {

        /**
         * Zone code chosen at press or move: 1 to 4 are the top-left, top-right, bottom-left and
         * bottom-right corners, 5 to 8 the left, right, top and bottom edges, 0 the interior.
         */
        int resizeType;
        /**
         * An anchored top or left edge follows the mouse while the opposite edge stays fixed;
         * alterWidth and alterHeight say which dimensions a drag may change.
         */
        boolean anchorTop;
        boolean anchorLeft;
        boolean alterWidth;
        boolean alterHeight;

        /**
         * Mouse screen position, stage origin and border size captured at press or move; each drag
         * computes new bounds as offsets from these, not from the previous drag event.
         */
        double pressX;
        double pressY;
        double pressStageX;
        double pressStageY;
        double pressWidth;
        double pressHeight;

        ApplicationBorder(){
            setStyle("-fx-padding:0px; "+
            		 "-fx-border-width:4,4; -fx-border-insets:0,4; -fx-border-color:#339,#58ACFA; -fx-border-radius:10,8; "+
            		 "-fx-background-color: #AAA; -fx-background-radius:12px");
            resizeType = 0;
            // Gives a minimum of 620 by 600, since 500 times 1.24 is 620 and 400 times 1.5 is 600.
            setMinWidth((int)MIN_WIDTH * 1.24);
            setMinHeight((int)MIN_HEIGHT * 1.5);
            setCursor(Cursor.DEFAULT);
            setCache(true);
            setOnMouseReleased(this);
            setOnMousePressed(this);
            setOnMouseMoved(this);
            setOnMouseDragged(this);
        }

        public void handle(Event event) {
            // Every mouse event is consumed first, so none travels further up even when the checks
            // below return early.
            event.consume();
            if (stage == null)
                return;
            // Events from the split pane and its children bubble up here too; only those whose
            // target is the border strip itself are acted on.
            if (event.getTarget() != this)
                return;
            MouseEvent mevent = (MouseEvent) event;
            double x = mevent.getX();
            double y = mevent.getY();
            double w = this.getWidth();
            double h = this.getHeight();
            final EventType<? extends Event> eventType =
            		mevent.getEventType();
            // Width in pixels of the resize zones; corners are tested first, so a point within 20
            // px of two sides gets the corner code rather than an edge code.
            int thr = 20;
            // Move as well as press recomputes the zone so the cursor shape follows the pointer,
            // and both record the starting geometry; the last such event before a drag is the
            // press.
            if (eventType == MouseEvent.MOUSE_PRESSED || eventType == MouseEvent.MOUSE_MOVED) {
                anchorLeft = false;
                anchorTop = false;
                alterHeight = true;
                alterWidth = true;
                if (x < thr && y < thr){
                    resizeType = 1;
                }else if (w - x < thr && y < thr){
                    resizeType = 2;
                }else if (x < thr && h - y < thr){
                    resizeType = 3;
                }else if (w - x < thr && h - y < thr){
                    resizeType = 4;
                }else if (x < thr){
                    resizeType = 5;
                }else if (w - x < thr){
                    resizeType = 6;
                }else if (y < thr){
                    resizeType = 7;
                }else if (h - y < thr){
                    resizeType = 8;
                }else{
                    resizeType = 0;
                }
                // Sets the cursor and adjusts the flags reset just above; the edge cases 5 to 8
                // switch off the dimension that edge cannot change.
                switch (resizeType){
                case 1:
                    setCursor(Cursor.NW_RESIZE);
                    anchorLeft = true;
                    anchorTop = true;
                    break;
                case 2:
                    setCursor(Cursor.NE_RESIZE);
                    anchorTop = true;
                    break;
                case 3:
                    setCursor(Cursor.SW_RESIZE);
                    anchorLeft = true;
                    break;
                case 4:
                    setCursor(Cursor.SE_RESIZE);
                    break;
                case 5:
                    setCursor(Cursor.H_RESIZE);
                    anchorLeft = true;
                    alterHeight = false;
                    break;
                case 6:
                    setCursor(Cursor.H_RESIZE);
                    alterHeight = false;
                    break;
                case 7:
                    setCursor(Cursor.V_RESIZE);
                    anchorTop = true;
                    alterWidth = false;
                    break;
                case 8:
                    setCursor(Cursor.V_RESIZE);
                    alterWidth = false;
                    break;
                default:
                    setCursor(Cursor.MOVE);
                    break;
                }
                pressX = mevent.getScreenX();
                pressY = mevent.getScreenY();
                pressStageX = stage.getX();
                pressStageY = stage.getY();
                pressWidth = w;
                pressHeight = h;
            }else if (eventType == MouseEvent.MOUSE_RELEASED){
                setCursor(Cursor.DEFAULT);
            }else if (eventType == MouseEvent.MOUSE_DRAGGED){
                // Deltas are negated for an anchored side because pulling the left or top edge
                // outward moves toward smaller screen coordinates, e.g. dragging the left edge 30
                // px left gives a delta of -30 and a width change of +30.
                double dw = mevent.getScreenX() - pressX;
                if (anchorLeft)
                    dw = -dw;
                double dh = mevent.getScreenY() - pressY;
                if (anchorTop)
                	dh = -dh;
                // New size is clamped to the minimums; e.g. a 620 px wide border dragged 150 px
                // narrower gives 470, which becomes 500.
                double nw = Math.max(MIN_WIDTH, dw + pressWidth);
                double nh = Math.max(MIN_HEIGHT, dh + pressHeight);
                if (alterHeight) {
                	// Moves the stage by the size change so the bottom edge stays put: with
                	// pressStageY 100, pressHeight 600 and nh 700 the new y is 0.
                	if (anchorTop){
                		stage.setY(pressStageY + pressHeight - nh);
                	}
                	stage.setHeight(nh);
                }
                if (alterWidth) {
                	// Same for the left edge, keeping the right edge where it was at press.
                	if (anchorLeft){
                		stage.setX(pressStageX + pressWidth - nw);
                	}
                	stage.setWidth(nw);
                }
            }
        }
    }

    /**
     * Drives periodic UI work on the FX thread: the constructor starts an endless Timeline that
     * calls handle every 20 ms, about 50 times a second.
     */
    class Updater implements EventHandler {
        /**
         * Starts at construction, so the first bookmark save happens a minute after the Updater is
         * created.
         */
        long lastBookmarkSave;

        Updater(){
            lastBookmarkSave = System.currentTimeMillis();
            Timeline loop = new Timeline(
                new KeyFrame (Duration.millis(20), this)
            );
            loop.setCycleCount(Timeline.INDEFINITE);
            loop.play();
        }

        public void handle(Event event) {
            // Updates tabs before the stack and pushes the stack's selection into the tab strip
            // when they differ, so a selection made through the stack wins.
            try {
                tabs.updateUI();
                ThumbViewable selectedInTabs = tabs.getSelectedViewable();
                ThumbViewable selectedInStack = mainStack.getSelectedNode();
                if (selectedInStack != null && selectedInStack != selectedInTabs) {
                    tabs.setSelectedTab(selectedInStack);
                }
                mainStack.updateUI();
                long time = System.currentTimeMillis();
                // Saves when more than 60000 ms have passed; the timestamp is updated before
                // saving, so a failed save is not retried on every tick.
                if (time - lastBookmarkSave > 60000){
                    lastBookmarkSave = time;
                    XNDE.this.saveBookmarksToFile();
                }
            } catch (Throwable e) {
                // Throwable is caught so one failing tick, including a failed bookmark write, is
                // logged and the Timeline keeps running.
                System.out.println("Exception in UI Updater: "+new Date());
                e.printStackTrace();
            }
        }
    }

    /**
     * Tab strip bound to mainStack: selection, closing and adding go straight to the stack, and
     * the window buttons act on the enclosing stage.
     */
    class Tabs extends TabControlPane {

        /**
         * Stage bounds saved for restoring after maximise; x starts at -1 and w and h at 0, and a
         * width or height of 100 or less means nothing is saved.
         */
        double x = -1;
        double y;
        double w;
        double h;

        protected ThumbViewable[] getObservableNodes() {
            return mainStack.getThumbViewables();
        }

        protected void tabSelected(ThumbViewable node) {
            mainStack.setSelectedNode(node);
        }

        protected boolean tabCloseRequested(ThumbViewable node) {
            return mainStack.closeRequested(node);
        }

        protected void addNewViewable(ThumbViewable node) {
            mainStack.addComponent(node);
        }

        /**
         * A save failure only prints a warning, so it cannot prevent Platform.exit, which in turn
         * leads JavaFX to call stop.
         */
        protected void closeRequested() {
            try {
                saveBookmarksToFile();
            } catch (Exception e) {
                System.out.println("Warning: failed to save bookmarks");
            }
            Platform.exit();
        }

        protected void maximiseRequested() {
        	Rectangle2D winbounds = Screen.getPrimary().getVisualBounds();
            // Bounds are saved only when none are held, so maximising twice keeps the pre-maximise
            // size.
            if (w <= 100 || h <= 100) {
                x = stage.getX();
                y = stage.getY();
                w = stage.getWidth();
                h = stage.getHeight();
            }
            stage.setX(0);
            stage.setY(0);
            stage.setWidth(winbounds.getWidth());
            stage.setHeight(winbounds.getHeight());
        }

        protected void minimiseRequested() {
            Rectangle2D winbounds = Screen.getPrimary().getVisualBounds();
            // Acts as restore when saved bounds exist and fit within the current stage size;
            // otherwise it iconifies. After a restore the saved values are set to -1, so the next
            // request iconifies.
            if (w > 100 && w <= stage.getWidth() &&
                h > 100 && h <= stage.getHeight()) {
                stage.setX(x);
                stage.setY(y);
                stage.setWidth(w);
                stage.setHeight(h);
                h = -1;
                w = -1;
                y = -1;
                x = -1;
            } else {
                stage.setIconified(true);
            }
        }
    }
    
    /**
     * Resolves a name to one viewable or null. An http URL gives a WebBrowser, and a file URL or
     * plain path is looked up first under getBestDirectoryFor and then as given. A directory
     * becomes an image group, an image file an ImageThumbViewable, and a file with a listed text
     * extension an XNMLView.
     */
    private static ThumbViewable createAppropriateViewable(String name){
        File file = null;
        File dir = getBestDirectoryFor(name);
        try {
            URL url = new URL(name);
            String protocol = url.getProtocol();
            if (protocol.toLowerCase().equals("http")) {
                return new WebBrowser(name);
            }
            if (protocol.toLowerCase().equals("file")) {
                file = new File(dir, url.getPath());
                if (!file.exists())
                    file = new File(url.getPath());
            }
        } catch (Exception ex) {
        }
        // Also reached when the name is not a URL, since the URL constructor throws and the catch
        // leaves file null.
        if (file == null || !file.exists()) {
            file = new File(dir, name);
            if (!file.exists())
                file = new File(name);
        }
        
        if (!file.exists())
            return null;
        
        if (file.isDirectory()) {
            String title = getRelativePath(file, getMainDirectory());
            // An empty relative path means the directory is the main directory itself, shown as a
            // slash.
            if (title.length() == 0)
                title = "/";
            ImageGroupThumbViewable viewable = new ImageGroupThumbViewable(title);
            viewable.loadImagesFromDirectory(file);
            return viewable;
        } else {
            String lowerName = file.getName().toLowerCase();
            String[] imageExts = {".jpg", ".jpeg", ".png", ".gif"};
            String[] textExts = {".nml", ".xnml", ".txt", ".js", ".log",
                ".dat", ".css", ".py", ".c", ".cpp", ".java", ".jsp", ".esp"};
            
            // Image extensions are checked first; if an image fails to load, the text list is
            // tried next, but it holds no image extension, so the method returns null.
            for (int i = 0; i < imageExts.length; i++) {
                if (lowerName.endsWith(imageExts[i])) {
                    try {
                        BufferedImage image = ImageIO.read(file);
                        WritableImage fxImage = SwingFXUtils.toFXImage(image, null);
                        return new ImageThumbViewable(getRelativePath(file,dir),file.toURI().toString(), fxImage);
                    } catch (Exception ex) {
                        System.out.println("Warning: failed to load image " + file + ": " + ex);
                    }
                }
            }
            for (int i = 0; i < textExts.length; i++) {
                if (lowerName.endsWith(textExts[i])) {
                    return new XNMLView(file);
                }
            }
        }
        return null;
    }
    
    public static XNDE getInstance(){
        return instance;
    }

    public static Image getXanaduImage(){
        return xanaduImage;
    }

    public static File getMainDirectory(){
        return new File(mainDir.getAbsolutePath());
    }

    /**
     * Canonical path when it can be resolved, else the absolute path with backslashes turned into
     * slashes.
     */
    private static String toPath(File file) {
        try {
           return file.getCanonicalPath();
        } catch (Exception ex) {
            return file.getAbsolutePath().replace("\\", "/");
        }
    }
    
    /**
     * Strips the directory's path as a plain string prefix and then one leading separator; a file
     * outside the directory keeps its full path. E.g. dir /home/a and file /home/a/img/x.png give
     * img/x.png.
     */
    public static String getRelativePath(File file, File dir) {
        String dirPath = toPath(dir);
        String path = toPath(file);
        if (path.startsWith(dirPath))
            path = path.substring(dirPath.length());
        if (path.startsWith("/") || path.startsWith("\\"))
            path = path.substring(1);
        return path;
    }
    
    public static String getRelativePath(File file) {
        return getRelativePath(file, mainDir);
    }
    
    /**
     * Tries the name as given, then under the main directory, then under the working directory.
     * The first hit is returned if it is a directory, or its parent if it is a file; if nothing
     * exists, the main directory is returned.
     */
    public static File getBestDirectoryFor(String name){
        File dir = getMainDirectory();
        File workingDir = new File(System.getProperty("user.dir"));
        File file = new File(name);
        if (!file.exists()) {
            file = new File(dir, name);
        }
        if (!file.exists()) {
            file = new File(workingDir, name);
        }
        if (file.exists()) {
            if (file.isDirectory())
                return file;
            else
                return file.getParentFile();
        }
        return dir;
    }
    
    /**
     * Never returns null: any name not resolved to a local viewable is opened as a web page.
     */
    public static ThumbViewable createViewableForContent(String name){
        ThumbViewable viewable = createAppropriateViewable(name);
        if (viewable != null) {
            return viewable;
        }
        return new WebBrowser(name);
    }
    
    /**
     * A non-directory yields a one-element array. For a directory with more than one image, an
     * image group comes first, followed by a viewable for each child the group did not take.
     * Otherwise every child that createAppropriateViewable resolves is included.
     */
    public static ThumbViewable[] createViewablesForContent(String name){
        File dir = getMainDirectory();
        File file = new File(dir, name);
        if (!file.exists()) {
            file = new File(name);
        }
        ThumbViewable[] result;
        if (!file.isDirectory()) {
            result = new ThumbViewable[1];
            result[0] = createViewableForContent(file.getAbsolutePath());
        } else {
            ArrayList<ThumbViewable> list = new ArrayList<>();
            ImageGroupThumbViewable imgGroupViewable = null;
            if (ImageGroupThumbViewable.directoryImageCount(file) > 1) {
                String title = getRelativePath(file, getMainDirectory());
                if (title.length() == 0)
                    title = "/";
                imgGroupViewable = new ImageGroupThumbViewable(title);
                imgGroupViewable.loadImagesFromDirectory(file);
                list.add(imgGroupViewable);
            }
            {
                File[] children = file.listFiles();
                for (int i = 0; i < children.length; i++) {
                    // Children already in the group are skipped by matching file name against
                    // image titles; subdirectories become their own image groups through
                    // createAppropriateViewable.
                    if (imgGroupViewable == null || imgGroupViewable.getImageSpecByTitle(children[i].getName()) == null) {
                        ThumbViewable viewable = createAppropriateViewable(children[i].getAbsolutePath());
                        if (viewable != null)
                            list.add(viewable);
                    }
                }
            }
            result = new ThumbViewable[list.size()];
            list.toArray(result);
        }
        return result;
    }
    
    public void addNewViewable(ThumbViewable node)
    {
        mainStack.addComponent(node);
    }
    
    public void reloadAll(){
        mainStack.reloadAll();
    }
    
    public ThumbViewable[] findAssociatedViews(String name){
        return mainStack.findAssociatedViews(name);
    }
    
    /**
     * A missing file is not an error. Each http or https line opens as a WebBrowser; blank lines,
     * lines starting with # and any other lines are skipped.
     */
    private void loadTabsFromBookmarks(File file) throws IOException {
        if (!file.exists())
            return;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        while (true) {
            String line = reader.readLine();
            if (line == null)
                break;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            if (line.startsWith("http:") || line.startsWith("https:")) {
                mainStack.addComponent(new WebBrowser(line));
            }
        }
        reader.close();
    }
    
    /**
     * Writes the location of each WebBrowser viewable to a temp file in the main directory, then
     * moves it over the bookmark file, so an error while writing leaves the old file untouched.
     */
    private void saveBookmarksToFile() throws IOException {
        File fileTmp = File.createTempFile("bookmarks", "tmp", mainDir);
        FileOutputStream fos = new FileOutputStream(fileTmp);
        PrintStream pw = new PrintStream(fos);
        ThumbViewable[] nodes = mainStack.getThumbViewables();
        for (int i = 0; i < nodes.length; i++) {
            ThumbViewable viewable = nodes[i];
            if (viewable instanceof WebBrowser) {
                pw.println(((WebBrowser)viewable).getLocation());
            }
        }
        pw.close();
        fos.close();
        File file = new File(mainDir, BOOKMARK_FILE);
        file.delete();
        Files.move(fileTmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
    
    public void start(Stage stage) throws Exception {
        // mainDir must be set before loadTabsFromBookmarks and createViewablesForContent run,
        // because both resolve paths through it.
        instance = this;
        this.stage = stage;
        mainStack = new MainStackPane();
        List<String> paramList = this.getParameters().getRaw();
        File workingDir = new File(System.getProperty("user.dir"));
        mainDir = workingDir;
        // Loaded before any window exists; used below as the stage icon.
        xanaduImage = new Image(new ByteArrayInputStream(
                ResourceUtils.loadDataFromResource("resources/mivitec6.png")));
        // The first argument naming an existing directory, as given or under the working
        // directory, becomes the main directory.
        for (int i = 0; i < paramList.size(); i++) {
            String str = paramList.get(i);
            File file = new File(str);
            if (!file.exists() || !file.isDirectory())
                file = new File(workingDir, str);
            if (file.exists() && file.isDirectory()) {
                mainDir = file;
                break;
            }
        }
        // Bookmarked pages are added before the main directory's content, so they come first in
        // the stack.
        try {
            loadTabsFromBookmarks(new File(mainDir, BOOKMARK_FILE));
        } catch (Exception ex) {
            System.out.println("Warning: Failed to load bookmarks");
            ex.printStackTrace();
        }
        ThumbViewable[] viewables = XNDE.createViewablesForContent(mainDir.getAbsolutePath());
        for (int i = 0; i < viewables.length; i++) {
            this.mainStack.addComponent(viewables[i]);
        }
        for (int i = 0; i < paramList.size(); i++) {
            String str = paramList.get(i);
            File file = new File(str);
            if (!file.exists()) {
                file = new File(workingDir, str);
            }
            if (!file.exists()) {
                file = new File(mainDir, str);
            }
            // Skips missing paths and the working or main directory itself, whose content was
            // already added above.
            if (!file.exists() || file.equals(workingDir) || file.equals(mainDir)) {
                continue;
            }
            viewables = XNDE.createViewablesForContent(file.getAbsolutePath());
            for (int j = 0; j < viewables.length; j++) {
                mainStack.addComponent(viewables[j]);
            }
        }
        // The window is at most 1200 by 1000 and never larger than the primary screen's visual
        // area.
        double maxh = 1000, maxw =1200;
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        double sceneHeight = Math.min(primaryScreenBounds.getHeight(), maxh);
        double sceneWidth = Math.min(primaryScreenBounds.getWidth(), maxw);
        tabs = new Tabs();
        double suggestedPaneHeight = tabs.getPreferredTabHeight(sceneWidth, mainStack.getViewableCount());
        SplitPane splitPane = new SplitPane();
        splitPane.getItems().addAll(tabs, mainStack);
        // The divider gives the tab strip its preferred height for the current viewable count;
        // e.g. a 150 px strip in a 1000 px scene gives 0.15.
        float dividerPosition = (float) (suggestedPaneHeight / sceneHeight);
        splitPane.setDividerPositions(dividerPosition, 1 - dividerPosition);
        splitPane.setOrientation(Orientation.VERTICAL);
        splitPane.setStyle("-fx-padding:0px; -fx-background-color: "+
    		       "linear-gradient(#AAA 0%, #FFF 20%, #FFF 100%);");
        // The tab strip keeps its height when the window resizes, and the stack absorbs the
        // change.
        SplitPane.setResizableWithParent(tabs, false);
        border = new ApplicationBorder();
        border.setCenter(splitPane);
        // The transparent fill and stage style let the rounded border show without platform
        // decorations, so ApplicationBorder and Tabs handle resizing, maximising and closing
        // themselves.
        Scene scene = new Scene(border, sceneWidth, sceneHeight, Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setTitle("Xanadu Browser");
        stage.getIcons().add(xanaduImage);
        stage.setScene(scene);
        stage.show();
        // Created only after tabs and mainStack exist, since every tick calls both.
        updater = new Updater();
        try {
            // A failure is only logged, leaving integratedHTTPServer null, which stop checks.
            integratedHTTPServer = new LocalServer(88);
        } catch (Exception ex) {
            System.out.println("Warning: local server not started on port 88: " + ex);
        }
    }    

    public void stop() {
        // its threads would keep the VM alive after Platform.exit()
        if (integratedHTTPServer != null)
            integratedHTTPServer.close();
    }
    
    /**
     * Hands control to JavaFX, which creates the application instance and calls start on the FX
     * thread.
     */
    public static void main(String [] args) {
        Application.launch(args);
    }
}
