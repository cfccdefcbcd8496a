/*
 * Builds a scrollable home screen of cards, chosen by the logged-in user's role, whose buttons
 * open other editors, reports or the user guide. It also adds a checkbox that saves whether the
 * home screen shows at startup. createControl reads the user from the current perspective's
 * session and lays out a three-column card panel. The add*Card methods paint each card and create
 * its buttons through the addButton overloads. Each button is recorded in btnControls, which
 * createControl then walks to add focus scrolling and wheel forwarding, and which calcOffset uses
 * to work out how far to scroll.
 */
package com.eldano.hospice.homescreen.ui.editors;

import com.eldano.hospice.admin.ui.actions.PatientEditorAction;
import com.eldano.hospice.admin.ui.actions.ProviderEditorAction;
import com.eldano.hospice.admin.ui.actions.UserEditorAction;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.homescreen.ui.Messages;
import com.eldano.hospice.importexport.ui.actions.ExportEditorAction;
import com.eldano.hospice.importexport.ui.actions.ImportEditorAction;
import com.eldano.hospice.report.action.AssessmentDataEntryByStatusAction;
import com.eldano.hospice.report.action.EventTrackingAction;
import com.eldano.hospice.topic.ui.actions.AbstractionSearchEditorAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.forms.ExpandableForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * <p>Title: HomeScreenForm </p>
 * <p>Description: 
 * The home screen form: a set of cards, chosen by the user's role, whose buttons
 * open the matching windows, plus a checkbox to turn off the home screen. </p>
 */

public class HomeScreenForm extends ExpandableForm {
	
	/*	Layout data. */
	
	private GridData gridData;
	/**
	 * Both layout fields are reused for several widgets in turn; addButton also overwrites
	 * gridData, so neither holds one widget's settings for long.
	 */
	private GridLayout gridLayout;
	
	/*	Fonts used by everything in the form. */
	
	private final Font font_big = new Font(null, "Arial", 11, SWT.BOLD);
	/**
	 * These fonts are created with no device and freed only by the dispose listener that
	 * createControl puts on the shell.
	 */
	private final Font font_normal = new Font(null, "Arial", 10, SWT.NORMAL);
	private final Font font_bigger = new Font(null, "Sans", 14, SWT.BOLD);
	/**
	 * Filled by the main addButton in creation order, so the first entries are the first card's
	 * buttons; createControl and calcOffset both read it.
	 */
	public ArrayList<Button> btnControls = new ArrayList<Button>();
	
	/* The editor hosting this form; closed when there is no session. */
	public HomeScreenEditor homeScreenEditor;
	/**
	 * When set before createControl, the form builds nothing beyond the font cleanup and the menu
	 * change.
	 */
	public boolean skipShell = false;
	
	/**
	 * Read once when the form is constructed; when false, createControl removes the locked-records
	 * menu entry.
	 */
	protected boolean client = ProductUtil.getProducts().isClient();
	
	/**
	 * Disposes the hosting editor and then asks the active page to close it. Any exception is
	 * printed and the method simply returns, so callers cannot tell whether the close succeeded.
	 */
	private void closeWindow() {
		try {
			if (homeScreenEditor != null) {
				homeScreenEditor.dispose();
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().closeEditor(homeScreenEditor, true);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// It will only get here if homeScreenEditor is null, or an exception
		// occurred above somewhere.
	}
	
	
	/* Remove the Locked Records Manager menu entry. */
	public void removeLockedRecordsMenu() {
		// Nothing happens unless the active window is an ApplicationWindow, since only that type
		// exposes the menu bar manager searched below.
		IWorkbenchWindow window = 
			PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ApplicationWindow appWin = null;
		
		if (window instanceof ApplicationWindow) {
			appWin = (ApplicationWindow)window;
			IMenuManager manager = appWin.getMenuBarManager();
			IContributionItem[] topItems = manager.getItems();
			// Only SubContributionItem entries are checked, because the admin menu is reached by
			// unwrapping one to its inner MenuManager.
			for (IContributionItem c : topItems) {
				if (c instanceof SubContributionItem) {
					String asID = ((SubContributionItem)c).getId();
					if (asID.equalsIgnoreCase("cart.admin.menu")) {
						MenuManager mm = (MenuManager)((SubContributionItem)c).getInnerItem();
						IContributionItem[] subItems = mm.getItems();
						for (IContributionItem item: subItems) {
							// The null check is needed because contribution items such as
							// separators may have no id.
							if (item.getId() != null 
									&& item.getId().equals("cart.admin.application.lockedRecordsEditor")) {
								mm.remove(item);
								// update() is called so the visible menu drops the entry at once;
								// the return then stops at the first match.
								mm.update();
								return;
							}
						}
					}
				}
			}
		}
	}

	
	public Control createControl(Composite shell, IWidgetSettings settings) {
		// The listener is added before any early return, so the three fonts are freed in every
		// path, including skipShell and a missing session.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font_big.dispose();
				font_normal.dispose();
				font_bigger.dispose();
			}
		});
		
