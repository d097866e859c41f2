package org.mivitec.client;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import org.mivitec.util.ResourceUtils;
import org.mivitec.util.TextMatcher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A full browser on your document.
 */
public class WebBrowser extends ThumbViewable implements ChangeListener, EventHandler, Callback {

	private WebView webView = new WebView();
	private ControlBox controls = new ControlBox();

	public WebBrowser() {
		this(null);
	}

	public WebBrowser(String url) {
		super(url);
		setTop(controls);
		setCenter(webView);
		WebEngine engine = webView.getEngine();
		engine.getLoadWorker().stateProperty().addListener(this);
		engine.setOnResized(this);
		// This object serves as several engine handlers. Resize and alert events arrive at handle,
		// while confirm, popup and prompt requests arrive at call.
		engine.setConfirmHandler(this);
		engine.setCreatePopupHandler(this);
		engine.setOnAlert(this);
		engine.setPromptHandler(this);

		if  ((url == null) || (url.length() <= 0)) {
			loadContent(null, "<HTML><BODY><H1 style=\"font-family:Sans-serif\">Enter a location in the text field above to browse the web</h1></body></HTML>");
		} else {
			loadURL(url);
		}
	}

	public WebEngine getEngine() { return webView.getEngine(); }

	@Override
	public void changed(ObservableValue observable, Object oldState, Object newState) {
		// Only a finished load refreshes the field, so it shows the engine's final location after
		// any redirects.
		if (newState == Worker.State.SUCCEEDED) {
			controls.setURLText(webView.getEngine().getLocation());
			markUpdated();
		}
	}

	/** Mark the view as updated when it is resized. */
	@Override
	public void resize(double w, double h) {
		super.resize(w, h);
		markUpdated();
	}

	/** Any engine event marks the view as updated. */
	@Override
	public void handle(Event event) {
		markUpdated();  // this is fired on laying out the screen!
	}

	/** Popups open in a new browser view. */
	@Override
	public Object call(Object param) {
		markUpdated();
		// Returning the new browser's engine makes the popup load into that view.
		if (param instanceof PopupFeatures) {
			WebBrowser newBrowser = new WebBrowser();
			launchNewViewable(newBrowser);
			return newBrowser.getEngine();
		} else if (param instanceof String) {
			return Boolean.FALSE;   // confirm(): no dialog, so cancelled
		} else {
			// Prompt requests and anything else get null.
			return null;
		}
	}

	/** Load the given HTML contents. */
	public void loadContent(String url, String contents) {
		webView.getEngine().loadContent(contents);
		if (url != null) controls.setURLText(url);
	}

	/** Load the given URL, adding "http://" when it looks like a bare host name. */
	public void loadURL(String url) {
		int pos1 = url.indexOf("/");
		int pos2 = url.indexOf(".");
		if ((pos1 < 0) || ((pos1 > pos2) && (pos2 > 0))) url = "http://" + url;
		webView.getEngine().load(url);
		controls.setURLText(url);
	}

	/** Reload the given contents, losing any local modifications. */
	@Override
	public boolean reloadContents() {
		controls.setURLText(webView.getEngine().getLocation());
		webView.getEngine().reload();
		markUpdated();
		return true;
	}

	/** Do the view update every 30 seconds - using markUpdated*/
	@Override
	public boolean updateView() {
		// More than 30 seconds since the last report forces a pending update, so the thumbnail
		// refreshes without events. The delay in the base class still applies.
		if ((System.currentTimeMillis() - updateReported) > 30000) {
			markUpdated();
		}
		return super.updateView();
	}

	/** Return the current location string */
	public String getLocation() {
		return controls.getURLText();
	}

	public void goHistory(int dir) {
		WebHistory history = webView.getEngine().getHistory();
		// WebHistory.go throws when the offset runs past either end, so Back on the first page
		// does nothing.
		try {
			history.go(dir);
		} catch (Exception e) {
		}
	}

	class ControlBox extends BorderPane implements EventHandler {

		private TextField url;
		private Button back;
		private Button forward;
		private Button reload;
		private Button grabImages;

		ControlBox() {
			setStyle("-fx-background-color: linear-gradient(#78ECFA 0%, #58ACFA 100%);");
			// A zero minimum width keeps the bar from forcing the view wider than its assigned
			// size.
			setMinWidth(0);
			setCursor(Cursor.DEFAULT);

			url = new TextField();
			url.setMinWidth(0);
			url.setStyle("-fx-font-size:18px");
			url.setPromptText("Url...");
			url.setOnAction(this);

			grabImages = new Button("Grab Images");
			grabImages.setStyle("-fx-font-size:18px");
			grabImages.setOnAction(this);
			back = new Button("Back");
			back.setStyle("-fx-font-size:18px");
			back.setOnAction(this);
			forward = new Button("Forward");
			forward.setStyle("-fx-font-size:18px");
			forward.setOnAction(this);
			reload = new Button("Reload");
			reload.setStyle("-fx-font-size:18px");
			reload.setOnAction(this);

			HBox buttons = new HBox(10);
			buttons.getChildren().addAll(grabImages, back, forward, reload);
			setLeft(buttons);

			setCenter(url);

			BorderPane.setMargin(buttons, new Insets(10));
			BorderPane.setMargin(url, new Insets(10));
		}

