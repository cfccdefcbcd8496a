package com.eldano.hospice.importexport.code;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;

/**
 * Prints a text on the printer as one job: its lines ("\n") are wrapped at the page width between one-inch
 * margins, and pages are started as they fill.
 */
public class WrappingPrinter {

	private final Printer printer;
	private final String jobName;
	private final String text;

	public WrappingPrinter(Printer printer, String jobName, String text) {
		this.printer = printer;
		this.jobName = jobName;
		this.text = text;
	}

	public void print() throws Exception {
		if (!printer.startJob(jobName)) {
			throw new Exception("The print job \"" + jobName + "\" could not be started.");
		}
		Point dpi = printer.getDPI();
		Rectangle page = printer.getClientArea();
		int left = dpi.x, top = dpi.y, right = page.width - dpi.x, bottom = page.height - dpi.y;
		GC gc = new GC(printer);
		try {
			int lineHeight = gc.getFontMetrics().getHeight();
			int y = top;
			printer.startPage();
			for (String line : wrap(gc, right - left)) {
				if (y + lineHeight > bottom) {
					printer.endPage();
					printer.startPage();
					y = top;
				}
				gc.drawString(line, left, y, true);
				y += lineHeight;
			}
			printer.endPage();
			printer.endJob();
		} catch (Exception e) {
			printer.cancelJob();
			throw e;
		} finally {
			gc.dispose();
		}
	}

	/**
	 * The text's lines, each broken after the last word that fits the width (a word wider than the width is
	 * broken where it no longer fits).
	 */
	private List<String> wrap(GC gc, int width) {
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && gc.textExtent(candidate, SWT.DRAW_TAB).x > width) {
					lines.add(line.toString());
					line.setLength(0);
					candidate = word;
				}
				while (candidate.length() > 1 && gc.textExtent(candidate).x > width) {
					int fit = candidate.length() - 1;
					while (fit > 1 && gc.textExtent(candidate.substring(0, fit)).x > width) {
						fit--;
					}
					lines.add(candidate.substring(0, fit));
					candidate = candidate.substring(fit);
				}
				line.setLength(0);
				line.append(candidate);
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