		if (!client) {
			removeLockedRecordsMenu();
		}
		
		// skipShell is tested before the session is read, so a form marked to close never touches
		// the session.
		if (skipShell) { // This means it's supposed to close, so don't even create the window.
			return shell;
		}
		
		/*	Initialize data that the whole form may need. */
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// The session is null because it is not supposed to be open; in this case, 
		// close the window and return.
		if (session == null) {
			closeWindow();
			return shell;
		}
		// The "USER" session attribute is expected to hold the logged-in User; every card choice
		// and the checkbox below depend on it.
		final User loggedInUser = (User) session.getAttribute("USER");
		
		/*	This is the main layout of the form. */
		
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		shell.setLayout(gridLayout);
		
		gridData = new GridData(GridData.FILL_BOTH);
		shell.setLayoutData(gridData);
		
		final ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.BORDER
				| SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// Both the scroll bar and the wheel listener below move by this increment, so one wheel
		// notch moves the view 30 pixels.
		scrolledComposite.getVerticalBar().setIncrement(30);
		
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		scrolledComposite.setLayout(gridLayout);
		
		gridData = new GridData(GridData.FILL_BOTH);
		scrolledComposite.setLayoutData(gridData);
		
		final MouseWheelListener mwl = new MouseWheelListener() {
			private static final int UP = 1, DOWN = 2;

			// Only the sign of count is used, so any upward scroll moves by one increment however
			// large the count is. Example: origin y 90 and a positive count give y 60; a zero or
			// negative count gives y 120.
			public void mouseScrolled(MouseEvent e) {
				int count = e.count;
				if (scrolledComposite != null) {
					int direction = count > 0 ? UP : DOWN;

					Point origin = scrolledComposite.getOrigin();
					if (direction == UP) {
						scrolledComposite.setOrigin(origin.x, origin.y - scrolledComposite.getVerticalBar().getIncrement());
					} else {
						scrolledComposite.setOrigin(origin.x, origin.y + scrolledComposite.getVerticalBar().getIncrement());
					}

				}
			}
		};
		
		/*	This layout is for the main card panel. */
		
		final Composite parent = new Composite(scrolledComposite, 4);
		parent.setFont(font_normal);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		parent.setLayout(gridLayout);
		
		gridData = new GridData(GridData.FILL_BOTH);
		parent.setLayoutData(gridData);
		// The white background matches the cards and the checkbox, which also set white.
		parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		/* Resource bundle keys for the headers. */
		String facilityHeader = "HomeScreenEditor.Facility";
		// Each key is a prefix: addCard appends ".Description.<roleID>", ".OpenWindow" and
		// ".ButtonText" to look up the card text, title and button label.
		String userHeader = "HomeScreenEditor.User";
		String patientHeader = "HomeScreenEditor.Patient";
		String assessmentHeader = "HomeScreenEditor.Assessment";
		
		/*	The Home Screen is laid out differently for different kinds of users. 
		 * 	The cards added inside the if blocks change for different user roles.
		 */
		String roleID = loggedInUser.getSecurityRole().getId();
		
