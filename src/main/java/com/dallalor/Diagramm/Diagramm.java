/*
 * Draws a bar or line chart as an applet from a "Body" parameter of label,value,#rrggbb entries
 * separated by '|'. init reads the parameters, then PrepareGraph parses the entries and sizes the
 * legend and the scale. GenerateGraph then renders background, title, legend and data once into
 * the offscreen image OSImage, and paint only copies that image to the screen. The calls must run
 * in this order, because GenerateGraph reads VBase, VSingle, LRectHeight, font and metrics, which
 * PrepareGraph fills in.
 */
package com.dallalor.Diagramm;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/** Describes a HLS-Diagramm */

public class Diagramm extends Applet implements Runnable {

	Thread Thread;

	/* Modi der Darstellung */
	final int HBAR = 0;
	final int VBAR = 1;
	final int LINE = 2;

	int ValuesNum; /* Anzahl der Einträge */
	int[] SValue; /* Werte */
	Color[] SColor; /* Farben */
	String[] SLabel; /* Beschriftungen */
	double MaxValue; /* Maximalwert */
	int TotalValue; /* Summe */
	int GraphType; /* Darstellungsmodus */

	/**
	 * Thickness in pixels of one data slot: bar height for HBAR, bar or point spacing for VBAR and
	 * LINE.
	 */
	int VBase; /* Breite der Balkens */
	/**
	 * Pixels per value unit, so a value's bar length is VSingle times the value.
	 */
	double VSingle; /* Breite eines Einheit */

	int XOrigin; /* Koordinaten des Urspungsbalkens */
	int YOrigin;

	Image OSImage;
	Image BackImage;
	boolean IsBackImage = false;

	/**
	 * Replaced in init by the "Hintergrund" parameter, and TextColor by "Farbe".
	 */
	Color BackColor = Color.gray;
	Color TextColor = Color.black;

	int LRectHeight; /* Hoehe des Rechtecks fuer die Legende */
	Font font;
	FontMetrics metrics;

	int TitleHeight;
	String Title;

	/* Applet Parameter */
	String body;
	String[] Input;

	/* Standardeinstellungen */
	String DefaultBody =
		"chat,310,#8080ff|email,470,#8080ff|mlist,520,#8080ff|usenet,570,#8080ff|www,520,#8080ff|wikiweb,1000,#000080";

	int paint_count;

	/* Instanziert die Array-Objekte */
	public int DefineArrays(int size) {
		// Fills the arrays from Input, so init must have split the body first; each entry needs at
		// least three comma fields, or indexing or parsing throws.
		SValue = new int[size];
		SColor = new Color[size];
		SLabel = new String[size];

		TotalValue = 0;
		MaxValue = 0;

		for (int i = 0; i < size; i++) {
			String[] Params = getParameterList(Input[i], ',');
			SLabel[i] = Params[0];
			SValue[i] = Integer.parseInt(Params[1]);
			// The leading '#' is cut off and the rest is read as a base-16 RGB number, so
			// "#8080ff" gives the integer 0x8080ff.
			SColor[i] = new Color(Integer.parseInt(Params[2].substring(1), 16));

			if (SValue[i] > MaxValue)
				MaxValue = SValue[i];

			TotalValue += SValue[i];
		}
		return size;
	}

	public Diagramm() {
		IsBackImage = false;
	}

