package org.mivitec.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.mivitec.util.TextMatcher;

public class ImageGroupThumbViewable extends ThumbViewable {
    public static final int DEFAULT_MAX_IMAGE_SIZE = 200;

    private ControlBar controls;
    private ScrollPane mainScroll;
    private ImagePane imagePane;
    private int maxImageSize;

    private static final String IMAGE_FILE_EXTENSIONS=".jpg .png .gif .jpeg";

    public ImageGroupThumbViewable(String title) {
        super(title);
        controls = new ControlBar();
        maxImageSize = DEFAULT_MAX_IMAGE_SIZE;
        imagePane = new ImagePane();
        imagePane.setCursor(Cursor.DEFAULT);
        mainScroll = new ScrollPane();
        // With fit-to-width and no horizontal bar, the pane's width follows the viewport, and
        // tiles wrap rows instead of scrolling sideways.
        mainScroll.setFitToWidth(true);
        mainScroll.setContent(imagePane);
        mainScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        mainScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        mainScroll.setCursor(Cursor.DEFAULT);
        mainScroll.setStyle("-fx-font-size: 18px;");
        setCenter(mainScroll);
        setTop(controls);
    }

    /**
     * Case-insensitive, from the last dot onward; names with no dot are never image names.
     */
    public static boolean isImageFileName(String filename) {
        int index=filename.lastIndexOf(".");
        if(index<0) return false;
        String ext=filename.substring(index).toLowerCase();
        return IMAGE_FILE_EXTENSIONS.indexOf(ext)>=0?true:false;
    }

    public void addImage(String title,String sourceSpec) {
        imagePane.addImage(title,sourceSpec,true);
    }

    public void addImage(String title,String sourceSpec,boolean visible) {
        imagePane.addImage(title,sourceSpec,visible);
    }

    protected ImagePane.ImageTile getTile(String title) {
        return (ImagePane.ImageTile) imagePane.imageIndex.get(title);
    }

    public String getImageSpecByTitle(String title) {
        ImagePane.ImageTile tile=getTile(title);
        if(tile==null) return null;
        return tile.sourceSpec;
    }

    public Image getImageByTitle(String title) {
        ImagePane.ImageTile tile=getTile(title);
        if(tile==null) return null;
        return tile.view.getImage();
    }

    /**
     * HashMap order, so titles come back in no defined order.
     */
    public String[] getImageTitles() {
        String[] names=new String[imagePane.imageIndex.size()];
        imagePane.imageIndex.keySet().toArray(names);
        return names;
    }

    protected Bounds getSnapshotBounds() {
        return getInsetBoundsFrom(mainScroll.getBoundsInParent(),5);
    }

    public boolean reloadContents() {
        imagePane.reloadImages();
        return true;
    }

    public void closeSmallImages(int width,int height) {
        imagePane.closeSmallImages(width, height);
    }

    class ImagePane extends Region {
        /**
         * Size from the previous layout pass, compared in layoutChildren to detect resizes.
         */
        double lastWidth=-1,lastHeight=-1;
        HashMap imageIndex=new HashMap();

        class ImageTile extends BorderPane implements EventHandler,Runnable {
            ImageView view;
            DropShadow glow;
            Canvas closeButton;
            String name;
            String sourceSpec;
            Text textTitle;
            Text footer;
            boolean resized;
            boolean selected;
            String normalStyle;
            String resizedStyle;
            String selectedStyle;
            volatile Image image;

