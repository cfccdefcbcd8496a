/*
 * Edits user accounts: a table lists every user, and three detail forms let an administrator add,
 * change, reset or delete one user. Selecting a row loads the stored User into field editors
 * looked up by names such as USER_ID. doSave reads them back through collectUserEnteredData, runs
 * checks on how many system administrators there are, persists the record and refreshes its row.
 * The user field holds the record being edited and is null for a new entry, which is how saving
 * tells an insert from an update. init must run before the forms are built, because it fills the
 * facility and user type lists that the combos read.
 */
package com.eldano.hospice.admin.ui.editors;

import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.admin.ui.Messages;
import com.eldano.hospice.admin.util.AdminBllUtil;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.dt.UserLT;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.dao.util.ResidentMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.admin.editors.AbstractAdminEditor;
import org.ifmc.qms.admin.editors.AdminListModel;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.security.actions.PasswordRotator;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.editor.CheckBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.CheckBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.PhoneEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * This class handles the all the user actions(Add, modify and delete user);
 */
public class UserEditor extends AbstractAdminEditor {

	public static final String USER_EDITOR_ID = "org.ifmc.cart.admin.ui.editors.usereditor";

	/**
	 * The reset checkbox and its field editor are kept apart so its ticked and enabled state can
	 * be set directly. When it is ticked, collectUserEnteredData calls the password rotator on
	 * every call.
	 */
	private CheckBoxEditor passwordResetEditor;
	private CheckBoxFieldEditor passwordResetFieldEditor;

	/**
	 * A single rotator instance serves every save in this editor and is handed the user ID and the
	 * User being filled.
	 */
	private PasswordRotator pwsRotator = new PasswordRotator();

	/**
	 * Read-only text showing Normal, Locked or Terminated. refreshGUIWithSavedData recomputes it
	 * when a record loads, and collectUserEnteredData recomputes it when a record is collected.
	 */
	private StringEditor accountStatusEditor;

	/**
	 * Display strings for the facility and user type combos. getProviderList and init fill them,
	 * and ComboBoxAdapter reads them each time a combo asks for its elements.
	 */
	private List<String> providerList;
	private String[] userTypeList;
	/**
	 * The stored record being edited, or null while a new user is entered. doSave uses this to
	 * choose between the duplicate-checked insert path and the update path with its administrator
	 * checks.
	 */
	private User user;
	/**
	 * List model behind the table. setTableViewerInput replaces it, and save and delete update it
	 * in place so the table stays in step without a reload.
	 */
	private AdminListModel userModel;
	/**
	 * Recomputed each time a detail form is built. When true, refreshGUIWithSavedData makes each
	 * field named in formFields read-only.
	 */
	private boolean viewOnly;

	/**
	 * Maps a facility display name to its provider id. collectUserEnteredData looks up the chosen
	 * combo text here to find the Provider, so the combo items and these keys must come from the
	 * same getProviderList call.
	 */
	private HashMap<String, String> providerMap = new HashMap<String, String>();
	/**
	 * Field editors keyed by help name. A later registration under the same name replaces the
	 * earlier one.
	 */
	private Map<String, QMSFieldEditor> cntrls = new HashMap<String, QMSFieldEditor>();

	private final String helpFormat = "/html/User/element/{0}.htm";

	/**
	 * Heading texts of the three detail forms. RightForm copies its heading into detailType, and
	 * createRightFormEditors compares against these constants to decide which fields to build, so
	 * the three strings must stay distinct.
	 */
	public static final String USER_DETAIL = "User Detail\t* = Required Fields";
	public static final String PROVIDER_DETAIL = "Facility Detail";
	public static final String ACT_DETAIL = "Activation Detail";

	/**
	 * Holds the bold font that getTableColumnFont returns for locked rows. init creates the
	 * registry and stores the font under LOCKED_FONT.
	 */
	private FontRegistry registry;
	private final String LOCKED_FONT = "locked-abstraction-font";

	/**
	 * Keeps the termination notice from showing twice. Tabbing out of a valid termination date
	 * shows the notice and sets this flag, so the next doSave skips the notice and then clears the
	 * flag.
	 */
	private boolean isTermUserValidationFired = false;
	/**
	 * Kept so other methods can read, enable or clear the two dates. Both stay null until the
	 * Activation Detail form has been built.
	 */
	private DateFieldEditor terminationDateEditor;
	private DateFieldEditor activationDateEditor;

	/**
	 * Session user cached by getLoggedInUser. Several methods read this field directly, so they
	 * rely on init having called getProviderList, which calls getLoggedInUser first.
	 */
	private User loggedInUser = null;

	/**
	 * Names of the fields made read-only in view-only mode. User ID and the two combos are not
	 * added here.
	 */
	private ArrayList<String> formFields = new ArrayList<String>();

	/**
	 * Used by the background delete task to write the audit row for a deletion.
	 */
	private AuditTableDAO auditTableDAO = new AuditTableDAO();


    /**
     * Kept so resetRoles and resetRolesNew can give the combo a fresh adapter. It stays null until
     * the User Detail form is built.
     */
    ComboBoxEditor userTypeComboEditor = null;

	/**
	 * Status labels come from the message bundle and are loaded once, when the class loads.
	 */
	private static final String userAccountStatusLocked= Messages.getString("UserEditor.AccountStatus.Locked.text");
	private static final String userAccountStatusNormal= Messages.getString("UserEditor.AccountStatus.Normal.text");
	private static final String userAccountStatusTerminated= Messages.getString("UserEditor.AccountStatus.TerminatedDate.text");