		String getURLText() {
			String path = url.getText();
			// Reading the field also refreshes the hover text from it.
			setAttribute(HOVER_TEXT, getAbridgedURL(path));
			return path;
		}

		void setURLText(String text) {
			// Keeps the source and the hover text in step with the field.
			setAttribute(SOURCE, text);
			setAttribute(HOVER_TEXT, getAbridgedURL(text));
			url.setText(text);
		}

		@Override
		public void handle(Event event) {
			// One handler serves the field and all the buttons, so the event source picks the
			// action.
			if (event.getSource() == url) {
				loadURL(url.getText());
			} else if (event.getSource() == reload) {
				reloadContents();
			} else if (event.getSource() == forward) {
				goHistory(+1);
			} else if (event.getSource() == back) {
				goHistory(-1);
			} else if (event.getSource() == grabImages) {
				grabImages();
			}
		}
	}

	/** An abstraction of the URL to fit in a smaller area if necessary. */
	public static String getAbridgedURL(String url) {
		final int MAX_URL_LEN = 64;
		if ((url == null) || (url.length() < MAX_URL_LEN)) return url;
		int end = url.indexOf("?");
		if (end > 0) url = url.substring(0,  end);
		if (url.length() < MAX_URL_LEN) return url;
		// Trailing path segments are dropped until the text fits or no slash is left, then the
		// text is cut hard at 64 characters. The query has already been removed by this point.
		for (;;) {
			if (url.length() <= MAX_URL_LEN) break;
			int pos = url.lastIndexOf("/");
			if (pos < 0) break;
			url = url.substring(0,  pos);
		}
		end = Math.min(MAX_URL_LEN, url.length());
		return url.substring(0, end);
	}

	/** Special handler because the Web engine doesn't get clipped like everything else. */
	@Override
	protected Bounds getSnapshotBounds() {
		// The web view's bounds in this pane start below the control bar, so the thumbnail shows
		// only the page.
		return webView.getBoundsInParent();
	}

	/** Reduce the text to letters and digits separated by single spaces, dropping CDATA sections and entities. */
	private String stripHTML(String data) {
		StringBuffer out = new StringBuffer();

		boolean inCData = false;    // "![CDATA[" ... "]]>"
		boolean inEntity = false;   // "&" ... ";"

		// Runs of non-alphanumeric characters collapse to one space and none leads, so "a &amp; b"
		// gives "a b". A trailing space may remain.
		for(int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			if (inCData) {
				if (data.regionMatches(false, i, "]]>", 0, 3)) {
					inCData = false;
				}
				continue;
			}
			if (inEntity) {
				if (ch == ';') inEntity = false;
				continue;
			}
			// This is tested after the state checks, so the marker only opens a section when
			// outside one. The section's text is skipped up to the closing brackets.
			if (data.regionMatches(true, i, "<![CDATA[", 0, 9)) {
				inCData = true;
				continue;
			}
			// An ampersand counts as an entity only when a semicolon follows within the next nine
			// characters with no whitespace between. Either way the ampersand itself is dropped.
			if (ch == '&') {
				int j;
				for(j = i + 1; j < Math.min(i + 10, data.length()); j++) {            // text entities are really short.
					if (Character.isWhitespace(data.charAt(j))) {           // an entity should not contain space, so this is not an entity.
						break;
					}
					if (data.charAt(j) == ';') {       // we've got a good entity here.
						inEntity = true;
						break;
					};
				}
				continue;       // loop round and continue to process the bit after the '&'.
			}
			if (Character.isLetterOrDigit(ch)) {
				out.append(ch);
			} else if ((out.length() > 0) && (out.charAt(out.length() - 1) != ' ')) {
				out.append(" ");
			}
		}
		return out.toString();
	}

	/** Match on the words of the page text, ignoring short, numeric, mixed and camel case words. */
	@Override
	public TextMatcher.TextMatch getMatcher() {
		Document doc = webView.getEngine().getDocument();
		// No document is loaded yet, so nothing can match.
		if (doc == null) return TextMatcher.createTextMatchFor("");

		Element root = doc.getDocumentElement();

		String data = root.getTextContent();
		data = stripHTML(data);
		String[] words = data.split(" ");
		StringBuffer keyWords = new StringBuffer();
		for(int i = 0; i < words.length; i++) {
			String word = words[i];
			if (word.length() < 3) continue;            // no point trying short words.
			if (TextMatcher.isNumeric(word)) continue;  // numbers don't help.
			if (TextMatcher.mixedNumericAndAlpha(word)) continue;
			if (TextMatcher.isCamelCase(word)) continue;
			keyWords.append(word + " ");
		}
		return TextMatcher.createTextMatchFor(keyWords.toString());
	}