            ImageTile(String name,String sourceSpec) {
                this.name=name;
                this.sourceSpec=sourceSpec;
                resized=false;
                setCursor(Cursor.DEFAULT);
                view=new ImageView(XNDE.getXanaduImage());
                view.setPreserveRatio(true);
                view.setCursor(Cursor.DEFAULT);
                setMargin(view,new Insets(2,2,2,2));
                glow=new DropShadow();
                glow.setRadius(7);
                glow.setSpread(0.8);
                glow.setOffsetX(0.0);
                glow.setOffsetY(0.0);
                glow.setColor(Color.web("#99F"));
                normalStyle="-fx-border-width:2 2 2 2; -fx-border-color:#58ACFA; -fx-border-radius:2 2 2 2; -fx-background-color:transparent;";
                resizedStyle="-fx-border-width:2 2 2 2; -fx-border-color:#58FA82; -fx-border-radius:2 2 2 2; -fx-background-color:transparent;";
                selectedStyle="-fx-border-width:3 3 3 3; -fx-border-color:#0404B4; -fx-border-radius:3 3 3 3; -fx-background-color:transparent;";
                setStyle(normalStyle);
                textTitle=new Text(name);
                textTitle.setStyle("-fx-font-size:18px; -fx-background-color:transparent; -fx-font-weight:bold");
                textTitle.setFill(Color.web("#202040"));
                textTitle.setTextAlignment(TextAlignment.LEFT);
                footer=new Text("Loading...");
                footer.setFill(Color.web("#202040"));
                footer.setStyle("-fx-font-size:12px");
                footer.setTextAlignment(TextAlignment.CENTER);
                closeButton=createCloseButton();
                closeButton.addEventFilter(MouseEvent.ANY,this);
                this.addEventFilter(MouseEvent.ANY,this);
                BorderPane pane=new BorderPane();
                pane.setCenter(textTitle);
                pane.setRight(closeButton);
                setMargin(textTitle,new Insets(0,5,0,5));
                setMargin(footer,new Insets(0,5,0,5));
                setTop(pane);
                setCenter(view);
                setBottom(footer);
                reload();
            }

            /**
             * The image set here is shown until the background load finishes. Each call starts a
             * new thread.
             */
            void reload() {
                view.setImage(XNDE.getXanaduImage());
                Thread thread=new Thread(this);
                thread.start();
            }

            /**
             * This Runnable runs twice. On a background thread it loads the image and posts itself
             * back with Platform.runLater; on the FX thread it applies the result. The image field
             * is written before runLater, so the FX pass always sees it.
             */
            public void run() {
                if(Platform.isFxApplicationThread()) {
                    view.setImage(image);
                    // Width is checked first, and only one fit dimension is ever set;
                    // preserveRatio scales the other. For example, 400 x 100 gets fitWidth 200 and
                    // shows as 200 x 50, while 100 x 400 gets fitHeight 200 and shows as 50 x 200.
                    if (image.getWidth()>ImageGroupThumbViewable.DEFAULT_MAX_IMAGE_SIZE) {
                        view.setFitWidth(ImageGroupThumbViewable.DEFAULT_MAX_IMAGE_SIZE);
                        setStyle(resizedStyle);
                        resized=true;
                    } else if (image.getHeight()>ImageGroupThumbViewable.DEFAULT_MAX_IMAGE_SIZE) {
                        view.setFitHeight(ImageGroupThumbViewable.DEFAULT_MAX_IMAGE_SIZE);
                        setStyle(resizedStyle);
                        resized=true;
                    }
                    if(resized) {
                        footer.setText(image.getWidth()+" x "+image.getHeight()+" (Scaled down)");
                    } else {
                        footer.setText(image.getWidth()+" x "+image.getHeight()+" (Actual Size)");
                    }
                    doLayout();
                    markUpdated();
                } else {
                    try {
                        image=new Image(sourceSpec);
                        Platform.runLater(this);
                    } catch (Exception exp) {
                        // On failure the tile keeps the image set in reload() and the footer shows
                        // the exception message.
                        Platform.runLater(() -> footer.setText("Failed to load: " + exp.getMessage()));
                    }
                }
            }

            /**
             * The canvas is 20 px; the 4 px margin leaves a 12 px red circle, and the 7 px inset
             * draws the cross from 7 to 13 on both axes.
             */
            private Canvas createCloseButton() {
                int margin=4;
                int width=20,height=width;
                int inset=7;
                Canvas canvas=new Canvas(width,height);
                canvas.setCursor(Cursor.DISAPPEAR);
                canvas.setClip(new Rectangle(0,0,width,height));
                GraphicsContext gc=canvas.getGraphicsContext2D();
                gc.setFill(Color.web("#C00"));
                gc.fillOval(margin,margin,width-2*margin,height-2*margin);
                gc.setStroke(Color.web("FFF"));
                gc.setLineWidth(2);
                gc.setLineCap(StrokeLineCap.ROUND);
                gc.strokeLine(inset,inset,width-inset,height-inset);
                gc.strokeLine(width-inset,inset,inset,height-inset);
                return canvas;
            }