	/**
	 * Heading of the form being built. RightForm.createClientArea sets it just before it calls
	 * createRightFormEditors.
	 */
	private String detailType;

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		getFormPage().setTitle("User Information");

	}

	/**
	 * Adds the three detail forms in the order User, Activation, Facility; the numbered variable
	 * names do not follow that order. Each form's fields are built later, through
	 * RightForm.createClientArea.
	 */
	public IForm createBottomForm() {

		super.createBottomForm();

		ScrolledFormContainer formContainer = new ScrolledFormContainer();
		getSplitFormContainer().setRightForm(formContainer);

		RightForm rightForm1 = new RightForm(
				UserEditor.USER_DETAIL);
		formContainer.addForm(rightForm1);

		RightForm rightForm3 = new RightForm(
				UserEditor.ACT_DETAIL);
		formContainer.addForm(rightForm3);

		RightForm rightForm2 = new RightForm(
				UserEditor.PROVIDER_DETAIL);
		formContainer.addForm(rightForm2);

		// Create and attach  forms
		createRightForms(formContainer);

		return getSplitFormContainer();
	}

	/**
	 * Called once per detail form, with detailType already set, and builds that form's editors in
	 * a two-column grid. Each editor is wired to the dirty-change listener, a validator and a
	 * screen reader name. The field names passed to registerValidator and registerFieldForHelp are
	 * the same names later passed to getEditor and read from validationMap.
	 */
	public Control createRightFormEditors(Composite parent,IWidgetSettings iwidgetsettings) {

		// View-only state is read again each time a form is built, so it follows the current data
		// model setting.
		setViewOnly(DataModelUtil.isUserViewOnly());

		Composite comp = new Composite(parent, iwidgetsettings
				.getStyle("Composite.Style"));

		iwidgetsettings.setupControl(comp);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		comp.setLayout(gridLayout);
		Control[] controls = null;

		// A heading that matches none of the three constants yields an empty composite with no
		// editors.
		if (detailType.equals(USER_DETAIL)) {

			StringEditor userIDEditor = new StringEditor(
					iwidgetsettings);
			userIDEditor.setTextLimit(20);
			userIDEditor.setLabelText("User ID*");
			userIDEditor.setRequired(true);
			registerFieldForHelp(userIDEditor.getFieldEditor(parent), "USER_ID");

			// The second control of each editor is stretched to fill its grid column.
			controls = userIDEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			userIDEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			// A second listener enables or disables the activation date field, depending on
			// whether the entered ID is the logged-in user's own ID.
			userIDEditor.getInput().addValueChangeListener(new PropertyEditorUserIDChangeListener());
			registerValidator("USER_ID", userIDEditor, validationListener);
			registerAccessibleListener(parent, "User ID", userIDEditor,
					Messages.getString("UserEditor.UserId.VerbalCue"));

			StringEditor firstNameEditor = new StringEditor(iwidgetsettings);
			firstNameEditor.setTextLimit(20);
			firstNameEditor.setLabelText("First Name*");
			firstNameEditor.setRequired(true);
			registerFieldForHelp(firstNameEditor.getFieldEditor(parent),
					"USER_1ST_NAME");

			controls = firstNameEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			firstNameEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_1ST_NAME", firstNameEditor,
					validationListener);
			registerAccessibleListener(parent, "First Name", firstNameEditor,
					null);
			// Added to formFields so view-only mode makes it read-only. User ID is left out
			// because refreshGUIWithSavedData sets its editability separately.
			formFields.add("USER_1ST_NAME");

			StringEditor mInitialEditor = new StringEditor(iwidgetsettings);
			mInitialEditor.setTextLimit(8);
			mInitialEditor.setLabelText("Middle Name");
			registerFieldForHelp(mInitialEditor.getFieldEditor(parent),
					"USER_MDL_NAME");

			controls = mInitialEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			mInitialEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_MDL_NAME", mInitialEditor,
					validationListener);
			registerAccessibleListener(parent, "Middle Name", mInitialEditor,
					null);
			formFields.add("USER_MDL_NAME");

			StringEditor lastNameEditor = new StringEditor(iwidgetsettings);
			lastNameEditor.setTextLimit(20);
			lastNameEditor.setLabelText("Last Name*");
			lastNameEditor.setRequired(true);
			registerFieldForHelp(lastNameEditor.getFieldEditor(parent),
					"USER_LAST_NAME");

			controls = lastNameEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lastNameEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_LAST_NAME", lastNameEditor,
					validationListener);
			registerAccessibleListener(parent, "Last Name", lastNameEditor,
					null);
			formFields.add("USER_LAST_NAME");

			// The phone field uses the phone editor type with a 15 character limit, and its screen
			// reader cue describes the allowed digits.
			PhoneEditor phoneEditor = new PhoneEditor(
					iwidgetsettings);
			phoneEditor.setLabelText("Phone");
			phoneEditor.setTextLimit(15);
			registerFieldForHelp(phoneEditor.getFieldEditor(parent),
					"USER_PHNE_NUM");

			controls = phoneEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			phoneEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_PHNE_NUM", phoneEditor, validationListener);
			registerAccessibleListener(
					parent,
					"Phone",
					phoneEditor,
					"Allowable characters are 10 numeric characters 0 through 9. Parenthesis and dashes are not needed. No spaces are allowed");
			formFields.add("USER_PHNE_NUM");

			StringEditor extNumberEditor = new StringEditor(iwidgetsettings);
			extNumberEditor.setLabelText("Ext.");
			extNumberEditor.setTextLimit(8);
			registerFieldForHelp(extNumberEditor.getFieldEditor(parent),
					"USER_PHNE_EXTNS_NUM");

			controls = extNumberEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			extNumberEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_PHNE_EXTNS_NUM", extNumberEditor,
					validationListener);
			registerAccessibleListener(
					parent,
					"Phone extension",
					extNumberEditor,
					"Allowable characters are numeric characters 0 through 9 with a max length of 8.  No spaces are allowed.");
			formFields.add("USER_PHNE_EXTNS_NUM");

			StringEditor emailEditor = new StringEditor(iwidgetsettings);
			emailEditor.setLabelText("Email");
			emailEditor.setTextLimit(50);
			registerFieldForHelp(emailEditor.getFieldEditor(parent),
					"USER_EMAIL_ADR_TXT");

			controls = emailEditor.getFieldEditor(comp).getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			emailEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_EMAIL_ADR_TXT", emailEditor,
					validationListener);
			registerAccessibleListener(parent, "Email address", emailEditor,
					null);
			formFields.add("USER_EMAIL_ADR_TXT");

			GridData gridData = null;

			// The user type combo draws its items from userTypeList through ComboBoxAdapter, and
			// later calls to resetRoles replace this adapter.
			userTypeComboEditor = new ComboBoxEditor(
					iwidgetsettings);
			userTypeComboEditor.setLabelText("User Type*");
			userTypeComboEditor.setRequired(true);
			userTypeComboEditor.setInput(new ComboBoxAdapter("UserType"));

			ComboBoxFieldEditor userTypeComboFieldEditor = (ComboBoxFieldEditor) userTypeComboEditor
					.getFieldEditor(comp);
			userTypeComboFieldEditor.setEnabled(true);
			userTypeComboFieldEditor.setDropDown(true);

			controls = userTypeComboFieldEditor.getControls(comp);
			controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			registerFieldForHelp(userTypeComboFieldEditor, "USER_ROLE_ID");
			registerAccessibleListener(parent, "User Type", userTypeComboEditor, null);
			userTypeComboEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			// Starts with the plain validationListener. resetRoles and resetRolesNew later
			// register the combo with TermDatesAndUserRoleTraverseListener instead.
			registerValidator("USER_ROLE_ID", userTypeComboEditor,		 validationListener);

			// No validator is registered for the reset box. Its value only affects
			// collectUserEnteredData and the enabled state that the load and save code set.
			passwordResetEditor = new CheckBoxEditor(iwidgetsettings);
			passwordResetEditor.setLabelText("Reset Password/Unlock The Account");

			passwordResetFieldEditor = (CheckBoxFieldEditor) passwordResetEditor
					.getFieldEditor(comp);
			registerFieldForHelp(passwordResetEditor.getFieldEditor(parent),
					"PASSWORD_RESET");

			controls = passwordResetFieldEditor.getControls(comp);
			// The field editor's label text is emptied after its controls exist, and the first
			// control is placed at the start of its cell.
			passwordResetFieldEditor.setLabelText("");

			gridData = new GridData();
			gridData.horizontalAlignment = GridData.BEGINNING;
			controls[0].setLayoutData(gridData);

			passwordResetEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));

			registerAccessibleListener(parent,
					"Reset Password or Unlock the Account",
					passwordResetEditor, null);

		} else if (detailType.equals(ACT_DETAIL)) {

			DateEditor dateEditor = new DateEditor(iwidgetsettings);
			dateEditor.setLabelText("Activation Date*");
			dateEditor.setRequired(true);
			// The activation date field editor is kept so PropertyEditorUserIDChangeListener can
			// disable it while a user edits their own record.
			activationDateEditor = (DateFieldEditor) dateEditor
					.getFieldEditor(comp);
			registerFieldForHelp(dateEditor.getFieldEditor(parent),
					"USER_ACTVTN_DT");

			controls = activationDateEditor.getControls(comp);

			dateEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_ACTVTN_DT", dateEditor, validationListener);
			registerAccessibleListener(parent, "Activation Date", dateEditor,
					Messages.getString("AdminUI.Date.VerbalCue"));

			DateEditor termDateEditor = new DateEditor(iwidgetsettings);
			termDateEditor.setLabelText("Termination Date");
			terminationDateEditor = (DateFieldEditor) termDateEditor
					.getFieldEditor(comp);

			registerFieldForHelp(termDateEditor.getFieldEditor(parent),
					"USER_TRMNTN_DT");

			controls = terminationDateEditor.getControls(comp);

			termDateEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			// The termination date uses the cross-field traverse listener rather than
			// validationListener, so tabbing out checks it together with the activation date, user
			// type and ID.
			registerValidator("USER_TRMNTN_DT", termDateEditor,
					new TermDatesAndUserRoleTraverseListener());
			registerAccessibleListener(parent, "Termination Date",
					termDateEditor, Messages.getString("AdminUI.Date.VerbalCue"));

			// Account status is display only: refreshGUIWithSavedData sets it non-editable
			// whenever a record loads, and it is also listed in formFields.
			accountStatusEditor = new StringEditor(iwidgetsettings);
			accountStatusEditor.setLabelText("Account Status");
			registerFieldForHelp(accountStatusEditor.getFieldEditor(parent),
					"USER_ACCT_STATUS");

			Control[] lockEditorCtl = accountStatusEditor.getFieldEditor(comp)
					.getControls(comp);

			lockEditorCtl[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			accountStatusEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_ACCT_STATUS", accountStatusEditor,
					validationListener);
			registerAccessibleListener(parent, "Account Status", accountStatusEditor,
					null);
			formFields.add("USER_ACCT_STATUS");

		} else if (detailType.equals(PROVIDER_DETAIL)) {

			ComboBoxEditor providerComboEditor = new ComboBoxEditor(
					iwidgetsettings);
			providerComboEditor.setLabelText("Facility*");
			providerComboEditor.setRequired(true);
			// The facility adapter reads providerList. getProviderList limits that list to the
			// user's own facility unless the logged-in user is a system or application
			// administrator.
			providerComboEditor.setInput(new ComboBoxAdapter("Provider"));

			ComboBoxFieldEditor providerComboFieldEditor = (ComboBoxFieldEditor) providerComboEditor
					.getFieldEditor(comp);
			providerComboFieldEditor.setEnabled(true);
			providerComboFieldEditor.setDropDown(true);
			registerFieldForHelp(providerComboFieldEditor, "USER_PROVIDER");

			Control[] providerComboEditorCtl = providerComboFieldEditor
					.getControls(comp);
			GridData gridDataf = new GridData(GridData.FILL_HORIZONTAL);
			// The width hint of 145 sets how wide the facility combo asks to be when it is laid
			// out.
			gridDataf.widthHint = 145;
			providerComboEditorCtl[1].setLayoutData(gridDataf);
			registerAccessibleListener(parent, "Facility", providerComboEditor,
					null);
			providerComboEditor.getInput().addValueChangeListener(
					new PropertyEditorChangeListener(this));
			registerValidator("USER_PROVIDER", providerComboEditor,
					validationListener);
		}

		return comp;

	}

	/**
	 * Checks related fields together when focus leaves a field with Tab. Leaving the termination
	 * date checks the termination date, activation date, user type and ID. Leaving any other field
	 * it watches checks only the user type and ID. The field being left goes through
	 * getSingleData, and the others are wrapped with a Boolean.FALSE flag.
	 */
	class TermDatesAndUserRoleTraverseListener implements TraverseListener {

		@SuppressWarnings("unchecked")
		public void keyTraversed(TraverseEvent e) {
			// Only Tab starts the check; other traversals pass through untouched.
			if (e.keyCode != SWT.TAB) {
				return;
			}

			Control source = (Control) e.getSource();
			// A LinkedHashMap keeps the fields in the order they are put, for validateFields.
			Map<String, FormData> valueMap = new LinkedHashMap<String, FormData>();

			if (source == terminationDateEditor.getFocusControl()) {

				valueMap.put("USER_TRMNTN_DT", getSingleData((PropertyEditor) validationMap
						.get("USER_TRMNTN_DT")));
				valueMap.put("USER_ACTVTN_DT", new FormData(new SingleData(
						getStringValue((PropertyEditor) validationMap.get("USER_ACTVTN_DT")),
						DataTypes.Type.Date), Boolean.FALSE));

				// A null type selection is passed on as null instead of being converted to text.
				Object roleValue = getEditor("USER_ROLE_ID").getValue();
				String selectedRoles = roleValue == null ? null : roleValue.toString();
				valueMap.put("USER_ROLE_ID", new FormData(new SingleData(
						selectedRoles, DataTypes.Type.String), Boolean.FALSE));

				valueMap.put("USER_ID", new FormData(new SingleData(
						getStringValue((PropertyEditor) validationMap.get("USER_ID")),
						DataTypes.Type.String), Boolean.FALSE));
			} else {
				valueMap.put("USER_ROLE_ID", getSingleData((PropertyEditor) validationMap
						.get("USER_ROLE_ID")));
				valueMap.put("USER_ID", new FormData(new SingleData(
						getStringValue((PropertyEditor) validationMap.get("USER_ID")),
						DataTypes.Type.String), Boolean.FALSE));

			}

			// On an error the traversal is cancelled, which keeps focus in the field, and text
			// fields have their content selected for retyping.
			String error = validateFields(valueMap);

			if (error != null) {
				openError(error);

			}
			e.doit = (error == null);
			if (!e.doit) {
				if (source instanceof Text)
					((Text) source).selectAll();
			} else {
				// After a valid tab out of the termination date, the flag is cleared so the notice
				// can show, then set so the following doSave does not show it a second time.
				if (source == terminationDateEditor.getFocusControl()) {
					// only one dialog box should pop up
					isTermUserValidationFired = false;
					validateTermDateForAbs();
					isTermUserValidationFired = true;
				}
			}

		}
	}

	/**
	 * Shows an information notice when an existing user has a termination date entered. The notice
	 * is skipped for new users (user null), when the session forces autosave, or when it was
	 * already shown since the last save.
	 */
	private void validateTermDateForAbs() {
		ISession forceAutoSaveAllSession;
		forceAutoSaveAllSession = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		// The session stores this flag as text. StringUtils.equals treats a missing attribute as
		// different from "true", so the notice still shows.
		String forceAutoSaveAll = (String) forceAutoSaveAllSession
				.getAttribute("forceAutoSaveAll");

		if (!isTermUserValidationFired
				&& user != null
				&& terminationDateEditor.getDate() != null
				&& (!StringUtils.equals(forceAutoSaveAll, Boolean.TRUE
						.toString()))) {
			MessageDialog.setDefaultImage(null);
			MessageDialog
					.openInformation(
							getEditorSite().getShell(),
							"Termination Date","An HIS record associated "
							+
									"with a terminated User ID will update to an "
							+ "active User ID when an active user opens a HIS record.");

		}
	}

	/**
	 * Locked rows are drawn in the bold font from the registry, and every other row uses the
	 * inherited font. The registry is only created in init, so the table must not paint before
	 * init.
	 */
	public Font getTableColumnFont(Object element, int columnIndex) {

		if (isLocked((UserLT) element))
			return registry.get(LOCKED_FONT);

		else
			return super.getTableColumnFont(element, columnIndex);

	}

	/**
	 * An account is locked when either failure counter reaches 3. For example, counters of 3 and 0
	 * give true, while 2 and 2 give false. refreshGUIWithSavedData and the Account Status column
	 * use the same threshold.
	 */
	private boolean isLocked(UserLT user) {
		if (user.getLockCounter() >= 3
				|| user.getSecurityQuestionLockCounter() >= 3) {
			return true;
		}
		return false;
	}



	/**
	 * Loads the full User for the first selected row by ID and shows it. The termination date is
	 * disabled when the row is the logged-in user, so nobody can terminate themselves from this
	 * form. Dirty is cleared only after the fields are filled, so the freshly loaded record counts
	 * as unchanged.
	 */
	public void refreshDataOnSelectionChanged(SelectionChangedEvent event) {
		IStructuredSelection ssel = (IStructuredSelection)event.getSelection();

		UserLT userLT = (UserLT)ssel.getFirstElement();
		try {
			user = CommonManager.newInstance().findUserByBusinessId(userLT.getId());
		    refreshGUIWithSavedData(user);
		    // Reads the cached loggedInUser field directly, which assumes getLoggedInUser has
		    // already filled it.
		    if( user.getId().equals(loggedInUser.getId()) ) {
		    	terminationDateEditor.setEnabled(false);

		    }
		    else {
			    terminationDateEditor.setEnabled(true);
		    }
		    setDirty(false);
		} catch (SearchException se) {
			ExceptionHandler.handleException(se, true);
		}
	}


	/**
	 * Copies a stored User into every field editor. Dates are written as MM-dd-yyyy text, and a
	 * missing date shows as empty. Account status starts as Normal, becomes Terminated once the
	 * termination date has passed, and Locked overrides both.
	 */
	public void refreshGUIWithSavedData(Object obj) {

		User user = (User) obj;
		getEditor("USER_ID").setValue(user.getId());
		getEditor("USER_1ST_NAME").setValue(user.getFirstName());
		getEditor("USER_MDL_NAME").setValue(user.getMiddleName());
		getEditor("USER_LAST_NAME").setValue(user.getLastName());
		getEditor("USER_PHNE_NUM").setValue(user.getPhoneNumber());
		getEditor("USER_PHNE_EXTNS_NUM").setValue(user.getPhoneExtension());
		getEditor("USER_EMAIL_ADR_TXT").setValue(user.getEmail());
		Provider p = user.getProvider();
		// The type combo gets a fresh adapter before its value is set from the role description.
		resetRoles();

		if (p == null) {
			getEditor("USER_PROVIDER").setValue(null);
		} else {
			// The facility is shown as a display name built from its facility name, id and state
			// code.
			getEditor("USER_PROVIDER").setValue(
					ResidentMap.getDisplayProviderName(p.getFacilityName(), p
							.getFacilityId(), p.getFacilityStateCode()));

		}
		SecurityRole securityRole = user.getSecurityRole();

		if (securityRole == null) {
			getEditor("USER_ROLE_ID").setValue(null);
		} else {
			getEditor("USER_ROLE_ID").setValue(securityRole.getDescription());
		}

		String accountStatusStr = userAccountStatusNormal;

		Date actDate = user.getActivationDate();
		String result = "";
		try {
			if (actDate != null) {
				result = new SimpleDateFormat("MM-dd-yyyy").format(actDate);
			}
		} catch (Exception e) {
		}

		getEditor("USER_ACTVTN_DT").setValue(result);

		Date termDate = user.getTerminationDate();
		String result1 = "";
		try {
			if (termDate != null) {
				result1 = new SimpleDateFormat("MM-dd-yyyy").format(termDate);
			}
		} catch (Exception e) {
		}

		// new Date().after compares to the millisecond. A termination date stored at midnight
		// today therefore already counts as passed for the rest of the day.
		if (termDate != null && new Date().after(termDate)) {

			accountStatusStr = userAccountStatusTerminated;
		}

		getEditor("USER_TRMNTN_DT").setValue(result1);



		// A reset is needed when the account is locked, has no password, or its stored password
		// differs from the encrypted user ID. Only system or application administrators may reset.
		// For example, a lock counter of 3 makes the box unticked, and enabled for such an
		// administrator.
		boolean isPasswordCounterLocked = user.getLockCounter() >= 3;
		boolean isSecurityQuestionCounterLocked = user.getSecurityQuestionLockCounter() >= 3;
		boolean needsReset = isPasswordCounterLocked || isSecurityQuestionCounterLocked || // Account is currently locked
				(user.getPassword() == null) || // Password is null 
				(!org.ifmc.qms.security.manager.SecurityManager.newInstance().encrypt(user.getId()).equals(user.getPassword()));	// ID & password match?
		boolean canReset = (AdminUtil.isUserSystemAdmin(getLoggedInUser()) || AdminUtil.isUserApplicationRole(getLoggedInUser())) && needsReset; 
		
		// The box shows ticked when no reset is needed. A disabled, ticked box therefore means the
		// account is already in its reset state.
		passwordResetFieldEditor.setBooleanValue(!needsReset);
		passwordResetFieldEditor.setEnabled(canReset);

		// Locked is checked last, so it replaces a Terminated status set above.
		if (user.getLockCounter() >= 3 || user.getSecurityQuestionLockCounter() >= 3) {
			accountStatusStr = userAccountStatusLocked;
		} // end-if 
					
		
		// The status field is made read-only every time a record loads, whatever the view-only
		// setting is.
		accountStatusEditor.setValue(accountStatusStr);
		accountStatusEditor.getFieldEditor(null).setEditable(false);

		// the user id is not editable for a saved user
		if (getEditor("USER_ID") != null) {
			getEditor("USER_ID").getFieldEditor(null)
					.setEditable(false);
		} // modify mode

		else {
			getEditor("USER_ID").getFieldEditor(null)
					.setEditable(true);
			getEditor("USER_ID").getFieldEditor(null)
					.setEnabled(true);
		} // new

		// In view-only mode, each field listed in formFields that has an editor becomes read-only.
		if (viewOnly) {
			for (String fieldName : formFields) {
				if (getEditor(fieldName) != null) {
					getEditor(fieldName).getFieldEditor(
							null).setEditable(false);
				}
			}
			return;
		}

	}

	/**
	 * Validates and saves the form. With 508 features on and no forced autosave, a dialog asks
	 * first: 2 cancels the save monitor, -1 abandons quietly, and other values continue. New users
	 * (user null) are checked for a duplicate ID and inserted; existing users must pass the
	 * self-termination, own-type, administrator count and termination date checks before they are
	 * updated. Every refusal shows a dialog and cancels the monitor.
	 */
	public void doSave(IProgressMonitor monitor) {
		int rc = 0;
		ISession forceAutoSaveAllSession;
		forceAutoSaveAllSession = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		String forceAutoSaveAll = (String) forceAutoSaveAllSession
				.getAttribute("forceAutoSaveAll");

		String enable508 = (String) forceAutoSaveAllSession
				.getAttribute("enable508features");

		String userID = (String) getEditor("USER_ID").getValue();
		String userRole = (String) getEditor("USER_ROLE_ID").getValue();

		// rc keeps the 508 dialog result for the close-or-message step after a successful save.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())
				&& (!StringUtils
						.equals(forceAutoSaveAll, Boolean.TRUE.toString()))) {
			rc = save508Dialog();
			if (rc == 2) {
				monitor.setCanceled(true);
				return;
			} else if (rc == -1) {
				return;
			}
		}

		try {
			// Validates the whole form before any of the database checks run.
			String error = validateFields();

			if (error != null) {
				openError(error);
				monitor.setCanceled(true);
				return;
			}
			// Shows the termination notice unless the tab listener already did, then clears the
			// flag so the next edit can show it again.
			validateTermDateForAbs();
			isTermUserValidationFired = false;
			// With no stored record, this is an insert. It is refused when a user with the same ID
			// already exists.
			if (user == null) {
				User duplicateUser = (User)duplicateDataCheck("id", userID);
				if(duplicateUser != null)
				{
					MessageDialog.openError(getSite().getShell(),
								"Duplicate User", "User ID must be unique.");
					monitor.setCanceled(true);
					return;
				}
				else {

					// user is set before the save so later saves take the update path. On failure
					// it goes back to null, so a retry takes the insert path again.
					user = new User();
					UserLT lt = save(user);
					if (lt == null) {
						user = null;
						MessageDialog.openError(getSite().getShell(),
								"Save Error", "Not able to save data.");
						monitor.setCanceled(true);
						return;
					}

					// The new row is added to the model and selected so the table shows the saved
					// user.
					userModel.addObject(lt);
					reselectRow(lt);

				}
			} else {
				// need to count system admin Role including self
				UserDAO userDao = new UserDAO();
				// Every stored user is loaded, so the administrator counts below cover the whole
				// table.
				List<User> lstUser=new ArrayList<User>();
				lstUser.addAll(userDao.find());
				boolean adminExists= false;

				//need to check if admin has been setup with a future activation date
				SimpleDateFormat dateFormat1 = new SimpleDateFormat("MM-dd-yyyy");
				// Formatting today and parsing it back with the same pattern drops the time of
				// day. Comparing with the parsed activation date therefore compares whole days.
				Date today = dateFormat1.parse(dateFormat1.format(new Date()));

				String userId = (String)getEditor("USER_ID").getValue();
				// A missing or malformed activation date makes parse throw. The outer catch
				// reports that, and nothing is saved.
				Date activationDate = new SimpleDateFormat("MM-dd-yyyy").parse((String)getEditor("USER_ACTVTN_DT").getValue());

				//count system admin
				int numActiveSysAdmins = 0;
				// Counts users whose role id is "7", which the code treats as system
				// administrator, and stops at 2 because later checks only need 0, 1 or more.
				// Termination dates are not considered in this count.
				if(lstUser != null && lstUser.size() > 0) {
					for(int i = 0; i < lstUser.size(); i++) {
						//7 is system admin
						if(lstUser.get(i).getSecurityRole().getId().equals("7")) {
							adminExists = true;
							numActiveSysAdmins++;
							if (numActiveSysAdmins > 1) {
							   break;
							}
						}
					}
				}

				// A termination date on the logged-in user's own record is refused, and the date
				// field is cleared.
				if (!(terminationDateEditor.getDate() == null)) {
					if (user.getId().equals(loggedInUser.getId())) {
						MessageDialog.openError(getSite().getShell(),
						"Terminating a User",
						"User may not terminate themselves.");
						// Writes the blank date mask back into the termination date field.
						terminationDateEditor.setStringValue("  -  -    ");
						monitor.setCanceled(true);
						return;
					}
				}

				// users may not change their own user type
				Boolean ownUserRoleChanged = verifyUserRole(userId, userRole);
				// verifyUserRole is true when the entered ID is the logged-in user's and the
				// chosen type differs from the stored one.
				if (ownUserRoleChanged) {
					MessageDialog.openError(getSite().getShell(), "Error",
						"You are unable to modify your own User Type.");

					monitor.setCanceled(true);
					return;
				}


				// With no administrators stored at all, the save is allowed only if this user is
				// being made System Administrator.
				if (numActiveSysAdmins < 1) {
					if (!userRole.equalsIgnoreCase("System Administrator")) {
						MessageDialog.openError(getSite().getShell(),
								"Admin Required",
								"At least one active System Administrator is required for the HART application.");

						monitor.setCanceled(true);
						return;
					}

				}
				// An administrator who edits their own record and picks another type needs another
				// administrator to remain. With a count of 1, only themselves, the change is
				// refused.
				if(loggedInUser.getSecurityRole().getId().equals("7")) {
					if(userID.equalsIgnoreCase(loggedInUser.getId())) {
						if (!userRole.equalsIgnoreCase("System Administrator")) {
							if (numActiveSysAdmins < 2) {
								MessageDialog.openError(getSite().getShell(),
										"Admin Required",
										"At least one active System Administrator is required for the HART application.");

								monitor.setCanceled(true);
								return;
							}
						}
					}
				}
				// Refuses a System Administrator whose activation date is after today when no
				// stored user has the administrator role.
				if ((today.before(activationDate))
						&& (!adminExists)
						&& (userRole.equalsIgnoreCase("System Administrator"))) {
					if(!adminExists) { //pops up no future admin error msg
						MessageDialog.openError(getSite().getShell(),
								"Future Date",
								"No future dates are allowed for current System Administrator user.");
						monitor.setCanceled(true);
						return;
					}

				}

				// Refused when, by the screen values, every administrator would end up with a
				// termination date (see lastWithoutTerminationDateAtSave).
				boolean lwtdas = lastWithoutTerminationDateAtSave();
				if (lwtdas) {
					MessageDialog.openError(getSite().getShell(),
						"Termination Date",
						"At least one administrator with no termination date required.");
					terminationDateEditor.setStringValue("  -  -    ");
					monitor.setCanceled(true);
					return;
				}

				// Refused when the edited user is an administrator being given another type while
				// every other administrator has a termination date.
				if (lastWithoutTerminationDateAtSecurityRoleChange()) {
					MessageDialog.openError(getSite().getShell(),
						"Error",
						"At least one active system administrator is required for the HART application");
					terminationDateEditor.setStringValue("  -  -    ");
					monitor.setCanceled(true);
					return;
				}

				// Only reached after every check passed. save fills user from the screen before it
				// persists.
				UserLT userLT = save(user);
				if (userLT == null) {
					MessageDialog.openError(getSite().getShell(),
							"Save Error", "Not able to save data.");
					monitor.setCanceled(true);
					return;
				}
				// The changed row is refreshed in the model and selected again.
				getUserModel().objectChanged(userLT);
				reselectRow(userLT);

			}

			// After a save with the box ticked, the box is disabled; refreshGUIWithSavedData sets
			// it again when a record loads.
			if (passwordResetFieldEditor.getBooleanValue()) {
				passwordResetFieldEditor.setEnabled(false);
			}
			setDirty(false);

		} catch (Exception e) {
			// Any exception, including a date parse failure or a failed lookup, goes to
			// ExceptionHandler. The 508 close-or-message step is then skipped.
			ExceptionHandler.handleException(e, true);

			return;
		}

		// After a successful save under 508 mode, rc 0 closes the window and any other continuing
		// value shows the saved message.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())
				&& (!StringUtils
						.equals(forceAutoSaveAll, Boolean.TRUE.toString()))) {
			if (rc == 0) {
				closeWindow();
			} else {
				save508Message();
			}
		}
	}

	/**
	 * True when the entered ID matches the logged-in user, ignoring case, and the chosen type
	 * differs, ignoring case, from the type stored for the record being edited.
	 */
	private boolean verifyUserRole(String userId, String userRole) {
		// The stored role's description is compared, ignoring case, with the combo text, so the
		// combo must show role descriptions. doSave calls this only for existing records.
		if (userId.equalsIgnoreCase(loggedInUser.getId())) {
				if (!userRole.equalsIgnoreCase(user.getSecurityRole().getDescription())) {
					return true;
			}
		}
		return false;
	}

	/**
	 * True when deleting this user would remove the last administrator without a termination date:
	 * the selected user has no date and exactly one administrator lacks one. For example, 3
	 * administrators with 2 dated and the selected one undated give 3 == 2 + 1, which is true. The
	 * caller checks the administrator role first. Any failure returns false and lets the delete go
	 * on.
	 */
	private boolean lastWithoutTerminationDateAtDelete(UserLT user) {
		try {

			// Every stored user is loaded to count administrators and those that have a
			// termination date.
			UserDAO userDao = new UserDAO();
			List<User> lstUser=new ArrayList<User>();
			lstUser.addAll(userDao.find());

			int numSysAdmins = 0;
			int numSysAdminsWithTermDt = 0;
			if(lstUser != null && lstUser.size() > 0) {
				for(int i = 0; i < lstUser.size(); i++) {
					//7 is system admin
					if(lstUser.get(i).getSecurityRole().getId().equals("7")) {
						++numSysAdmins;
						if (lstUser.get(i).getTerminationDate() != null)
							++numSysAdminsWithTermDt;
					}
				}
			}

			if ((user.getTerminationDate() == null) &&
				(numSysAdmins >= 1) &&
				(numSysAdmins == (numSysAdminsWithTermDt + 1))) {
				return true;
			} // end-if num system admin found

			return false;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decides whether saving would leave every administrator with a termination date. It counts
	 * stored administrators, swaps the edited user's stored entry for the screen values, then
	 * compares. For example, with A undated and B dated, adding a date to A gives 2/1 stored, 1/1
	 * without A, and 2/2 with the screen values; the counts are equal and A gains a date, so the
	 * result is true.
	 */
	private boolean lastWithoutTerminationDateAtSave() {
		User userBeingAddedOrUpdated = new User();
		Date userBeingAddedOrUpdatedTermDt = null;

		try {
			// get the data from the screen, to analyze where admin counts stand
			//	based on what is actually in the fields

			collectUserEnteredData(userBeingAddedOrUpdated);
			// If collecting fails, the stack trace is printed and the checks go on with whatever
			// fields were set. Any exception in the checks below makes the method return false.
			userBeingAddedOrUpdatedTermDt = userBeingAddedOrUpdated.getTerminationDate();

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The counting below runs in its own try, so any exception in it makes the method return
		// false.
		try {
			UserDAO userDao = new UserDAO();
			List<User> lstUser=new ArrayList<User>();
			lstUser.addAll(userDao.find());

			int numSysAdmins = 0;
			int numSysAdminsWithTermDt = 0;
			if(lstUser != null && lstUser.size() > 0) {
				for(int i = 0; i < lstUser.size(); i++) {
					//7 is system admin
					if(lstUser.get(i).getSecurityRole().getId().equals("7")) {
						++numSysAdmins;
						if (lstUser.get(i).getTerminationDate() != null)
							++numSysAdminsWithTermDt;
					}
				} // end-for -- loop through the users -- count the admin. users and record if they have a termdate
			} else {
				// an administrator being saved with a termination date while no users exist
				if (userBeingAddedOrUpdated.getSecurityRole().getId().equals("7")) {
					// With no stored users, an administrator entered with a termination date is
					// refused.
					if (userBeingAddedOrUpdatedTermDt != null) {
						return true;
					}
				} // end-if userBeingAddedOrUpdated is admin ...
			} // end-if the userlist has records

			// With no stored administrators, an administrator entered with a termination date is
			// refused.
			if ((numSysAdmins == 0) && (userBeingAddedOrUpdated.getSecurityRole().getId().equals("7"))) {
				if (userBeingAddedOrUpdatedTermDt != null) {
					return true;
				}
			}
			// count the edited user by the screen values instead of the stored record
			User storedUser = getUser();
			// For a new user getUser is null, so nothing is subtracted and the screen values are
			// simply added.
			if ((storedUser != null) && (storedUser.getSecurityRole().getId().equals("7"))) {
				--numSysAdmins;
				if (storedUser.getTerminationDate() != null)
					--numSysAdminsWithTermDt;
			}
			if (userBeingAddedOrUpdated.getSecurityRole().getId().equals("7")) {
				++numSysAdmins;
				if (userBeingAddedOrUpdatedTermDt != null)
					++numSysAdminsWithTermDt;
			}
			// If every admin, counting the screen values, has a termination date, a save is
			// refused only when the stored record had no date and the screen now adds one.
			if ((numSysAdmins == numSysAdminsWithTermDt) &&
				(userBeingAddedOrUpdated.getSecurityRole().getId().equals("7"))){
				// getUser is not null here unless a new administrator is being entered while all
				// existing ones are dated.
				if ((getUser().getTerminationDate() == null) &&
					(userBeingAddedOrUpdated.getTerminationDate() != null)){
					return true;
				}
				return false;
			}
			// Reached when the counts differ or the screen user is not an administrator. More
			// administrators than dated ones means at least one stays undated, so the save is
			// allowed.
			if (numSysAdmins > numSysAdminsWithTermDt) {
				return false;
			} else if ((userBeingAddedOrUpdated.getSecurityRole().getId().equals("7")) && 
					(userBeingAddedOrUpdatedTermDt != null)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * True only when an existing administrator is being given another type while every other
	 * administrator has a termination date, including the case where no other administrator
	 * exists. New users and type changes that keep the administrator role return false, and so
	 * does any exception.
	 */
	private boolean lastWithoutTerminationDateAtSecurityRoleChange() {
		try {
			User user = new User();
			if (this.getUser() == null) {
				return false;	// no check needed if this is a new user
			}
			user = this.getUser();

			// The screen values go into a throwaway User. collectUserEnteredData still rewrites
			// the status field and may call the password rotator.
			User tmpUser = new User();
			collectUserEnteredData(tmpUser);

			// Check modification attempt to change security role for the only system admin left
			if (!user.getSecurityRole().getId().equals("7")) {
				return false;
			}

			if (tmpUser.getSecurityRole().getId().equals("7")) {
				return false;	// the role stays system admin
			}

			// Stored users are counted the same way as in the save and delete checks.
			UserDAO userDao = new UserDAO();
			List<User> lstUser=new ArrayList<User>();
			lstUser.addAll(userDao.find());

			int numSysAdmins = 0;
			int numSysAdminsWithTermDt = 0;
			if(lstUser != null && lstUser.size() > 0) {
				for(int i = 0; i < lstUser.size(); i++) {
					//7 is system admin
					if(lstUser.get(i).getSecurityRole().getId().equals("7")) {
						++numSysAdmins;
						if (lstUser.get(i).getTerminationDate() != null)
							++numSysAdminsWithTermDt;
					}
				}
			}
			// Removes the edited user from the admin counts. If every remaining admin has a
			// termination date, demoting this one would leave no admin without one. For example,
			// with 2 admins of whom only the other has a date, 2 - 1 = 1 equals 1, so the change
			// is blocked.
			numSysAdmins--;
			if (user.getTerminationDate() != null) {
				numSysAdminsWithTermDt--;
			}
			if (numSysAdmins != numSysAdminsWithTermDt) {
				return false;
			}
			// the only admin without a termination date is losing the role
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Copies the screen fields into the given User and returns it. Dates that are empty or fail to
	 * parse as MM-dd-yyyy become null. The facility is found by looking up the combo text in
	 * providerMap and taking the first provider with that id. Side effects: a ticked reset box
	 * makes it call the password rotator again on each call, including calls on throwaway Users
	 * from the save checks, and it rewrites the Account Status field.
	 */
	public User collectUserEnteredData(User user) throws Exception {

		user.setId(getStringValue(getEditor("USER_ID")));
		user.setFirstName(getStringValue(getEditor("USER_1ST_NAME")));
		user.setMiddleName(getStringValue(getEditor("USER_MDL_NAME")));
		user.setLastName(getStringValue(getEditor("USER_LAST_NAME")));
		user.setPhoneNumber(getStringValue(getEditor("USER_PHNE_NUM")));
		user.setPhoneExtension(getStringValue(getEditor("USER_PHNE_EXTNS_NUM")));
		user.setEmail(getStringValue(getEditor("USER_EMAIL_ADR_TXT")));
		// Locked is not considered here, so after collecting, the status field shows only Normal
		// or Terminated.
		String accountStatusStr = userAccountStatusNormal;

		// The rotator gets the entered ID and the User being filled.
		if (passwordResetFieldEditor.getBooleanValue()) {
			pwsRotator.rotatePassword(getStringValue(getEditor("USER_ID")), user);

		}

		// A parse failure is swallowed, so a bad date is saved as null rather than rejected here.
		Date activationDate = null;
		try {
			activationDate = new SimpleDateFormat("MM-dd-yyyy")
					.parse(getStringValue(getEditor("USER_ACTVTN_DT")));
		} catch (Exception e) {
		}
		user.setActivationDate(activationDate);
		Date terminationDate = null;
		try {
			terminationDate = new SimpleDateFormat("MM-dd-yyyy")
					.parse(getStringValue(getEditor("USER_TRMNTN_DT")));
		} catch (Exception e) {
		}

		// The same millisecond comparison as in refreshGUIWithSavedData decides Terminated.
		if (terminationDate != null && new Date().after(terminationDate)) {

			accountStatusStr = userAccountStatusTerminated;
		}

		user.setTerminationDate(terminationDate);

		// No selection, an unknown display name or an id with no providers all leave the provider
		// null.
		String selectedProvider = (String) getEditor("USER_PROVIDER").getValue();

		Provider p = null ;
		if (selectedProvider != null) {
		 String providerId= providerMap.get(selectedProvider);
			if (providerId != null) {
				Collection<Provider> providers =
					AdminManager.getInstance().getProvidersWithId(providerId);
				if (!providers.isEmpty())
					p = providers.iterator().next();
			} // end-if provider id is found
		} // end-if provider is found
		user.setProvider(p);

		PropertyEditor pe = getEditor("USER_ROLE_ID");
		Object obj = pe.getValue();

		// The chosen type description is turned into a SecurityRole through
		// CommonManager.getSecurityRole.
		String selectedRoles = obj.toString();

		SecurityRole role = null;
		if (selectedRoles != null) {

			role = CommonManager.newInstance().getSecurityRole(selectedRoles);

		}

		user.setSecurityRole(role);
		accountStatusEditor.setValue(accountStatusStr);
		// A missing or empty show-home-screen value defaults to "1"; any other stored value is
		// kept.
		if (user.getShowHomeScreen() == null) {
			user.setShowHomeScreen("1");
		} else if (user.getShowHomeScreen().length() == 0) {
			user.setShowHomeScreen("1");
		}

		return user;
	}

	/**
	 * Reacts to a facility change. Table rows whose provider id equals providerId get the new
	 * Provider and are repainted, then the facility lists are reloaded and the combo items reset.
	 * The previous combo selection is kept unless it names the changed facility, in which case the
	 * new display name replaces it.
	 */
	public void populateProviderList(String providerId, Provider p)
	throws SearchException {

		// A null providerId skips the row update and only reloads the lists.
		if (providerId != null) {
			List<UserLT> changedUser = new ArrayList<UserLT>();
			int itemcount = getTableViewer().getTable().getItemCount();
			for (int i = 0; i < itemcount; i++) {
				UserLT user = (UserLT) getTableViewer().getElementAt(i);
				Provider userProvider = user.getProvider();
				if(userProvider != null &&  userProvider.getId().equals(providerId)) {
					user.setProvider(p);
					changedUser.add(user);
				}
			}
			// A null property array makes the viewer refresh the whole label of each changed row.
			getTableViewer().update(changedUser.toArray(), null);
		}

		ComboBoxEditor pEditor = (ComboBoxEditor) getEditor("USER_PROVIDER");

		// The current selection is read before the lists are rebuilt so it can be restored
		// afterwards.
		String selItem = (String) pEditor.getValue();
		try {
			getProviderList();
		} catch (SearchException e) {
			LogUtils.log(
					"SearchException:" + e.getMessage(),getClass().getPackage()
					.getName(), e);
		}


		// Dirty state is captured before the combo is refilled and its value set. If the editor
		// was clean, it is made clean again at the end, so a facility change made elsewhere leaves
		// no unsaved mark here.
		boolean checkIsDirtyReset = isDirty();


		ComboBoxFieldEditor fieldEditor = (ComboBoxFieldEditor) pEditor
				.getFieldEditor(null);
		// The field editor's item list is copied into the combo widget after the lists are
		// rebuilt.
		fieldEditor.getComboField().setItems(fieldEditor.getItems());

		// When the id taken from the current selection equals the changed provider's id, the
		// selection becomes that provider's new display name.
		if (providerId != null
				&& providerId.equals(AdminUtil
						.getProviderMedicareId(selItem))) {
			pEditor.setValue(AdminUtil.getDisplayProviderName(p
					.getFacilityName(), p.getFacilityId()));
		} else {
			pEditor.setValue(selItem);
		}

	    if (!checkIsDirtyReset) {
	    	setDirty(checkIsDirtyReset);
	    }
	}

	/**
	 * A detail section whose heading text also selects which fields createRightFormEditors builds.
	 */
	public class RightForm extends NonExpandableForm {

		public RightForm(String detail) {

			setHeadingText(detail);

		}

		protected Control createClientArea(Composite parent,IWidgetSettings iwidgetsettings) {
			// detailType is shared by all three forms, so it is set right before each build call.
			detailType = getHeadingText();
			return createRightFormEditors(parent, iwidgetsettings);

		}
	}

	/**
	 * Fills the given User from the screen, persists it, and returns the table entry reloaded by
	 * ID, or null after logging any failure. When the saved record is the session user, the
	 * session's USER and USER_ROLE attributes are replaced so other code reading the session gets
	 * the new values.
	 */
	private UserLT save(User user) {

		// Save Changes
		User savedUserObj = null;
		try {

			// The fields are collected inside save, so the checks in doSave have already read the
			// same screen values.
			collectUserEnteredData(user);
			savedUserObj = CommonManager.newInstance().saveUser(user, null);

			// in case the logged-in user changed their own record,
			// update the session with the user's current attributes
			if (savedUserObj != null) {
				ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
				User loggedInUser = (User)session.getAttribute("USER");
				if(loggedInUser.getId().equals(savedUserObj.getId())) {
					session.setAttribute("USER", savedUserObj);
					SecurityRole role = user.getSecurityRole();
					session.setAttribute("USER_ROLE", role.getDescription());
				}
			}
			// The table entry is looked up by the screen ID rather than taken from the returned
			// object.
			UserLT lt = CommonManager.newInstance().findLT(user.getId());

			return lt;
		} catch (Exception e) {
			LogUtils.log("Not able to save data.", "org.ifmc.qms.admin",
					e);

			return null;
		}
	}

	/**
	 * The column order must match the case numbers in getTableColumnText, from 0 for User ID to 7
	 * for Facility.
	 */
	public String[] getTableColumnsNames() {

		String[] columns = { "User ID", "First Name", "Last Name", "User Type",
	                        "Activation Date", "Termination Date", "Account Status",
	                        "Facility" };
        return columns;
	}

	/**
	 * If loading fails, the table gets an empty model and the error is reported.
	 */
	public void setTableViewerInput() {

		try {
			List<UserLT> userList = CommonManager.newInstance().findLT();
			userModel = new AdminListModel(userList);
		} catch (HibernateException he) {
			userModel = new AdminListModel();
			ExceptionHandler.handleException(he, true);
		}
		getTableViewer().setInput(userModel);

	}

	/**
	 * Text for one table cell. Every cell loads the full User by ID, because the last name and
	 * lock counters come from it rather than from the list entry; if that lookup fails, the last
	 * name stays empty. Dates are shown as MM-dd-yyyy, and a missing or unformattable date shows
	 * as empty.
	 */
	public String getTableColumnText(Object element, int columnIndex) {
		String result = "";
		UserLT userLT = (UserLT) element;
		User user = new User();
		String lastName = "";
		try {
			user = CommonManager.newInstance().findUserByBusinessId(userLT.getId());
			lastName = user.getLastName();
		} catch (SearchException e1) {
			e1.printStackTrace();
		}

		switch (columnIndex) {
		case 0:
			result = userLT.getId();
			break;
		case 1:
			result = userLT.getFirstName();
			break;
		case 2:
			result = lastName;
			break;
		case 3:
			SecurityRole securityRole = userLT.getSecurityRole();	 
			if (securityRole != null) {
				result = securityRole.getDescription();
			} else {
				result = "";
			}
			break;
		case 4:
			Date actDate = userLT.getActivationDate();

			try {
				if (actDate != null) {
					result = DateUtils.getDate(actDate, "MM-dd-yyyy");
				} else {
					result = "";
				} // end-if
			} catch (Exception e) {
				// return blank date if it cannot be formatted
				result = "";
			} // try catch
			break;
		case 5:
			Date termDate=userLT.getTerminationDate();

			try {
				if (termDate != null) {
					result = DateUtils.getDate(termDate, "MM-dd-yyyy");
				} else {
					result = "";
				} // end-if
			} catch (Exception e) {
				// return blank date if it cannot be formatted
				result = "";
			} // try catch

			break;
		case 6:
			// Uses the same threshold of 3 on either counter as isLocked.
			String lock = "Normal";
			boolean isPasswordCounterLocked = user.getLockCounter() >= 3;
			boolean isSecurityQuestionCounterLocked = user.getSecurityQuestionLockCounter() >= 3;
			
			if ((isPasswordCounterLocked) ||
				(isSecurityQuestionCounterLocked)) {
				lock = "Locked";
            }
			result = lock;
			break;
		case 7:
			// A facility is shown as name - id(state), and a row without a provider shows an empty
			// cell.
			if ( userLT.getProvider()!=null)
			{
				StringBuilder sb= new StringBuilder();
				 sb.append(userLT.getProvider().getFacilityName())
				       .append(" - ").append(userLT.getProvider().getFacilityId())
				       .append("(").append(userLT.getProvider().getFacilityStateCode())
				       .append(")").toString();
				result =sb.toString();

			}
			break;
		default:
		}
		return result;
	}

	/**
	 * Loads the facility and user type lists before any form is built, since the combo adapters
	 * read them; any failure becomes a PartInitException. It also subscribes to two provider
	 * change sources, which dispose unsubscribes, and creates the bold font used for locked rows.
	 */
	public void init(IEditorSite site, IEditorInput input)
	throws PartInitException {

		super.init(site, input);

		try {

			// This is also the first call that fills the cached loggedInUser field.
			getProviderList();
			userTypeList =  AdminBllUtil.getAllUserTypeList();

		} catch (Throwable t) {
			throw new PartInitException("Unable to initialize Editor", t);
		}

		AdminManager.getInstance().addListener(providerListListener);
		AdminUtil.getProviderManager().addListener(userProviderListener);

		// The registry is created here, so getTableColumnFont can only work after init.
		registry = new FontRegistry();
		registry.put(LOCKED_FONT, new FontData[] { new FontData("Arial", 9,
				SWT.BOLD) });


	}

	/**
	 * System and application administrators see every facility. Data entry and view-only users see
	 * only their own, and any other role gets an empty map. providerList is rebuilt from
	 * providerMap on every call.
	 */
	public void getProviderList() throws SearchException {

		User u = getLoggedInUser();
		if (AdminUtil.isUserSystemAdmin(u) || AdminUtil.isUserApplicationRole(u)) {
			providerMap = AdminUtil.getAllDisplayProviderNames();

		} else {

			// This list is replaced again at the end of the method.
			providerList = new ArrayList<String>(1);
			providerMap.clear();

			if (AdminUtil.isTheUserDataEntry(u) || AdminUtil.isTheUserViewOnly(u)) {
				providerMap = AdminUtil.getDisplayProviderName(u
						.getProvider());

			}
		}
		providerList = AdminUtil.createProviderList(providerMap);

	}

	/**
	 * Releases the reset checkbox editor and removes the two provider listeners that init added.
	 */
	public void dispose() {

		passwordResetFieldEditor = null;
		passwordResetEditor.dispose();
		passwordResetEditor = null;
		super.dispose();
		AdminManager.getInstance().removeListener(providerListListener);
		AdminUtil.getProviderManager().removeListener(userProviderListener);

	}

	/**
	 * Looks a user up by ID alone; doSave treats a non-null result as a duplicate.
	 */
	public User duplicateExists(String field, String userID) throws Exception {
		return CommonManager.newInstance().findUserByBusinessId(userID);
	}


	/**
	 * The object's text form is used as the ID to look up.
	 */
	public Object duplicateDataCheck(String field, Object obj) throws Exception {

		User duplicateUser = duplicateExists(field, obj.toString());
		return duplicateUser;

	}

	public AdminListModel getUserModel() {
		return userModel;
	}

	public void setUserModel(AdminListModel userModel) {
		this.userModel = userModel;
	}

	/**
	 * Reacts only to PROVIDER events. The old value is cast to the provider id string, the new
	 * value to the updated Provider, and both are passed to populateProviderList.
	 */
	PropertyChangeListener providerListListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {

			if (event.getPropertyName().equals("PROVIDER")) {
				Provider p = (Provider)event.getNewValue();
				// Errors are handled without stopping the change event.
				String key = (String)event.getOldValue();
				try {
					LogUtils.log("propertyChange2(): " + key + ":" +
							p.getFacilityName(), "KH");
					populateProviderList(key, p);
				} catch (Throwable t) {
					ExceptionHandler.handleException(t, false);
				}
			} // end-if
		}
	}; // end-inline event listener

	/**
	 * Handles every event from the provider manager the same way, with no check on the property
	 * name.
	 */
	private PropertyChangeListener userProviderListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			Provider p = (Provider)event.getNewValue();
			String key=(String)event.getOldValue();
			try {
				LogUtils.log("propertyChange(): " + key + ":" +
						p.getFacilityName(), "KH");
				populateProviderList(key, p);
			} catch (Throwable t) {
				ExceptionHandler.handleException(t, false);
			} // end try catch
		} // end-event propertyChange
	};

	/**
	 * Disables the activation date while the entered ID equals the logged-in user's ID and enables
	 * it otherwise. Nothing happens until the activation date editor exists.
	 */
	public class PropertyEditorUserIDChangeListener implements PropertyChangeListener  {

		public void propertyChange(PropertyChangeEvent pce) {

		  // getLoggedInUser fills the cache on first use, so this listener does not depend on init
		  // order.
		  if ((getLoggedInUser().getId() != null) &&
			  (activationDateEditor != null)) {
		    if (getLoggedInUser().getId().equals(pce.getNewValue())) {
		    	activationDateEditor.setEnabled(false);
		    } else {
		    	activationDateEditor.setEnabled(true);
		    } // end-if/else
		  }
		}

	}

	/**
	 * Starts a new user entry. If unsaved changes are not confirmed, the previously selected row
	 * is selected again and nothing else changes. Otherwise the form is cleared, the ID field
	 * opened for input, the activation date set to today, and the reset box ticked and disabled,
	 * so the first save calls the password rotator.
	 */
	public void createNew() {
		// dirtyConfirmation is only asked when there are unsaved changes.
		if (isDirty() && !dirtyConfirmation()) {
			getTableViewer().getTable().setSelection(getLastSelectedRow());
			return;
		}
		setNewFlag(true);
		closeValidator();
		clear();
		getTableViewer().getTable().deselectAll();
		resetRolesNew();
		QMSFieldEditor userEditor = getEditor("USER_ID").getFieldEditor(null);
		userEditor.setEnabled(true);
		userEditor.setEditable(true);
		userEditor.setFocus();
		// Today's date in MM-dd-yyyy form is the default activation date.
		getEditor("USER_ACTVTN_DT").setValue(DateUtils.getDate( new Date(), "MM-dd-yyyy"));
		// Ticked and disabled: a new user always goes through the rotator on the first save.
		passwordResetFieldEditor.setBooleanValue(true);
		passwordResetFieldEditor.setEnabled(false);

		// user becomes null here, so the next doSave takes the insert path.
		initializePersistanceObject();
		// refresh the consumer buttons
		refreshConsumerButtons();
		accountStatusEditor.setValue(userAccountStatusNormal);
		// The new flag is set only while the form is being prepared.
		setNewFlag(false);

	}

	public void initializePersistanceObject() {
		 user = null;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Once cached, later changes to the session's USER attribute, such as those made by save, are
	 * not seen here.
	 */
	public User getLoggedInUser() {
		if (loggedInUser == null) {
			ISession session = SessionManager.newInstance().getSession(
					PerspectiveUtils.getCurrentPerspectiveId());
			loggedInUser = (User) session.getAttribute("USER");
		}
		return loggedInUser;
	}

	/**
	 * Validation rules are loaded from the validator named "user".
	 */
	protected FormValidator getFormvalidator() throws ExpressionEngineException {

		return FormValidatorFactory.createValidator("user");
	}

	public boolean isViewOnly() {
		return viewOnly;
	}

	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}


	/**
	 * This method Delete a user from user Table;
	 */
	public void delete() {

		// Unsaved edits block deletion until they are saved.
		if (isDirty()) {
			MessageDialog
					.openError(
							PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell()
									.getShell(),"Delete User",
							"This record is currently not saved.  Please save before deleting.");
			return;
		}

		// Stays -1 when 508 features are off, so neither 508 message is shown afterwards.
		int rc2 = -1;

		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		// The flag is compared ignoring case, unlike the check in doSave.
		boolean enable508 = StringUtils
				.equalsIgnoreCase(
						(String) session
								.getAttribute("enable508features"),
						Boolean.TRUE.toString());

		try {
			boolean confirm = false;
			IStructuredSelection selection = (IStructuredSelection) getTableViewer()
					.getSelection();

			if (selection == null || selection.isEmpty()) {
				MessageDialog
				.openError(
						PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell()
								.getShell(),
						"Delete User",
						"Please select a user to delete.");

				return;
			}


			// A 508 dialog result of 2 or -1 abandons the delete. 0 later shows the message and
			// closes the window, and 1 only shows the message.
			if (enable508) {
				rc2 = delete508Dialog();
				if (rc2 == 2 || rc2 == -1)
					return;

			}

			final UserLT user = (UserLT) selection.getFirstElement();

			// Users cannot delete their own ID.
			if (loggedInUser.getId().equals(user.getId())) {
				MessageBox mb = new MessageBox(getSite().getShell(), SWT.OK
						| SWT.ICON_INFORMATION);
				mb.setMessage("Cannot delete own user id.");
				mb.setText("Delete User?");

				mb.open();
				return;
			}

			// An administrator who is the last one without a termination date cannot be deleted.
			if (user.getSecurityRole().getId().equals("7") && lastWithoutTerminationDateAtDelete(user)) {
				MessageDialog.openError(getSite().getShell(),"Termination Date",
						"At least one administrator with no termination date required.");
				terminationDateEditor.setStringValue("  -  -    ");
				return;
			}

			// Only the ID is set on the User passed to the DAO delete.
			final User u = new User();
			u.setId(user.getId());

			// a user who has updated records cannot be deleted

			AuditTableDAO atDao = new AuditTableDAO();
			// Counts audit rows written by this user about some other record, where the updated
			// user differs from the table key. Any such row blocks the deletion, and zero lets the
			// user confirm.
			CriteriaQuery q = new CriteriaQuery();
			q.add(Restrictions.eq("atUpdatedUser", user.getId()));
			q.add(Restrictions.neProperty("atUpdatedUser", "atTableKey"));
			int userCount = atDao.count(q);
			if (userCount == 0) {
				MessageBox mb = new MessageBox(getSite().getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
				mb.setMessage("Are you sure you wish to delete this User?");
				mb.setText("Delete User?");

				int rc = mb.open();
				if (rc == SWT.OK){
					confirm = true;
				}
			}
			else {
				MessageBox mb = new MessageBox(getSite().getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mb.setMessage("Cannot delete a user that has updated records.");
				mb.setText("Delete User?");
				mb.open();
			}


			if (!confirm) { // not confirmed
				return;
			}

			// A one-element array lets the background task report success back to this method,
			// since the anonymous class can only capture final locals.
			final boolean[] deleted = new boolean[1];
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {


						monitor.beginTask("Deleting selected user", 1);

						// The audit row names the session user as the one who made the deletion.
						User currentUser = AdminUtil.getLoggedInUser();

						// audit the user deletion
						AuditTable audit = new AuditTable();
						audit.setAtUpdatedUser(currentUser.getId());
						audit.setAtTable("users");
						audit.setAtTableKey(u.getId());

						Calendar cal = Calendar.getInstance();
						audit.setAtUpdatedDate(cal.getTime());
						audit.setAtEvent("D");

						auditTableDAO.save(audit);
						UserDAO userDAO = new UserDAO();
						// The audit row is saved before the delete, so a failed delete can still
						// leave an audit entry.
						userDAO.delete(new User[] { u });
						deleted[0] = true;

						monitor.worked(1);
					} catch (Exception e) {
						ExceptionHandler.handleException(e, false);

					} finally {
						monitor.done();
					}
				}
			};


			Shell activeShell = getSite().getWorkbenchWindow().getShell();
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);
			try {
				// Runs the task in a separate thread with no cancel button, and blocks until it
				// ends.
				dialog.run(true, false, runnableWithProgress);
			} catch (InvocationTargetException e) {
				ExceptionHandler.handleException(e, false);
			} catch (InterruptedException e) {
				ExceptionHandler.handleException(e, false);
			} finally {
				// The row is removed from the list model in finally, only when the background
				// delete succeeded.
				if (deleted[0]) {
					userModel.removeObject(user);
				}
			}
		} catch (Exception e) {
			LogUtils.log("Not able to delete data.", "org.ifmc.qms.admin",
					e);
			return;
		}

		// Runs only after a confirmed delete attempt, whether or not the delete succeeded.
		if (enable508){
			if (rc2 == 0) {
				delete508Message();
				closeWindow();
			} else if (rc2 == 1 ) {
				delete508Message();
			}
		}

	}

	/**
	 * Gives the type combo a fresh adapter, so its items are rebuilt from userTypeList, adds
	 * another dirty-change listener, and registers the combo with the cross-field traverse
	 * listener.
	 */
	public void resetRoles() {
        if (userTypeComboEditor != null) {
		 userTypeComboEditor.setInput(new ComboBoxAdapter("UserType"));
		 userTypeComboEditor.getInput().addValueChangeListener(
			         new PropertyEditorChangeListener(this));
		 registerValidator("USER_ROLE_ID", userTypeComboEditor, new TermDatesAndUserRoleTraverseListener());

        }

	}

	/**
	 * Same steps as resetRoles; createNew calls this one.
	 */
	public void resetRolesNew() {


        if (userTypeComboEditor != null) {
		userTypeComboEditor.setInput(new ComboBoxAdapter("UserType"));

		userTypeComboEditor.getInput().addValueChangeListener(
			         new PropertyEditorChangeListener(this));


		registerValidator("USER_ROLE_ID", userTypeComboEditor, new TermDatesAndUserRoleTraverseListener());
        }


	}

	/**
	 * Registers the field editor under its help context name.
	 */
	public void registerFieldForHelp(QMSFieldEditor fieldEditor,
			String fieldName) {
		// A later call with the same field name replaces the earlier editor.
		cntrls.put(fieldName, fieldEditor);

	}

	/**
	 * Gives the field a screen reader name: the label, then ", required field." for required
	 * editors, then the verbal cue appended directly, with the result trimmed. For example, the
	 * required First Name field with no cue is read as "First Name, required field."
	 */
	private void registerAccessibleListener(Composite parent,
			final String fieldLabel, final PropertyEditor editor, final String verbalQueue) {
		Accessible accessible = editor.getFieldEditor(parent).getAccessible();

		accessible.addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				// isRequired is read when the name is requested, so a later change to the required
				// flag is reflected.
				String accessibleString = fieldLabel + (editor.isRequired() ? ", required field." : "");
				if(verbalQueue != null)
					accessibleString += verbalQueue;

				e.result = StringUtils.trimToEmpty(accessibleString);
			}
		});
	}

	/**
	 * Shows the screen description from the message bundle in an OK dialog.
	 */
	public void accessiblelPopup(){
		String screenText= Messages.getString("UserEditor.508ScreenDescription");
		MessageBox mb = new MessageBox(getSite()
				.getShell(), SWT.OK | SWT.ICON_QUESTION);
		mb.setMessage(screenText);
		mb.setText("User Administration Screen");
		mb.open();
	}

	/**
	 * Feeds combo items from providerList or userTypeList at the moment the elements are asked
	 * for, so the current list is used each time the combo refreshes.
	 */
	private class ComboBoxAdapter extends DefaultComboBoxValueAdapter {



		private String fieldName = null;

		 public ComboBoxAdapter(String fieldName) {

			this.fieldName = fieldName;
		  }

		protected IListContentProvider createListContentProvider(
				Object object) {

			return new DefaultAttributeListContentProvider() {

				// Field names other than Provider and UserType yield null items.
				public Object[] getElements(Object inputElement) {
					String[] items = null;

					if (fieldName.equals("Provider")) {
						items = providerList.toArray(new String[providerList
   				     				.size()]);
					} else if (fieldName.equals("UserType")) {
							items = userTypeList;
					}
					return items;
				}
			};
		}
	}

}