		// The role checks run in this order and only the first match is used. A user who matches
		// none of them gets only the user guide card.
		if (AdminUtil.isUserSystemAdmin(loggedInUser)) { // System Admin
			addCard(parent, facilityHeader, roleID);
			addCard(parent, userHeader, roleID);
			addCard(parent, patientHeader, roleID);
			addCard(parent, assessmentHeader, roleID);
			addImportExportCard(parent);
			addReportCard(parent, loggedInUser);
			
		} else if (AdminUtil.isTheUserDataEntry(loggedInUser)) { // Data Entry
			addCard(parent, facilityHeader, roleID);
			addCard(parent, patientHeader, roleID);
			addCard(parent, assessmentHeader, roleID);
			addReportCard(parent, loggedInUser);

		} else if (AdminUtil.isTheUserViewOnly(loggedInUser)) { // View Only
			/*	Can only see this -- Assessments */
			addCard(parent, assessmentHeader, roleID);
			addReportCard(parent, loggedInUser);
		} else if (AdminUtil.isUserApplicationRole(loggedInUser)) { // Application
			addCard(parent, facilityHeader, roleID);
			addCard(parent, userHeader, roleID);
		}
		// The user guide card is added last for every role, so it always ends the grid.
		addUserGuideCard(parent);

		scrolledComposite.setContent(parent);
		// On each resize the minimum size is recomputed at the current client width, so the height
		// of the wrapped content sets how far the view can scroll.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
			}
		});

		// Sets the first scroll extent from the panel's natural size, before any resize event has
		// fired.
		scrolledComposite.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.addMouseWheelListener(mwl);
		
		// This is a checkbox button for users to turn off the Home Screen at startup
		final Button disp = new Button(shell, 33);
		// Created on the shell, not the scrolled panel, so the checkbox stays below the cards and
		// does not scroll with them.
		disp.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		disp.setText(getString("HomeScreenEditor.Preference.ButtonText"));
		disp.setFont(font_normal);
		disp.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName (AccessibleEvent event) {
				event.result = getString("HomeScreenEditor.Preference.508Description");
			}
		});
		final UserDAO userDAO = new UserDAO();
		disp.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				switch(e.type) {
				case SWT.Selection:
					// A checked box means "do not show", so "0" is stored; unchecking stores "1".
					// The user object is changed before the save, so a failed save is only printed
					// and leaves the in-memory value changed.
					if (disp.getSelection())
						loggedInUser.setShowHomeScreen("0");
					else
						loggedInUser.setShowHomeScreen("1");
					try {
						userDAO.save(loggedInUser);
					} catch (PersistenceException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
            
		// A user with no stored value is treated as "1", which leaves the box unchecked.
		String showHomeScreen = loggedInUser.getShowHomeScreen();
		if (showHomeScreen == null) {
			showHomeScreen = "1";
		}
		if (showHomeScreen.equalsIgnoreCase("0")) {
			disp.setSelection(true);
		}
		
		// Scroll a focused button into view and let buttons pass on wheel scrolling.
		for (final Button btn : btnControls) {
			btn.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					reveal(btn);	
					}

				public void focusLost(FocusEvent e) {}
			});
			
			btn.addMouseWheelListener(mwl);
		}
		
		shell.pack();
		// The "homeScreenFromMenu" attribute is cleared once the form is built, so it applies only
		// to this opening.
		session.setAttribute("homeScreenFromMenu", null);
		
			
		return shell;
	}
	
	/*	The buttons call this. It just opens the desired window. */
		
	private void openWindow(String editor) {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// The name comes from the bundle value of the button's ".OpenWindow" key and is
			// compared ignoring case. A name that matches no branch does nothing.
			if (editor.equalsIgnoreCase("Facility")) {
				ProviderEditorAction bea = new ProviderEditorAction();
				bea.init(window);
				bea.run(null);
			} else if (editor.equalsIgnoreCase("User")) {
				UserEditorAction bea = new UserEditorAction();
				bea.init(window);
				bea.run(null);
			} else if (editor.equalsIgnoreCase("Patient")) {
				PatientEditorAction bea = new PatientEditorAction();
				bea.init(window);
				bea.run(null);
			} else if (editor.equalsIgnoreCase("HIS Record")) {
				AbstractionSearchEditorAction bea = new AbstractionSearchEditorAction();
				bea.init(window);
				bea.run(null);
			} else if (editor.equalsIgnoreCase("Import")) {
				ImportEditorAction bea = new ImportEditorAction();
				bea.init(window);
				bea.run(null);
			} else if (editor.equalsIgnoreCase("Export")) {
				ExportEditorAction bea = new ExportEditorAction();
				bea.init(window);
				bea.run(null);
			} else if (editor.equalsIgnoreCase("EventReport")) {
				EventTrackingAction bea = new EventTrackingAction();
				bea.init(window);
				// The report actions get a dummy action carrying only the report title.
				bea.run(makeAction("Event Tracking"));

			} else if (editor.equalsIgnoreCase("StatusReport")) {
				AssessmentDataEntryByStatusAction bea = new AssessmentDataEntryByStatusAction();
				bea.init(window);
				bea.run(makeAction("HIS Record Data Entry - By Status"));
			}
			
		} catch (Exception ex) {
			// The stack trace is turned into text so it can be passed to LogUtils under the "EC"
			// category instead of going to the console.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream printer = new PrintStream(baos);
			ex.printStackTrace(printer);
			LogUtils.log(baos.toString(), "EC");
		}
	}
	
	/**
	 * Returns null when SWT cannot load the image, after printing the path. Callers set a null
	 * image and skip disposing it.
	 */
	public static Image loadImage(String path, boolean inJar) {
		Image newImage = null;
		try {
			if (inJar) {
				// With inJar, the path is a classpath resource name resolved by this class's
				// loader; otherwise it is a file system path.
				InputStream in = HomeScreenForm.class.getClassLoader().getResourceAsStream(path);
				try {
					newImage = new Image(null, in);
				} finally {
					if (in != null) {
						try {
							// The stream is closed in finally whether or not the image was
							// decoded, and a close failure is only printed.
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				newImage = new Image(null, path);
			}
		} catch (SWTException ex) {
			System.out.println(new StringBuilder("Couldn't find ").append(path).toString());
			ex.printStackTrace();
		}
		return newImage;
	}
	
	/*	These methods set up the layout of cards. */
	
	private GridData cardGridData() {
		// Cards fill their grid cell across, sit at its top and share spare width, but keep the
		// 180-pixel height hint.
		GridData gridData = new GridData(SWT.FILL, SWT.TOP,
				true, false);
		// The 265-pixel width hint matches the separator drawn by paintListener, which ends at x
		// 255.
		gridData.widthHint = 265;
		gridData.heightHint = 180;
		gridData.horizontalSpan = 1;
		
		return gridData;
	}
	private GridLayout cardGridLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		gridLayout.numColumns = 1;
		return gridLayout;
	}
	
	/*	These create the actual Group dingus. All the add*Card methods call them. */
	
	private Group createGroup(Composite parent) {
		return createGroup(parent, cardGridData(), cardGridLayout());
	}

	/**
	 * Every card group is created through this overload, which sets the bold card font, the white
	 * background and the given layout and data.
	 */
	private Group createGroup(Composite parent, GridData data, GridLayout layout) {
		Group group = new Group(parent, SWT.CENTER);
		group.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		group.setFont(font_big);
		group.setLayout(layout);
		group.setLayoutData(data);
		return group;
	}

	/**
	 * Used by the import/export card, which needs its own column count but the standard card size.
	 */
	private Group createGroup(Composite parent, GridLayout layout) {
		Group group = new Group(parent, SWT.CENTER);
		group.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		group.setFont(font_big);
		group.setLayout(layout);
		group.setLayoutData(cardGridData());
		return group;
	}
	
	/*	Paints a card's title, separator line and description text. */
	
	private PaintListener paintListener(final Composite group, final String title, final String screenMsg) {
		PaintListener pl = new PaintListener() {
			public void paintControl(PaintEvent event) {
				// The title colour is created on each paint and disposed at the end, so repeated
				// repaints do not build up colour handles. The black colour is a system colour, so
				// it is not disposed here.
				Device device = Display.getCurrent();
				Color top = new Color(device, 90, 90, 145);
				Color bot = group.getParent().getDisplay().getSystemColor(SWT.COLOR_BLACK);
				event.gc.setFont(font_bigger);
				event.gc.setForeground(top);
				// The title is drawn at (15, 15), the separator at y 40 and the description at y
				// 55. Buttons are placed by the layout, which knows nothing of this painting, so
				// it is their bottom alignment that keeps them clear of the text.
				event.gc.drawText(title, 15, 15, 15);
				
				event.gc.drawLine(10, 40, 255, 40);
				
				event.gc.setForeground(bot);
				event.gc.setFont(font_normal);
				event.gc.drawText(screenMsg, 15, 55, 15);
				top.dispose();
			}
			
		};
		
		return pl;
	}
	
	private void addCard(Composite parent, final String editor, String roleID) {
		
		Group group = createGroup(parent);
		
		// The description key depends on the role id. For example, the patient card for role id R
		// reads "HomeScreenEditor.Patient.Description.R", so each role needs its own bundle entry
		// for each card.
		String screenMsg = wrapText(getString(editor + ".Description." + roleID));
		// The same ".OpenWindow" value is both the painted title and the name the button's default
		// listener passes to openWindow, so it must equal one of the names openWindow checks.
		final String title = getString(editor + ".OpenWindow");
		group.addPaintListener(paintListener(group, title, screenMsg));
		
		// Screen readers hear the wrapped description followed by a spoken instruction to press
		// the space bar.
		final String s508 = screenMsg + "\n" + "Press space bar to go to " + title + ".  ";
		addButton(group, editor, SWT.END, SWT.BOTTOM, false, true, s508);
		
	}
	
	/*	This one works differently because it's supposed to have two columns. The buttons
	 * 	are on the same row.
	 */
	private void addImportExportCard(Composite parent) {
		/*	This is necessary so that the buttons appear on the right row. */
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		gridLayout.numColumns = 2;
		// This overload keeps the standard card size but takes the two-column layout, so the
		// import and export buttons share one row.
		Group group = createGroup(parent, gridLayout);
		
		String screenMsg = wrapText(getString("HomeScreenEditor.ImportExport.Description"));

		group.addPaintListener(paintListener(group, getString("HomeScreenEditor.ImportExport.Title"), screenMsg));
		
		addButton(group, "HomeScreenEditor.Import", SWT.CENTER, SWT.BOTTOM, false, true);
		
		addButton(group, "HomeScreenEditor.Export", SWT.CENTER, SWT.BOTTOM, false, true);
	}
	
	/*	These report cards are tricky; depending on who is logged in, they see different
	 * 	reports.
	 */
	private void addReportCard(Composite parent, User user) {
		
		GridData gridData = new GridData(SWT.FILL, SWT.TOP,
				true, false);
		// Both branches give the report card a 265 by 180 hint with a span of one.
		if (AdminUtil.isAdmin()) {
			gridData.widthHint = 265;
			gridData.heightHint = 180;
			gridData.horizontalSpan = 1;
		} else {
			gridData = cardGridData();
		}
		
		
		
		Group group = createGroup(parent, gridData, cardGridLayout());
		
		String screenMsg = wrapText(getString("HomeScreenEditor.Reports.Description"));
		group.addPaintListener(paintListener(group, "Reports", screenMsg));
		
		// Only users who are neither data entry nor view-only get the event tracking button.
		if (!AdminUtil.isTheUserDataEntry(user) 
				&&
		!AdminUtil.isTheUserViewOnly(user)) {
			addButton(group, "HomeScreenEditor.Reports.EventTracking", SWT.BEGINNING, SWT.BOTTOM, false, true);
		}
		// The status button grabs spare height only when it is the only button. It is then pushed
		// to the card's bottom; otherwise it sits under the event tracking button.
		addButton(group, "HomeScreenEditor.Reports.Assessments.ByStatus", SWT.BEGINNING, SWT.BOTTOM, false, AdminUtil.isTheUserDataEntry(user) 
				||	AdminUtil.isTheUserViewOnly(user)
				);
	}
	
	/**
	 * Every button on the form is built here. Its label, icon path and selection handler come from
	 * the header prefix or the caller, and its icon is disposed together with it.
	 */
	private void addButton(Composite group, final String header, int hAlign, int vAlign, boolean grabH, boolean grabV, Listener listener, final String s508) {
		/*	Button in the card -- + or view, edit or other. */
		Button btn = new Button(group, SWT.DOWN);
		gridData = new GridData(hAlign, vAlign,
				grabH, grabV);
		btn.setLayoutData(gridData);
		btn.setFont(font_normal);
		btn.setText(getString(header + ".ButtonText"));
		final Image btnIcon = loadImage(getString(header + ".Icon"), true);
		btn.setImage(btnIcon);
		btn.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (btnIcon != null) {
					btnIcon.dispose();
				}
			}
		});

		// The button is recorded before its listeners are added; createControl later adds focus
		// and wheel handling to every recorded button.
		btnControls.add(btn);
	
		/* This listener handles making the program 508 compliant. */
		btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent event) {
				event.result = s508;
			}
		});
		
		/*	Listener to open a window when the button is clicked. */



		btn.addListener(SWT.Selection, listener);
	}
	
	private void addButton(Composite group, final String header, int hAlign, int vAlign, boolean grabH, boolean grabV, Listener listener) {
		// Takes the accessible text from the header's ".508Description" key when the caller
		// supplies none.
		addButton(group, header, hAlign, vAlign, grabH, grabV, listener, getString(header + ".508Description"));
	}
	
	private void addButton(Composite group, final String header, int hAlign, int vAlign, boolean grabH, boolean grabV) {
		// The default handler opens the window named by the header's ".OpenWindow" value. It is
		// used by the import/export and report buttons.
		Listener defaultListener = new Listener() {
			public void handleEvent(Event e) {
				switch(e.type) {
				case SWT.Selection:
					openWindow(getString(header + ".OpenWindow"));
				}
			}
		};
		addButton(group, header, hAlign, vAlign, grabH, grabV, defaultListener);
	}
	
	/**
	 * Like the default-listener overload, but with caller-built accessible text; addCard uses it
	 * to speak the card description.
	 */
	private void addButton(Composite group, final String header, int hAlign, int vAlign, boolean grabH, boolean grabV, final String s508) {
		Listener defaultListener = new Listener() {
			public void handleEvent(Event e) {
				switch(e.type) {
				case SWT.Selection:
					openWindow(getString(header + ".OpenWindow"));
				}
			}
			};
		addButton(group, header, hAlign, vAlign, grabH, grabV, defaultListener, s508);
	}
	
	private void addUserGuideCard(Composite parent) {
		Group group = createGroup(parent);
		
		String screenMsg = wrapText(getString("HomeScreenEditor.UserGuide.Description"));
		group.addPaintListener(paintListener(group, "User Guide", screenMsg));
		
		/*	Listener to open the user guide with its default program when the button is clicked. */
		Listener ugListener = new Listener() {
			public void handleEvent(Event e) {
				switch(e.type) {
				case SWT.Selection:
					// Removes every "workspace" in the workspace root path to get the install
					// directory. Example: "/opt/app/workspace" becomes "/opt/app/", to which the
					// bundle's relative guide path is appended.
					String parentDir = 
						ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile()
						.getAbsolutePath().replace("workspace", "");
					String userGuide = 
						parentDir + Messages.getString("HomeScreenEditor.UserGuide.Path");
					File file = new File(userGuide); 
					// A missing file and a failed launch show the same error box, so the user sees
					// one message for both.
					if (!file.exists()) {
						MessageBox mb = new MessageBox(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								SWT.ICON_ERROR | SWT.OK);
						mb.setMessage(Messages.getString("HomeScreenEditor.UserGuide.Missing"));
						mb.setText("Error");
						mb.open();
						return;
					}
					
					try {
						// Program.launch opens the file with whatever program the operating system
						// links to its type.
						Program.launch(userGuide);
					} catch (Exception ex) {
						ex.printStackTrace();
						MessageBox mb = new MessageBox(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								SWT.ICON_ERROR | SWT.OK);
						mb.setMessage(Messages.getString("HomeScreenEditor.UserGuide.Missing"));
						mb.setText("Error");
						mb.open();
					}
				}
			}
		};

		/* Set up the button. */

		addButton(group, "HomeScreenEditor.UserGuide", SWT.CENTER, SWT.BOTTOM, false, true, ugListener);
	}
	
	/**
	 * Starting 30 characters past the last break, the first space found becomes a line break.
	 * Example: for spaces at 28, 33, 60 and 65, the search from 30 breaks at 33 and the search
	 * from 63 breaks at 65. Each line before a break therefore has at least 30 characters. Text
	 * with no space at position 30 or later is returned unchanged.
	 */
	private String wrapText(String string) {
		final String s = string;
		StringBuilder sb = new StringBuilder(s);
		int i = 0;
		while ((i = sb.indexOf(" ", i + 30)) != -1) {
			sb.replace(i, i + 1, "\n");
		}
		return sb.toString();
	}
	
	/**
	 * Scrolls only when the offset falls outside the visible range, putting the button's offset at
	 * the top. Example: origin y 0 with a 400-pixel client area and an offset of 520 moves the
	 * origin to 520; an offset of 300 leaves the view unchanged.
	 */
	protected void reveal(Button element) {
		if (element == null)
			return;
		ScrolledComposite scrollable = getScrolledParent(element);

		if (scrollable != null) {
			// Reveal the scrolled parent itself first.
			reveal(scrollable);

			Rectangle clientArea = scrollable.getClientArea();

			int offset = calcOffset(scrollable, element);

			Point origin = scrollable.getOrigin();

			int minY = origin.y;
			int maxY = minY + clientArea.height;

			if ((minY > offset) || (maxY < offset)) {
				scrollable.setOrigin(origin.x, offset);
			}
		}
	}
	
	/**
	 * Adds up the y positions from the element up to the scrolled composite. At that composite the
	 * recursion adds its origin y back, which cancels the content's position of minus the origin
	 * that SWT gives it, so the result is a position within the content.
	 */
	private int calcOffset(ScrolledComposite parent, Control element) {
		if (element == null)
			return 0;
		if (element == parent)
			return parent.getOrigin().y;

		int y = element.getBounds().y;
				
		// The first three recorded buttons use their card's top instead of their own, so focusing
		// them shows the whole card with its painted title. This assumes at least three buttons
		// were added.
		if (element.equals(btnControls.get(0)) ||
				element.equals(btnControls.get(1)) ||
				element.equals(btnControls.get(2))) {
			y = element.getParent().getBounds().y;
		}
		
		return y + calcOffset(parent, element.getParent());
	}

	/* Creates a dummy action to pass into the report action classes, whose run
	 * methods expect an IAction parameter. Only the title is filled in.
	 */
	private IAction makeAction(final String title) {
		// Only getText carries data; every setter does nothing and isEnabled returns false, so the
		// report actions should read nothing but the title from it.
		IAction action = new IAction() {
			public void addPropertyChangeListener(
					IPropertyChangeListener listener) {
				
			}

			public int getAccelerator() {
				return 0;
			}

			public String getActionDefinitionId() {
				return null;
			}

			public String getDescription() {
				return null;
			}

			public ImageDescriptor getDisabledImageDescriptor() {
				return null;
			}

			public HelpListener getHelpListener() {
				return null;
			}

			public ImageDescriptor getHoverImageDescriptor() {
				return null;
			}

			public String getId() {
				return null;
			}

			public ImageDescriptor getImageDescriptor() {
				return null;
			}

			public IMenuCreator getMenuCreator() {
				return null;
			}

			public int getStyle() {
				return 0;
			}

			public String getText() {
				return title;
			}

			public String getToolTipText() {
				return null;
			}

			public boolean isChecked() {
				return false;
			}

			public boolean isEnabled() {
				return false;
			}

			public boolean isHandled() {
				return false;
			}

			public void removePropertyChangeListener(
					IPropertyChangeListener listener) {
				
			}

			public void run() {
				
			}

			public void runWithEvent(Event event) {
				
			}

			public void setActionDefinitionId(String id) {
				
			}

			public void setChecked(boolean checked) {
				
			}

			public void setDescription(String text) {
				
			}

			public void setDisabledImageDescriptor(ImageDescriptor newImage) {
				
			}

			public void setEnabled(boolean enabled) {
				
			}

			public void setHelpListener(HelpListener listener) {
				
			}

			public void setHoverImageDescriptor(ImageDescriptor newImage) {
				
			}

			public void setId(String id) {
				
			}

			public void setImageDescriptor(ImageDescriptor newImage) {
				
			}

			public void setMenuCreator(IMenuCreator creator) {
				
			}

			public void setText(String text) {
				
			}

			public void setToolTipText(String text) {
				
			}

			public void setAccelerator(int keycode) {
				
			}

		};
		return action;
	}
	/**
	 * Every bundle lookup in the form goes through here except the user guide handler, which calls
	 * Messages directly.
	 */
	private String getString(String string) {
		return Messages.getString(string);
	}

}