            public void handle(Event evt) {
                MouseEvent mouse=(MouseEvent) evt;
                mainScroll.requestFocus();
                // The tile's filter sees close-button events too, because filters on parents run
                // first in the capture phase. This target check keeps those clicks from toggling
                // selection.
                if(evt.getTarget()==closeButton) {
                    if(mouse.getEventType()==MouseEvent.MOUSE_ENTERED) {
                        closeButton.setEffect(glow);
                    } else if(mouse.getEventType()==MouseEvent.MOUSE_EXITED) {
                        closeButton.setEffect(null);
                    } else if(mouse.getEventType()==MouseEvent.MOUSE_CLICKED) {
                        removeImage(name);
                    }
                } else {
                    if(mouse.getEventType()==MouseEvent.MOUSE_CLICKED) {
                        // The first click of a double-click has already toggled selection, so the
                        // double-click forces it back on.
                        if(mouse.getClickCount()>=2) {
                            launchNewViewable(new ImageThumbViewable(name,sourceSpec,view.getImage()));
                            selected=true;
                        } else {
                            selected=!selected;
                        }
                    }
                }
                // Border priority: selected, then resized, then normal.
                if(selected) {
                    setStyle(selectedStyle);
                } else {
                    if(resized) {
                        setStyle(resizedStyle);
                    } else {
                        setStyle(normalStyle);
                    }
                }
            }
        }

        void closeSmallImages(int width,int height) {
            List children=getChildren();
            // Iterates backwards because removeImage shrinks the child list. Tiles still loading
            // (image null) are kept. A tile is removed only when both sides are within the limits;
            // with 5 x 5, a 5 x 3 image goes and a 6 x 3 one stays.
            for(int i=children.size()-1;i>=0;i--) {
                ImageTile tile=(ImageTile) children.get(i);
                Image image=tile.image;
                if(image==null) continue;
                if(image.getWidth()>width || image.getHeight()>height)
                    continue;
                removeImage(tile.name);
            }
        }

        void removeImage(String name) {
            List children=getChildren();
            for(int i=0;i<children.size();i++) {
                ImageTile tile=(ImageTile) children.get(i);
                if(tile.name.equals(name)) {
                    imageIndex.remove(name);
                    children.remove(tile);
                    break;
                }
            }
            doLayout();
        }

        void addImage(String name,String sourceSpec,boolean visible) {
            int suffixNum=1;
            String originalName=name;
            // Titles are unique keys. Repeated adds of "a.png" become "a.png", "a.png 1", "a.png
            // 2".
            while(imageIndex.get(name)!=null) {
                name=originalName+" "+suffixNum++;
            }
            ImageTile tile=new ImageTile(name,sourceSpec);
            getChildren().add(tile);
            // toBack moves the tile to the start of the child list, so a tile added with visible
            // false is laid out at the top-left rather than at the end.
            if(!visible)
                tile.toBack();
            imageIndex.put(name,tile);
            doLayout();
        }

        void moveImageToTopLeft(String name) {
            ImageTile tile=(ImageTile) imageIndex.get(name);
            if(tile==null) return;
            tile.toBack();
            doLayout();
        }

        void doLayout() {
            layoutChildren();
            markUpdated();
        }

        /**
         * Flow layout in child-list order, so toBack and toFront decide position. A tile wraps to
         * a new row when it would pass the right edge, but never when it is first in its row, so
         * an over-wide tile sits alone. Example with width 500 and tiles 204 wide: x = 10, then
         * 224; the next needs 438+204+10 > 500, so it wraps.
         */
        protected void layoutChildren() {
            super.layoutChildren();
            double width=getWidth();
            double height=getHeight();
            List children=getChildren();
            double edge=10;
            double xpos=edge,ypos=edge;
            double yInc=0;
            for(int i=0;i<children.size();i++) {
                // Every child must be an ImageTile; anything else added to this pane fails this
                // cast.
                ImageTile tile=(ImageTile) children.get(i);
                Bounds bounds=tile.getLayoutBounds();
                if(xpos+bounds.getWidth()+edge>width && xpos>edge) {
                    xpos=edge;
                    ypos+=yInc+edge;
                    yInc=0;
                }
                tile.setLayoutX(xpos);
                tile.setLayoutY(ypos);
                xpos+=bounds.getWidth()+edge;
                yInc=Math.max(yInc,bounds.getHeight());
            }
            // The preferred height covers the last row plus the margins; the ScrollPane uses it to
            // size its vertical scroll range.
            setPrefHeight(ypos+yInc+2*edge);
            // Called by the scene graph, this only marks an update when the size changed; doLayout
            // marks one every time.
            if(lastWidth!=width || lastHeight!=height)
                markUpdated();
            lastWidth=width;
            lastHeight=height;
        }

        void reloadImages() {
            List children=getChildren();
            for(int i=0;i<children.size();i++) {
                ImageTile tile=(ImageTile) children.get(i);
                tile.reload();
            }
        }
    }