	public void GenerateGraph() {
		int Width, Height;
		int OldXOrigin = 0, LastXOrigin = -1;
		int LastYOrigin = -1;
		// Everything is drawn into this offscreen image once; later paints reuse it, so a resize
		// does not redraw the chart.
		OSImage = createImage(getSize().width, getSize().height);
		Graphics OSgc = OSImage.getGraphics();

		Width = getSize().width;
		Height = getSize().height;

		/* Hintergrund */
		OSgc.setColor(BackColor);
		OSgc.fillRect(0, 0, Width, Height);
		OSgc.setColor(Color.black);
		OSgc.drawRect(0, 0, Width - 1, Height - 1);

		/* Hintergrundbild */
		if (IsBackImage) {
			// Wait for ALLBITS because the image is drawn once into the offscreen buffer with no
			// observer, so a partly loaded image would never be redrawn. An image that cannot be
			// loaded sets ERROR or ABORT instead and is left out.
			prepareImage(BackImage, this);
			/* Warte, bis das Bild vollstaendig geladen oder fehlgeschlagen ist */
			while ((checkImage(BackImage, this) & (ALLBITS | ERROR | ABORT)) == 0) {
				try {
					java.lang.Thread.sleep(100);
				}
				catch (InterruptedException y) {
				}
			}
			OSgc.drawImage(BackImage, 0, 0, null);
		}

		/* Titel */

		if (TitleHeight > 0) {

			Font TotalTitleFont = new Font("Times", Font.BOLD | Font.ITALIC, 14);
			FontMetrics TotalTitleFM = OSgc.getFontMetrics(TotalTitleFont);

			OSgc.setFont(TotalTitleFont);
			OSgc.setColor(TextColor);
			// The title is centred horizontally, with its baseline at a fixed y of 17 inside the
			// 20-pixel TitleHeight band.
			GrFmDrawStringCenter(OSgc, TotalTitleFM, Title, (Width / 2), 17);

		}

		OSgc.setFont(font);

		switch (GraphType) {
			case HBAR :
				XOrigin = 0;
				// Centres the stack of HBAR bars vertically in the area above the legend.
				YOrigin = ((getSize().height - LRectHeight) - (VBase * ValuesNum)) / 2 + 1;
				break;

			case VBAR :
				// Centres the bar slots; with a width of 400 and six values, VBase is 60 and
				// XOrigin is (400 - 360) / 2 + 1 = 21.
				XOrigin = ((getSize().width) - (VBase * ValuesNum)) / 2 + 1;
				YOrigin = (getSize().height) - LRectHeight - 1;
				break;

			case LINE :
				XOrigin = ((getSize().width) - (VBase * ValuesNum)) / 2 + 1;
				OldXOrigin = XOrigin + VBase / 2;
				YOrigin = (getSize().height) - LRectHeight - 1;
				break;
		}

		// Must run after the origin switch and before the loop, because the legend centres each
		// label under a slot starting at the current XOrigin, which the loop then advances.
		PrepareLegend(OSgc, 0, getSize().height - LRectHeight);

		/* Erstelle das Diagramm */
		for (int i = 0; i < ValuesNum; i++) {
			OSgc.setColor(SColor[i]);
			switch (GraphType) {
				case HBAR :
					OSgc.fill3DRect(
						XOrigin,
						YOrigin,
						(int) (VSingle * (float) SValue[i]),
						VBase - 1,
						true);

					OSgc.setColor(TextColor);
					OSgc.drawString(
						Integer.toString(SValue[i]),
						XOrigin + (int) (VSingle * (float) SValue[i]) + 1,
						YOrigin + VBase - 2);
					YOrigin += VBase;
					break;

				case VBAR :
					OSgc.fill3DRect(
						XOrigin,
						YOrigin - (int) (VSingle * (float) SValue[i]),
						VBase - 1,
						(int) (VSingle * (float) SValue[i]),
						true);

					OSgc.setColor(TextColor);
					GrFmDrawStringCenter(
						OSgc,
						metrics,
						Integer.toString(SValue[i]),
						XOrigin + VBase / 2,
						YOrigin - (int) (VSingle * (float) SValue[i]) - 3);
					XOrigin += VBase;
					break;

				case LINE :
					// Draws a 7-by-7 marker whose centre is three pixels in from its corner, at x
					// = XOrigin + OldXOrigin.
					OSgc.fill3DRect(
						XOrigin + OldXOrigin - 3,
						YOrigin - (int) (VSingle * (float) SValue[i]) - 3,
						7,
						7,
						true);

					OSgc.setColor(TextColor);
					OSgc.drawString(Integer.toString(SValue[i]), XOrigin + 1, YOrigin - (int) (VSingle * (float) SValue[i]) - 1);
					// The first point has no predecessor, so LastXOrigin and LastYOrigin still
					// hold -1 and no line is drawn.
					if (i != 0) {
						OSgc.setColor(TextColor);
						OSgc.drawLine(
							LastXOrigin,
							LastYOrigin,
							XOrigin + OldXOrigin,
							YOrigin - (int) (VSingle * (float) SValue[i]));
					}
					LastXOrigin = XOrigin + OldXOrigin;
					LastYOrigin = YOrigin - (int) (VSingle * (float) SValue[i]);
					XOrigin += VBase;
					break;
			}
		}
	}