	/** Give me an absolute URL */
	private String getAbsoluteURL(String base, String extra) {
		if (base == null) base = "";
		if (extra.startsWith("http://")) return extra;
		if (extra.startsWith("https://")) return extra;
		if (extra.startsWith("//")) return base.substring(0, base.indexOf(":") + 1) + extra;
		if (extra.startsWith("/")) {
			int pos = base.indexOf("/", 8);
			if (pos < 0) pos = base.length();
			return base.substring(0, pos) + extra;
		}

		int pos = base.lastIndexOf("/");
		if (pos < 0) return base + "/" + extra;
		return base.substring(0, pos + 1) + extra;
	}

	/** Load a style sheet and add the absolute form of every url(...) in it. */
	private void parseCSS(Set nodes, String baseURI, String path) {
		try {
			String css = ResourceUtils.createString(
					ResourceUtils.loadDataFromStream(
							new java.net.URL(getAbsoluteURL(baseURI, path)).openStream()
					)
			);
			for(int i = 0; i < css.length();) {
				int pos = css.indexOf("url(", i);
				if (pos < 0) break;
				// Advancing past "url(" before looking for the close keeps an unclosed entry from
				// looping forever.
				i = pos + 4;
				int end = css.indexOf(")", pos);
				if (end < 0) continue;
				String substr = css.substring(pos + 4, end);
				// Quotes become spaces and are trimmed, so url('x.png') and url(x.png) give the
				// same path.
				substr = substr.replace("'", " ").replace("\"", " ").trim();
				substr = getAbsoluteURL(baseURI, substr);
				nodes.add(substr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		};

	}

	/** Collect image URLs from href links, style sheets and img tags of the node and its children. */
	private void scanDocumentNodes(Set nodes, Node root) {
		NamedNodeMap attr = root.getAttributes();
		if (attr != null) {
			for(int i = 0; i < attr.getLength(); i++) {
				Node att = attr.item(i);
				String value = att.getNodeValue();
				String name = att.getNodeName();

				if (name.equals("href")) {      // search for all http:// links to image files in the href. They may be amongst other parameters or entries.
					for(int p1 = 0; p1 < value.length();) {
						int p0 = value.indexOf("http://", p1);
						if (p0 < 0) break;
						int endURL = value.indexOf("&", p0);
						if (endURL < 0) endURL = value.length();
						String url = value.substring(p0, endURL);
						if (ImageGroupThumbViewable.isImageFileName(url)) nodes.add(url);
						p1 = p0 + 7;       // advance past the "http://".
					}
				}
				// Any attribute ending in .css loads that stylesheet, not only link hrefs.
				if (value.toLowerCase().endsWith(".css")) {
					parseCSS(nodes, root.getBaseURI(), value);
				}
			}
			// Image sources are kept whatever their extension, resolved against the node's base
			// URI.
			if (root.getNodeName().toLowerCase().equals("img")) {
				Node src = attr.getNamedItem("src");
				if (src != null) {
					String url = getAbsoluteURL(root.getBaseURI(), src.getNodeValue());
					nodes.add(url);
				}
			}
		}
		NodeList children = root.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			scanDocumentNodes(nodes, children.item(i));
		}
	}

	/** Scan for PNG entries and print the text from the last equals sign or http:// before each.
	 */
	private void scanFullTextForURLs(HashSet urls, String text) {
		String lc = text.toLowerCase();
		final String IMG_FILE = ".png";
		for(int p0 = 0; p0 < text.length();) {
			int pos = lc.indexOf(IMG_FILE, p0);
			if (pos < 0) break;
			p0 = pos + IMG_FILE.length();
			int pos1 = text.lastIndexOf("=", pos);
			int pos2 = text.lastIndexOf("http://", pos);
			int p3 = Math.max(pos1, pos2);
			if (p3 < 0) continue;
			System.out.println("URL " + text.substring(p3, pos + IMG_FILE.length()));
		}
	}

	/** Load the page text and scan it, URL-decoding repeatedly until it no longer changes.
	 */
	private void urlDecodeAndScanTextForURLs(HashSet urls) {
		try {
			URL url = new URL(getLocation());
			System.out.println(url);
			String data = ResourceUtils.loadText(url);
			System.out.println(data);
			for(;;) {
				scanFullTextForURLs(urls, data);
				String decoded = URLDecoder.decode(data);
				if (decoded.equals(data)) break;
				data = decoded;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void grabImages() {
		Document doc = webView.getEngine().getDocument();
		if (doc == null) return;

		// A set lists an image reached by several paths only once. The order of the array built
		// from it is not defined.
		HashSet urls = new HashSet();

		// now scan all elements in DOM for a link
		scanDocumentNodes(urls, doc);

		String[] imgs = new String[urls.size()];
		urls.toArray(imgs);
		ImageGroupThumbViewable igt = new ImageGroupThumbViewable("Images: " + getHoverText());
		igt.delayLoadImagesFromURLs(imgs);
		launchNewViewable(igt);
	}
}
