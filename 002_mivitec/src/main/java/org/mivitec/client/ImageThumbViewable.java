/*
 * Shows one image in a ScaledImageView centred in a BorderPane, with a ControlBar of Save and Load
 * buttons above it. The image's location is kept in the "source" attribute. When no image is
 * supplied, a bundled placeholder is shown and reloadContents fetches the source on a new thread;
 * BackgroundLoader then hands the result to the FX thread. Load swaps in a chosen file through
 * setImage, and Save writes the shown image as PNG. Layout changes, finished background loads and
 * button actions all call markUpdated.
 */
package org.mivitec.client;

import java.io.ByteArrayInputStream;
import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.mivitec.util.ResourceUtils;

public class ImageThumbViewable extends ThumbViewable
{

	protected ControlBar controls;
	protected ScaledImageView  imageView;
	/**
	 * Placeholder shown until a real image arrives. It stays null if the resource cannot be read,
	 * because the error is swallowed.
	 */
	private static Image XANADU_DEFAULT_IMAGE;
	static {
		try {
			XANADU_DEFAULT_IMAGE = new Image(new ByteArrayInputStream(ResourceUtils.loadDataFromResource("resources/mivitec6.png")));
		}catch(Exception eat) {}
	}
	

	public ImageThumbViewable(String source)
	{
		this(getNameFromURLSpec(source), source);
	}

	public ImageThumbViewable(String sourceURLSpec, Image image) {
		this(getNameFromURLSpec(sourceURLSpec), sourceURLSpec, image);
	}

	public ImageThumbViewable(String id, String sourceURLSpec) {
		this(id, sourceURLSpec, null);
	}

	public ImageThumbViewable(String id, String sourceURLSpec, Image image) {
		super(id);
		setAttribute("source", sourceURLSpec);

		if (image==null) {
			image = XANADU_DEFAULT_IMAGE;
		}

		// ensure image never scaled larger than its source
		imageView = new ScaledImageView(image);

		BorderPane bp = new BorderPane();
		bp.setCenter(imageView);
		BorderPane.setMargin(imageView, new Insets(10));
		BorderPane.setAlignment(imageView, Pos.CENTER);

		controls = new ControlBar();
		setCenter(bp);
		setTop(controls);


		// A load from the source starts only when the placeholder was used; an image supplied by
		// the caller is shown as it is.
		if (image == XANADU_DEFAULT_IMAGE) {
			reloadContents();
		}

	}

	/**
	 * Runs twice for each load. First it runs on the worker thread, reads the "source" attribute
	 * and builds the Image, then posts itself with Platform.runLater. The second run is on the FX
	 * thread and installs the result. A load error ends the worker silently and leaves the current
	 * image in place.
	 */
	class BackgroundLoader implements Runnable {
		/**
		 * Volatile so the FX thread sees the Image that the worker thread wrote.
		 */
		volatile Image result;
		public void run() {
			if (Platform.isFxApplicationThread()) {
				imageView.setImage(result);
				markUpdated();
			}else{
				try {
					String source = getAttribute("source");
					result = new Image(source);
					Platform.runLater(this);
				} catch(Exception eat) {
				}
			}
		}
	}

	/**
	 * Returns true as soon as the worker thread starts, before the image has loaded. It returns
	 * false only when there is no source.
	 */
	public boolean reloadContents() {
		String source = getAttribute("source");
		if (source==null) {
			return false;
		}

		// load off the FX thread, then apply the result on the FX thread.
		BackgroundLoader bgLoader = new BackgroundLoader();
		new Thread(bgLoader).start();
		return true;
	}

	private static String getNameFromURLSpec(String sourceURLSpec)
	{
		// The query is cut first, so a slash inside it cannot be taken as the path separator.
		int queryIndex = sourceURLSpec.indexOf("?");
		if (queryIndex>=0) {
			sourceURLSpec = sourceURLSpec.substring(0, queryIndex);
		}

		// Backslashes count as separators too, so "C:\img\a.jpg" gives "a.jpg". With no separator,
		// the whole spec is returned.
		sourceURLSpec = sourceURLSpec.replace("\\", "/");
		int i = sourceURLSpec.lastIndexOf("/");
		if (i>=0) {
			return sourceURLSpec.substring(i+1);
		}else{
			return sourceURLSpec;
		}
	}


	public void setImage(String sourceURLSpec, Image image) {
		setAttribute("hover-text", getNameFromURLSpec(sourceURLSpec));
		setAttribute("source", sourceURLSpec);
		if (image!=null) {
			imageView.setImage(image);
		}else{
			// prevent Nullpointerexceptions in layout code in case of image load errors.
			imageView.setImage(XANADU_DEFAULT_IMAGE);
			// The placeholder stays until the background load from the new source replaces it.
			reloadContents();
		}
	}