	/* Schreibe die Zeichenkette zentriert */
	public void GrFmDrawStringCenter(Graphics gc, FontMetrics fm, String s, int x, int y) {
		// Shifts left by half the text width; a 30-pixel string at x = 100 starts at 85.
		gc.drawString(s, x - fm.stringWidth(s) / 2, y);
	}

	/* Analysiere Balkenart */
	public int ParseGraphType(String graphType) {
		// Comparisons are exact and case-sensitive: "vertikal" gives VBAR, "linie" gives LINE, and
		// any other text gives HBAR.
		if (graphType.compareTo("vertikal") == 0)
			return VBAR;
		return graphType.compareTo("linie") == 0 ? LINE : HBAR;
	}

	public void PrepareGraph() {
		int z = 1;
		int x = 0;
		ValuesNum = DefineArrays(Input.length);

		font = new Font("Times", Font.BOLD, 12);
		metrics = getGraphics().getFontMetrics(font);

		/* Bestimme Zeilenummer */
		for (int i = 0; i < ValuesNum; i++) {
			// Counts legend rows by adding 3 + 8 + label width per entry, plus a 10-pixel gap if
			// it is not first in its row, and wraps when the next entry would reach width - 4.
			if ((x + 3 + 8 + metrics.stringWidth(SLabel[i]) + 10) >= (getSize().width - 4)) {
				x = 0;
				z++;
			}

			if (x == 0)
				x += 3 + 8 + metrics.stringWidth(SLabel[i]);
			else
				x += 3 + 8 + metrics.stringWidth(SLabel[i]) + 10;
		}
		// Each row is one font height, rows are 3 pixels apart, and 10 pixels of padding are
		// added; two rows of a 15-pixel font give 30 + 3 + 10 = 43.
		LRectHeight = (z * metrics.getHeight()) + ((z - 1) * 3) + 10;

		GraphType = ParseGraphType(getParameter("Art", "vertikal"));
		switch (GraphType) {
			case HBAR :
				int w;
				// This reserves the width of MaxValue printed as a double, e.g. "1000.0", right of the
				// longest bar for its value label.
				w = metrics.stringWidth(Double.toString(MaxValue));

				// VBase uses int division by ValuesNum, so an empty body, which gives zero
				// entries, throws an ArithmeticException here.
				VBase = (getSize().height - LRectHeight - TitleHeight - w - 2) / ValuesNum;
				VSingle = (getSize().width - w) / MaxValue;
				break;

			case VBAR :
				VBase = (int) (getSize().width * 0.90) / ValuesNum;
				// Leaves room above the tallest bar for its value label; MaxValue is a double, so
				// the result keeps its fraction.
				VSingle = (getSize().height - LRectHeight - TitleHeight - metrics.getHeight() - 2) / MaxValue;
				break;

			case LINE :
				VBase = getSize().width / ValuesNum;
				VSingle = (getSize().height - LRectHeight - TitleHeight - metrics.getHeight() - 2) / MaxValue;
				break;
		}

	}

	public void PrepareLegend(Graphics gc, int x, int y) {
		gc.setColor(TextColor);

		int BPosy;

		// Adding the ascent puts the top of the text at the top edge of the legend area.
		BPosy = y + metrics.getAscent();
		int index = 0;
		int TXPos = XOrigin;
		while(index <= ValuesNum - 1) {
		 	gc.setColor(SColor[index]);
		 	gc.setColor(TextColor);
			GrFmDrawStringCenter(gc, metrics, SLabel[index], TXPos + VBase / 2, BPosy);
		  	index++;
		  	TXPos += VBase;
		}

	}

