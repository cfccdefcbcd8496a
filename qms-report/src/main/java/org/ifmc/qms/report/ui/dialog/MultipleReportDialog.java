package org.ifmc.qms.report.ui.dialog;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.report.ui.views.ReportViewerModel;

/**
 * The one report window of the program. Each report opened in it gets its own tab, named by the
 * model's part name, that shows the filled report page by page (each page drawn as an image).
 */
public class MultipleReportDialog extends Window {

	private static MultipleReportDialog reportDialog;

	private ReportViewerModel reportModel;

	private CTabFolder tabFolder;

	private MultipleReportDialog() {
		super((Shell) null);
		setShellStyle(SWT.SHELL_TRIM);
		setBlockOnOpen(false);
	}

	/**
	 * @return the report window, created on first use
	 */
	public static MultipleReportDialog getReportDialog() {
		if (reportDialog == null) {
			reportDialog = new MultipleReportDialog();
		}
		return reportDialog;
	}

	/**
	 * @param reportModel the report that the next {@link #open()} fills and shows
	 */
	public void setReportModel(ReportViewerModel reportModel) {
		this.reportModel = reportModel;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Reports");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(900, 700);
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		tabFolder = new CTabFolder(parent, SWT.BORDER | SWT.CLOSE);
		return tabFolder;
	}

	/**
	 * Opens the window (or brings it to the front) with the report of the model in a new tab. A
	 * report that cannot be filled is reported to the user and gets no tab.
	 */
	@Override
	public int open() {
		if (getShell() == null || getShell().isDisposed()) {
			create();
		}
		if (reportModel != null) {
			try {
				addReport(reportModel, reportModel.fillReport());
			} catch (Exception e) {
				ExceptionHandler.handleException(e, true);
			}
		}
		return super.open();
	}

	private void addReport(ReportViewerModel model, JasperPrint print) throws Exception {
		final List<Image> images = new ArrayList<Image>();
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText(model.getPartName() != null ? model.getPartName() : print.getName());
		item.setToolTipText(model.getToolTip());
		ScrolledComposite scrolled = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
		item.addDisposeListener(e -> {
			scrolled.dispose();
			for (Image image : images) {
				image.dispose();
			}
		});
		Composite pages = new Composite(scrolled, SWT.NONE);
		pages.setLayout(new GridLayout());
		pages.setBackground(tabFolder.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		JasperPrintManager printManager = JasperPrintManager.getInstance(DefaultJasperReportsContext.getInstance());
		try {
		for (int i = 0; i < print.getPages().size(); i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write((RenderedImage) printManager.printToImage(print, i, 1f), "png", png);
			Image image = new Image(tabFolder.getDisplay(), new ByteArrayInputStream(png.toByteArray()));
			images.add(image);
			Label page = new Label(pages, SWT.NONE);
			page.setImage(image);
		}
		} catch (Exception e) {
			item.dispose();
			throw e;
		}
		scrolled.setContent(pages);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setMinSize(pages.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		item.setControl(scrolled);
		tabFolder.setSelection(item);
	}
}