    /**
     * Search text combines hover text, metadata when present, and every image title.
     */
    public TextMatcher.TextMatch getMatcher() {
        String[] titles=getImageTitles();
        String metadata=getHoverText();
        String meta=getMetadata();
        if(meta!=null) {
        	metadata=metadata+" "+meta;
        }
        StringBuffer text=new StringBuffer(metadata);
        for(int i=0;i<titles.length;i++) {
            text.append(" "+titles[i]);
        }
        return TextMatcher.createTextMatchFor(TextMatcher.stripPunctuationAndExtraSpaces(text.toString()));
    }

    class ControlBar extends BorderPane implements EventHandler {
        private TextField search;
        private MenuItem saveAll;
        private MenuItem saveSelected;
        private MenuItem reload;
        private MenuItem loadFiles;
        private MenuItem loadDirectory;
        private MenuItem closeSmallImages;

        ControlBar() {
            String styleSpec="-fx-background-color: linear-gradient(#78ECFA 0%, #58ACFA 100%);";
            setStyle(styleSpec);
            setMinWidth(0);
            setCursor(Cursor.DEFAULT);
            MenuBar bar=new MenuBar();
            bar.setUseSystemMenuBar(false);
            bar.setStyle(styleSpec);
            bar.setPrefHeight(40);
            Menu fileMenu=new Menu("File");
            fileMenu.setStyle("-fx-font-size:18px");
            saveAll=new MenuItem("Save All");
            saveAll.setStyle("-fx-font-size:18px");
            saveAll.setOnAction(this);
            saveSelected=new MenuItem("Save Selected");
            saveSelected.setStyle("-fx-font-size:18px");
            saveSelected.setOnAction(this);
            reload=new MenuItem("Reload All");
            reload.setStyle("-fx-font-size:18px");
            reload.setOnAction(this);
            loadFiles=new MenuItem("Load Files");
            loadFiles.setStyle("-fx-font-size:18px");
            loadFiles.setOnAction(this);
            loadDirectory=new MenuItem("Load Directory");
            loadDirectory.setStyle("-fx-font-size:18px");
            loadDirectory.setOnAction(this);
            closeSmallImages=new MenuItem("Close Small Images");
            closeSmallImages.setStyle("-fx-font-size:18px");
            closeSmallImages.setOnAction(this);
            search=new TextField();
            search.setMinWidth(0);
            search.setStyle("-fx-font-size:18px");
            search.setPromptText("Search image names...");
            search.setOnAction(this);
            search.setMaxWidth(500);
            fileMenu.getItems().addAll(loadFiles,loadDirectory,new SeparatorMenuItem(),
                reload,closeSmallImages,new SeparatorMenuItem(),
                saveAll,saveSelected);
            bar.getMenus().add(fileMenu);
            setLeft(bar);
            setCenter(search);
        }

        File getInitialDirectory() {
        	String hover=getHoverText();
        	return XNDE.getBestDirectoryFor(hover);
        }

        private void loadFromFilesAndDirectories(List list) {
            for(int i=0;i<list.size();i++) {
                File file=(File) list.get(i);
                if(file.isDirectory()) {
                    // listFiles returns null when the directory cannot be read.
                    File files[]=file.listFiles();
                    int maxLoad=100;
                    // One directory level only, with at most 100 new images added per directory.
                    // Titles already present are skipped here, while single files are instead
                    // renamed by addImage's suffixing.
                    for(int j=0,count=0;j<files.length && count<maxLoad;j++) {
                        String name=files[j].getName();
                        if(isImageFileName(name) && getTile(name)==null) {
                            try {
                                addImage(name,files[j].toURI().toURL().toString());
                                count++;
                            } catch (Exception exp) {
                                continue;
                            }
                        }
                    }
                } else if(isImageFileName(file.getName())) {
                    try {
                        addImage(file.getName(),file.toURI().toURL().toString());
                    } catch (Exception exp) {}
                } else {
                    continue;
                }
            }
        }