	public void PrepareLegendOld(Graphics gc, int x, int y) {
		x = 4;

		gc.setColor(TextColor);

		int BPosy, BPosy2;

		BPosy = y + 3 + metrics.getHeight();
		BPosy2 = BPosy - metrics.getHeight() / 2;

		// Stops one entry early because the wrap test looks ahead to label i + 1; the last entry
		// is drawn after the loop.
		for (int i = 0; i < (ValuesNum - 1); i++) {
			gc.setColor(SColor[i]);
			gc.fill3DRect(x, BPosy2 - 2, 8, 8, true);
			x += 3 + 8;

			gc.setColor(TextColor);
			gc.drawString(SLabel[i], x, BPosy);
			x += metrics.stringWidth(SLabel[i]);

			if ((x + 3 + 8 + metrics.stringWidth(SLabel[i + 1]) + 10) >= (getSize().width - 4)) {
				x = 4;
				BPosy = BPosy + 3 + metrics.getHeight();
				BPosy2 = BPosy - metrics.getHeight() / 2;
			}
			else
				x += 10;
		}

		gc.setColor(SColor[ValuesNum - 1]);
		gc.fill3DRect(x, BPosy2 - 2, 8, 8, true);
		x += 10;

		gc.setColor(TextColor);
		gc.drawString(SLabel[ValuesNum - 1], x, BPosy);
	}

	/* Hat der Parameter einen bestimmten Standardwert, wenn nicht gefunden wird */
	String getParameter(String key, String def) {
		// Falls back to def only when the applet has no such parameter; an empty value is returned
		// as it is.
		String value = getParameter(key);
		return value != null ? value : def;
	}

	/* int-Liste (Zeichenkette) */
	int[] getParameterIntList(String s, char c) {
		int[] Values = null;
		if (s != null) {
			String remnant = s;

			int parts = 0;
			int index;
			// The first pass only counts fields, so the array can be allocated before the second
			// pass fills it.
			while ((index = remnant.indexOf(c)) >= 0) {
				remnant = remnant.substring(index + 1);
				parts++;
			}
			// A trailing separator adds no empty field: "a,b," gives two fields. Empty fields
			// elsewhere stay, so "a,,b" gives three, the middle one empty.
			if (remnant.length() > 0)
				parts++;

			Values = new int[parts];
			remnant = s;
			for (int i = 0; i < Values.length; i++) {
				if ((index = remnant.indexOf(c)) < 0) {
					Values[i] = Integer.parseInt(remnant.substring(0, remnant.length()));
					remnant = null;
				}
				else {
					Values[i] = Integer.parseInt(remnant.substring(0, index));
					remnant = remnant.substring(index + 1);
				}
			}
		}
		return Values;
	}

	/* String-Liste (Zeichenkette) */
	String[] getParameterList(String s, char c) {
		String[] Values = null;
		if (s != null) {
			String remnant = s;

			int parts = 0;
			int index;
			while ((index = remnant.indexOf(c)) >= 0) {
				remnant = remnant.substring(index + 1);
				parts++;
			}
			if (remnant.length() > 0)
				parts++;

			Values = new String[parts];
			remnant = s;
			for (int i = 0; i < Values.length; i++) {
				if ((index = remnant.indexOf(c)) < 0) {
					Values[i] = remnant.substring(0, remnant.length());
					remnant = null;
				}
				else {
					Values[i] = remnant.substring(0, index);
					remnant = remnant.substring(index + 1);
				}
			}
		}
		return Values;
	}

	public void init() {
		body = getParameter("Body", DefaultBody);
		Input = getParameterList(body, '|');

		String BackImageText = getParameter("Hintergrundbild", "");
		if (BackImageText.compareTo("") != 0) {
			// The image name is resolved against the page's document base with a "./" prefix;
			// loading is only started here, and GenerateGraph waits for it.
			BackImage = getImage(getDocumentBase(), "./" + BackImageText);
			IsBackImage = true;
		}
		BackImageText = getParameter("Hintergrund", "#cccccc");
		BackColor = new Color(Integer.parseInt(BackImageText.substring(1), 16));

		BackImageText = getParameter("Farbe", "#000000");
		TextColor = new Color(Integer.parseInt(BackImageText.substring(1), 16));

		Title = getParameter("Titel", "Diagrammtitel lang lang lang lang lang lang");
		// Fixed at 20, so the title is always drawn, and this height is taken out of the vertical
		// scale.
		TitleHeight = 20;

		PrepareGraph();
		GenerateGraph();
	}

	/* Zeichne die Grafik */
	public void paint(Graphics g) {
		g.drawImage(OSImage, 0, 0, this);
	}

	public void run() {
		// Returns at once, so the thread started in start draws nothing; all output comes through
		// paint.
		java.lang.Thread.currentThread();
	}

	public void start() {
		// A new thread is created on every start, and stop only drops the reference.
		Thread = new Thread(this);
		Thread.start();
	}

	public void stop() {
		Thread = null;
	}

}
