/*
 * JUnit tests that host the Diagramm applet in a real AWT frame, paint it into an off-screen
 * 400x300 image and check the chart by reading its pixels. show turns name/value pairs into applet
 * parameters, gives the applet a stub and an image-loading context, shows it in a frame and then
 * calls init and start. chart paints the applet into a fresh image, and runs, pixels and centre
 * find bars, labels and points there by colour. Each frame is kept in frames and disposed after
 * each test, and the temporary directory is the document base that image names resolve against.
 */
package com.dallalor.Diagramm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagrammTest {

	/**
	 * A fresh directory for each test, so a bild.png written into it can be named by a relative
	 * Hintergrundbild parameter.
	 */
	@TempDir
	Path docBase;
	/**
	 * Every frame made by show lands here so that dispose can release it after the test, whether
	 * its assertions passed or failed.
	 */
	final List<Frame> frames = new ArrayList<>();

	@AfterEach
	void dispose() {
		frames.forEach(Frame::dispose);
	}

	/* Does the host's part: parameters, document base and images, a shown 400x300 window, init and start */
	Diagramm show(String... params) throws Exception {
		// Arguments are read as name, value pairs, and a repeated name keeps its last value;
		// show("Art", "linie") gives {Art=linie}, and show() leaves every parameter unset.
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		URL base = docBase.toUri().toURL();
		// The context answers only getImage, loading through the default Toolkit, and returns null
		// for every other method.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(
			getClass().getClassLoader(),
			new Class<?>[] {AppletContext.class},
			(proxy, method, args) -> method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) args[0]) : null);
		Diagramm applet = new Diagramm();
		// A name that is not in the map yields null, which is how the tests reach the applet's
		// defaults.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return map.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) {}
		});
		Frame frame = new Frame();
		frames.add(frame);
		// With the preferred size set before pack, the applet is laid out at 400x300, the same
		// size as the image chart paints into.
		applet.setPreferredSize(new Dimension(400, 300));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		// init runs only once the applet has been added, packed and made visible.
		applet.init();
		applet.start();
		return applet;
	}

	static BufferedImage chart(Diagramm applet) {
		// Painting straight into an image makes the pixel checks independent of the window on
		// screen.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		applet.paint(g);
		g.dispose();
		return image;
	}

	static int rgb(BufferedImage image, int x, int y) {
		// The mask drops the alpha byte, so results compare directly with 0xRRGGBB constants.
		return image.getRGB(x, y) & 0xffffff;
	}

	/* The runs unlike the background along row "at" (column "at" when down), inside the border: start, end, colour at the middle */
	static List<int[]> runs(BufferedImage image, int at, boolean down, int background) {
		List<int[]> runs = new ArrayList<>();
		int length = down ? image.getHeight() : image.getWidth();
		int start = -1;
		// Scanning starts at 1, and the last index always counts as background, so the outer
		// border pixels are skipped and a run that reaches the far edge is still closed: with
		// length 400, i = 399 ends it.
		for (int i = 1; i < length; i++) {
			boolean bar = i < length - 1 && rgb(image, down ? at : i, down ? i : at) != background;
			if (bar && start < 0)
				start = i;
			if (!bar && start >= 0) {
				// The colour is read at the run's middle, away from its edges; a run from 10 to 20
				// is sampled at 15.
				int middle = (start + i - 1) / 2;
				runs.add(new int[] {start, i - 1, rgb(image, down ? at : middle, down ? middle : at)});
				start = -1;
			}
		}
		return runs;
	}

	static List<Point> pixels(BufferedImage image, int colour, Rectangle area) {
		List<Point> found = new ArrayList<>();
		for (int x = area.x; x < area.x + area.width; x++)
			for (int y = area.y; y < area.y + area.height; y++)
				if (rgb(image, x, y) == colour)
					found.add(new Point(x, y));
		return found;
	}

	static Point centre(BufferedImage image, int colour) {
		List<Point> found = pixels(image, colour, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		// Fails with the colour in hex as the message, so the averages below never work on an
		// empty stream.
		assertFalse(found.isEmpty(), Integer.toHexString(colour));
		return new Point(
			(int) found.stream().mapToInt(p -> p.x).average().getAsDouble(),
			(int) found.stream().mapToInt(p -> p.y).average().getAsDouble());
	}

	static int[] colours(List<int[]> runs) {
		return runs.stream().mapToInt(run -> run[2]).toArray();
	}

	@Test
	void verticalBarsStandInBodyOrderWithHeightsInTheRatioOfTheValues() throws Exception {
		Diagramm applet = show("Body", "x,60,#ff0000|y,90,#00ff00|z,30,#0000ff", "Hintergrund", "#ffffff");
		BufferedImage image = chart(applet);
		// Sampling two pixels above this row cuts through every bar just above their shared base.
		int base = applet.YOrigin - 1;

		// The first pixel inside the border is background, so the first run found is a bar and not
		// the chart's edge.
		assertEquals(0xffffff, rgb(image, 3, base - 2));
		List<int[]> bars = runs(image, base - 2, false, 0xffffff);
		assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff}, colours(bars));
		int[] heights = new int[3];
		for (int i = 0; i < 3; i++) {
			int x = (bars.get(i)[0] + bars.get(i)[1]) / 2;
			// Counts pixels upward from the base until the background appears; the heights must
			// keep the value ratios, 60/90 ≈ 0.667, within 0.02.
			while (rgb(image, x, base - heights[i]) != 0xffffff)
				heights[i]++;
		}
		assertEquals(60.0 / 90, heights[0] / (double) heights[1], 0.02);
		assertEquals(30.0 / 90, heights[2] / (double) heights[1], 0.02);
	}

	@Test
	void horizontalBarsRunFromTheLeftAndShowTheLargestValueInside() throws Exception {
		Diagramm applet = show("Art", "horizontal", "Body", "a,10,#ff0000|b,20,#00ff00|c,5,#0000ff");
		BufferedImage image = chart(applet);

		// Column 2 crosses each bar near its left end; with no Hintergrund the expected background
		// is 0xcccccc.
		List<int[]> bars = runs(image, 2, true, 0xcccccc);
		assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff}, colours(bars));
		int[] lengths = new int[3];
		for (int i = 0; i < 3; i++)
			lengths[i] = runs(image, (bars.get(i)[0] + bars.get(i)[1]) / 2, false, 0xcccccc).get(0)[1];
		assertEquals(10.0 / 20, lengths[0] / (double) lengths[1], 0.02);
		assertEquals(5.0 / 20, lengths[2] / (double) lengths[1], 0.02);

		int[] largest = bars.get(1);
		// The box runs from just right of the longest bar to the right border and covers that
		// bar's rows; with a length of 300 it spans x 302 to 397.
		Rectangle rightOfIt = new Rectangle(lengths[1] + 2, largest[0], 396 - lengths[1], largest[1] - largest[0] + 2);
		assertFalse(pixels(image, 0x000000, rightOfIt).isEmpty(), "label of 20 right of its bar");
	}

	@Test
	void lineJoinsAPointPerEntryInTheTextColour() throws Exception {
		BufferedImage image = chart(show("Art", "linie", "Body", "a,10,#ff0000|b,30,#00ff00|c,20,#0000ff"));
		// The mean position of each entry's colour stands for its point on the line.
		Point a = centre(image, 0xff0000), b = centre(image, 0x00ff00), c = centre(image, 0x0000ff);

		assertTrue(a.x < b.x && b.x < c.x);
		// Screen y grows downward, so the value 30 lies highest, then 20, then 10.
		assertTrue(b.y < c.y && c.y < a.y);
		for (Point[] pair : new Point[][] {{a, b}, {b, c}}) {
			// A 7x7 box around the midpoint of two neighbouring points must hold black pixels of
			// the joining line.
			Rectangle middle = new Rectangle((pair[0].x + pair[1].x) / 2 - 3, (pair[0].y + pair[1].y) / 2 - 3, 7, 7);
			assertFalse(pixels(image, 0x000000, middle).isEmpty());
		}
	}

	@Test
	void withoutParametersTheDefaultBodyIsDrawnAsVerticalBars() throws Exception {
		Diagramm applet = show();
		BufferedImage image = chart(applet);

		assertArrayEquals(new String[] {"chat", "email", "mlist", "usenet", "www", "wikiweb"}, applet.SLabel);
		assertArrayEquals(new int[] {310, 470, 520, 570, 520, 1000}, applet.SValue);
		assertArrayEquals(
			new int[] {0x8080ff, 0x8080ff, 0x8080ff, 0x8080ff, 0x8080ff, 0x000080},
			colours(runs(image, applet.YOrigin - 3, false, 0xcccccc)));
		assertEquals(0xcccccc, rgb(image, 3, 150));
		List<Point> title = pixels(image, 0x000000, new Rectangle(1, 1, 398, 19));
		// The default title's black pixels in the top rows must span more than 200 pixels.
		assertTrue(title.stream().mapToInt(p -> p.x).max().getAsInt() - title.stream().mapToInt(p -> p.x).min().getAsInt() > 200);
	}

	@Test
	void hintergrundFarbeAndTitelAreDrawn() throws Exception {
		BufferedImage image = chart(show("Hintergrund", "#204060", "Farbe", "#ffff00", "Titel", "Umsatz"));

		assertEquals(0x204060, rgb(image, 3, 150));
		// The title is drawn in the Farbe colour, must stay under 100 pixels wide and centred
		// within 5 pixels of x = 200.
		List<Point> title = pixels(image, 0xffff00, new Rectangle(0, 0, 400, 20));
		int left = title.stream().mapToInt(p -> p.x).min().getAsInt();
		int right = title.stream().mapToInt(p -> p.x).max().getAsInt();
		assertTrue(right - left < 100);
		assertEquals(200, (left + right) / 2, 5);
	}

	@Test
	void hintergrundbildIsDrawnBehindTheChartWhenNamed() throws Exception {
		BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = picture.getGraphics();
		g.setColor(new Color(0x336699));
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		ImageIO.write(picture, "png", docBase.resolve("bild.png").toFile());

		// A named picture covers the background, while an empty name or a file that is not there
		// leaves 0xcccccc.
		assertEquals(0x336699, rgb(chart(show("Hintergrundbild", "bild.png")), 3, 150));
		assertEquals(0xcccccc, rgb(chart(show("Hintergrundbild", "")), 3, 150));
		// The missing file is wrapped in a 10-second limit, so a load that waits forever fails the
		// test instead of stalling it.
		assertEquals(0xcccccc, rgb(chart(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> show("Hintergrundbild", "fehlt.png"))), 3, 150));
	}

	@Test
	void prepareLegendOldDrawsSwatchesAndWrapsBeforeTheWidth() throws Exception {
		// Sixty M characters make the third label too wide to fit on the first legend line.
		Diagramm applet = show("Body", "a,1,#ff0000|b,2,#00ff00|" + "M".repeat(60) + ",3,#0000ff");
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		applet.PrepareLegendOld(g, 0, 0);
		g.dispose();
		Point a = centre(image, 0xff0000), b = centre(image, 0x00ff00), c = centre(image, 0x0000ff);

		assertEquals(a.y, b.y);
		assertTrue(a.x < b.x);
		// The third swatch shares the first one's x and lies lower, so it starts a new line.
		assertEquals(a.x, c.x);
		assertTrue(c.y > a.y);
	}

	@Test
	void parameterListsAndGraphTypes() {
		Diagramm applet = new Diagramm();

		// A trailing separator adds no empty element, a leading one gives an empty first element,
		// empty input gives an empty array and null gives null.
		assertArrayEquals(new String[] {"a", "b"}, applet.getParameterList("a,b,", ','));
		assertArrayEquals(new String[] {"", "a"}, applet.getParameterList(",a", ','));
		assertArrayEquals(new String[0], applet.getParameterList("", ','));
		assertNull(applet.getParameterList(null, ','));

		assertEquals(applet.VBAR, applet.ParseGraphType("vertikal"));
		assertEquals(applet.LINE, applet.ParseGraphType("linie"));
		assertEquals(applet.HBAR, applet.ParseGraphType("horizontal"));
	}

	@Test
	void legendHeightCountsItsLines() throws Exception {
		Diagramm oneLine = show("Body", "a,1,#ff0000|b,2,#00ff00");
		// One legend line gives the font height plus 10.
		assertEquals(oneLine.metrics.getHeight() + 10, oneLine.LRectHeight);

		String wide = "M".repeat(25);
		Diagramm threeLines = show("Body", wide + ",1,#ff0000|" + wide + ",2,#00ff00|" + wide + ",3,#0000ff");
		// Three lines give three font heights, 2 per line and 10 more; a height of 15 gives 45 + 6
		// + 10 = 61.
		assertEquals(3 * threeLines.metrics.getHeight() + 2 * 3 + 10, threeLines.LRectHeight);
	}

	@Test
	void initThrowsOnAnIncompleteEntryOrAValueThatIsNoNumber() {
		// An entry with only two fields throws an index error and a non-numeric value a
		// NumberFormatException, both raised while show runs init.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> show("Body", "a,1"));
		assertThrows(NumberFormatException.class, () -> show("Body", "a,x,#ff0000"));
	}
}