	/**
	 * Fits the image inside the region, keeping its aspect ratio and never enlarging it, and
	 * centres it.
	 */
	class ScaledImageView extends Region
	{
		ImageView imageView;
		double lastWidth = -1, lastHeight=-1;

		ScaledImageView(Image image) {
			imageView = new ImageView(image);
			imageView.setPreserveRatio(true);
			getChildren().add(imageView);
		}

		void setImage(Image image) {
			imageView.setImage(image);
		}

		Image getImage() {
			return imageView.getImage();
		}

		/**
		 * Each axis is capped only when the image exceeds it; -1 leaves that axis at its natural
		 * size. For example, a 2000x1000 image in an 800x600 region gets a fit of 800 by 600.
		 * Preserving the ratio yields 800x400, which is placed at x 0, y 100.
		 */
		protected void layoutChildren() {
			super.layoutChildren();
			double w = getWidth();
			double h = getHeight();
			double iw = imageView.getImage().getWidth();

			if (imageView.getImage().getHeight()>h) {
				imageView.setFitHeight(h);
			}else{
				imageView.setFitHeight(-1);
			}
			if (iw>w) {
				imageView.setFitWidth(w);
			}else{
				imageView.setFitWidth(-1);
			}

			Bounds bounds = imageView.getLayoutBounds();
			imageView.setLayoutX(w/2-bounds.getWidth()/2);
			imageView.setLayoutY(h/2-bounds.getHeight()/2);

			// markUpdated fires only when the region's size differs from the previous layout, not
			// on every pass.
			if (w!=lastWidth || h!=lastHeight) {
				markUpdated();
			}
			lastWidth = w;
			lastHeight = h;
		}

	}

	@Override
	protected Bounds getSnapshotBounds()
	{
		// Passes the bounds of the BorderPane holding the image, together with 5, to
		// getInsetBoundsFrom.
		return getInsetBoundsFrom(imageView.getParent().getBoundsInParent(),5);
	}

	/**
	 * A single handler serves both buttons, telling them apart by the event source.
	 */
	class ControlBar extends BorderPane implements EventHandler
	{
		private Text status;
		private Button save;
		private Button load;

		ControlBar() {
			setStyle("-fx-background-color: linear-gradient(#78ECFA 0%, #58ACFA 100%);");
			setMinWidth(0);
			setCursor(Cursor.DEFAULT);
			setPrefHeight(40);

			save = new Button("Save");
			save.setStyle("-fx-font-size:16px");
			save.setOnAction(this);
			load = new Button("Load");
			load.setStyle("-fx-font-size:16px");
			load.setOnAction(this);

			status = new Text(getHoverText() + "...  Ready");
			status.setFill(Color.web("#141"));
			status.setStyle("-fx-font-size:18px");

			HBox hb = new HBox(10);
			hb.setAlignment(Pos.CENTER);
			hb.getChildren().addAll(save,load);
			setLeft(hb);
			setRight(status);
			BorderPane.setMargin(hb, new Insets(0,10,0,10));
			BorderPane.setMargin(status, new Insets(0,15,0,15));
			BorderPane.setAlignment(status, Pos.CENTER_RIGHT);
		}
		public void handle(Event ev) {
			if (ev.getSource()==load) {
				FileChooser fc = new FileChooser();
				fc.setInitialDirectory(XNDE.getBestDirectoryFor(getHoverText()));
				File selectedFile = fc.showOpenDialog(getScene().getWindow());
				if (selectedFile==null) {
					return;
				}

				try {
					// A null image makes setImage show the placeholder and load the file's URL in
					// the background.
					setImage(selectedFile.toURI().toURL().toString(), null);
				}catch(Exception eat) {
				}

			}else if (ev.getSource()==save) {
				FileChooser fc = new FileChooser();
				fc.setInitialDirectory(XNDE.getBestDirectoryFor(getHoverText()));
				File selectedFile = fc.showSaveDialog(getScene().getWindow());
				if (selectedFile==null || selectedFile.isDirectory()) {
					return;
				}

				// always saved as PNG, replacing any extension, via ImageIO.
				String name =selectedFile.getName();
				// The i>0 test keeps a leading dot, so "shot.jpg" becomes "shot.png" but ".hidden"
				// becomes ".hidden.png".
				int i = name.lastIndexOf(".");
				if (i>0) {
					name = name.substring(0, i);
				}
				name = name + ".png";

				selectedFile = new File(selectedFile.getParentFile(), name);
				String fmt = "png";
				
				try {
					selectedFile.createNewFile();
					// The FX image is converted to a BufferedImage so that ImageIO can encode it.
					ImageIO.write(SwingFXUtils.fromFXImage(imageView.getImage(), null), fmt, selectedFile);
					status.setText("Saved to "+selectedFile);
				}catch(Exception eat) {
					eat.printStackTrace();
					status.setText("Error saving image: "+eat.getMessage());
				}
			}
			// Reached only after a file was chosen, not after a cancelled dialog.
			markUpdated();
		}

	}


}