        public void handle(Event evt) {
            if(evt.getSource()==reload) {
                reloadContents();
            } else if(evt.getSource()==closeSmallImages) {
                // Removes only images at most 5 x 5 pixels.
                closeSmallImages(5,5);
            } else if(evt.getSource()==search) {
                String term=TextMatcher.stripPunctuationAndExtraSpaces(search.getText());
                String[] terms=term.split(" ");
                String[] titles=getImageTitles();
                for(int i=0;i<titles.length;i++) {
                    String name=TextMatcher.stripPunctuationAndExtraSpaces(titles[i]);
                    String[] words=name.split(" ");
                    int pos=TextMatcher.getClosestTermMatch(terms,words);
                    // The score is zero-padded to five digits so a plain string sort orders titles
                    // by score; the first space then separates the score from the title, even when
                    // the title has spaces.
                    titles[i]=String.format("%05d ",pos)+titles[i];
                }
                Arrays.sort(titles);
                // Each toFront moves a tile to the end of the list, so after the loop the tiles
                // follow ascending score order, lowest at the top-left.
                for(int i=0;i<titles.length;i++) {
                    int pos=titles[i].indexOf(" ");
                    String name=titles[i].substring(pos+1);
                    ImagePane.ImageTile tile=getTile(name);
                    if(tile!=null) {
                        tile.toFront();
                    }
                }
                imagePane.doLayout();
            } else if(evt.getSource()==loadDirectory) {
                DirectoryChooser chooser=new DirectoryChooser();
                chooser.setInitialDirectory(getInitialDirectory());
                File dir=chooser.showDialog(getScene().getWindow());
                if(dir==null) return;
                ArrayList list=new ArrayList();
                list.add(dir);
                loadFromFilesAndDirectories(list);
            } else if(evt.getSource()==loadFiles) {
                FileChooser chooser=new FileChooser();
                chooser.setInitialDirectory(getInitialDirectory());
                List list=chooser.showOpenMultipleDialog(getScene().getWindow());
                if(list==null) return;
                loadFromFilesAndDirectories(list);
            } else if(evt.getSource()==saveAll || evt.getSource()==saveSelected) {
                DirectoryChooser chooser=new DirectoryChooser();
                chooser.setInitialDirectory(getInitialDirectory());
                chooser.setTitle("Select Directory to save images into...");
                File dir=chooser.showDialog(getScene().getWindow());
                if(dir==null) return;
                boolean onlySelected=evt.getSource()==saveSelected;
                String[] titles=getImageTitles();
                for(int i=0;i<titles.length;i++) {
                    String imageTitle=titles[i];
                    // Every image is written as PNG with its extension replaced, so "photo.jpg"
                    // becomes "photo.png". A leading dot (position 0) is kept as part of the name,
                    // so ".x" becomes ".x.png".
                    int pos=imageTitle.lastIndexOf(".");
                    if(pos>0) {
                        imageTitle=imageTitle.substring(0,pos);
                    }
                    imageTitle=imageTitle+".png";
                    File file=new File(dir,imageTitle);
                    // Existing files are never overwritten. Titles that map to the same file name
                    // are saved only once.
                    if(file.exists()) continue;
                    ImagePane.ImageTile tile=getTile(titles[i]);
                    if(tile==null) continue;
                    if(onlySelected && !tile.selected) continue;
                    String type="png";
                    try {
                        BufferedImage bufImage=SwingFXUtils.fromFXImage(tile.view.getImage(),null);
                        ImageIO.write(bufImage,type,file);
                    } catch (Exception exp) {}
                }
            }
        }
    }

    /**
     * Counts direct children only, with no recursion.
     */
    public static int directoryImageCount(File dir) {
        File list[]=dir.listFiles();
        int count=0;
        for(int i=0;i<list.length;i++) {
            if(isImageFileName(list[i].getName())) {
                count++; 
            }
        }
        return count;
    }

    public void loadImagesFromDirectory(File dir) {
        File list[]=dir.listFiles();
        for(int i=0;i<list.length;i++) {
            if(isImageFileName(list[i].getName())) {
                try {
                    addImage(list[i].getName(),list[i].toURI().toURL().toString());
                } catch (Exception exp) {}
            }     
        }
    }

    public void delayLoadImagesFromURLs(String[] urls) {
        for(int i=0;i<urls.length;i++) {
            String url=urls[i];
            // The title is the last path segment of the URL without its query; backslashes count
            // as separators. For example "dir\pic.gif?v=2" gives the title "pic.gif", while the
            // full original string is still what gets loaded.
            int pos=url.lastIndexOf("?");
            if(pos>0) {
                url=url.substring(0,pos);
            }
            url=url.replace("\\","/");
            String name=url;
            pos=name.lastIndexOf("/");
            if(pos>0) {
                name=name.substring(pos+1);
            }
            addImage(name,urls[i]);
        }
    }
}
