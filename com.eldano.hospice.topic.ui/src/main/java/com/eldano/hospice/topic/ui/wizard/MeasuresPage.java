/*
 * Wizard page with no next page, where the user picks measures (TopicRule objects) under topic
 * names in a checkbox tree fed by the PreferencesModel. Each entry to the page rebuilds the
 * model's topic-measure map and resets the tree input. In ADD, EDIT and SEARCH_EDIT modes it also
 * gray-checks the measures already saved on the request for each topic held by the case info page.
 * Check events keep grayed items locked and mirror the remaining choices into
 * updatedTopicMeasuresMap. save() copies the list for the case info page's topic into the request,
 * and the page is complete once any measure of that topic is checked.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.model.PreferencesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.ui.util.WidgetUtil;
import org.ifmc.qms.util.LogUtils;

public class MeasuresPage extends CaseWizardPage {
	CheckboxTreeViewer viewer;
	Composite measurePanel;
	Composite residentPanel;
	/**
	 * Maps a topic name to its chosen measure names; loadTree rebuilds it on every load and save()
	 * reads it.
	 */
	private HashMap<String, List<String>> updatedTopicMeasuresMap = new HashMap<String, List<String>>();
	/**
	 * Topic names touched during this visit, filled alongside the map.
	 */
	private TreeSet<String> updatedTopics;
	
	protected MeasuresPage(String pageTitle) {
		super(pageTitle);
		setTitle(pageTitle);
	}

	/**
	 * Returning null leaves the wizard with no page after this one.
	 */
	public IWizardPage getNextPage() {
		return null;
	}

	/**
	 * Builds the model's topic-measure map first, then gives the model to the viewer, whose
	 * content provider reads topics and measures from it.
	 */
	private void loadModel() {
		getPreferencesModel().createTopicMeasuresMap();
		viewer.setInput(getPreferencesModel());
	}
	
	/**
	 * Going back replaces the case info page's topic array with an empty one.
	 */
	public void updatePageOnBackBtnClick(){
		ICaseWizard wizard = (ICaseWizard) getWizard();
		ICaseInfoPage page = wizard.getCaseInfoPage();
		page.setAbs(new Topic [0]);
	}
	
	private void loadTree(){
		// Starts from empty state on each load. In other modes nothing is seeded, so
		// updateMapForMeasures ignores measure changes until a topic is checked.
		updatedTopicMeasuresMap = new HashMap<String, List<String>>();
		updatedTopics = new TreeSet<String>();
		if(getModel().getMode().equals(CARTTopicRequest.Mode.ADD) 
				|| getModel().getMode().equals(CARTTopicRequest.Mode.EDIT)
				|| getModel().getMode().equals(CARTTopicRequest.Mode.SEARCH_EDIT)){
			updateTreeWithSavedMeasures();
		}
	}

	private void updateTreeWithSavedMeasures() {
		// update tree with the saved measures list
		ICaseWizard wizard = (ICaseWizard) getWizard();
		
		// For each topic held by the case info page, measures saved on the request are
		// gray-checked and recorded. Unsaved measures are grayed unless the topic equals the
		// request's module id, which leaves them changeable only under that topic.
		for(int k=0;k<wizard.getCaseInfoPage().getAbs().length;k++)
		{
			Topic ab=(Topic)wizard.getCaseInfoPage().getAbs()[k];
			
			List<String> required = this.getModel().getCartAbsMeasures(ab);
			String topicName = ab.getName();
			List<TopicRule> topicMeasures = getPreferencesModel().getMeasures(
					topicName);
			
			List<String> savedList=new LinkedList<String>();
			
			for (TopicRule topicRule : topicMeasures) {
				LogUtils.log("TopicRule: "+topicRule.getName()+" - "+topicRule.getDescription(), "KH");
				if (required.contains(topicRule.getName())) {
					savedList.add(topicRule.getName());
					viewer.setGrayChecked(topicRule, true);
				} else if(!topicName.equals(getModel().getModuleId())){
					viewer.setGrayed(topicRule, true);
				}
			}
			
			// A topic is gray-checked and entered in the map only when at least one of its
			// measures was saved.
			if(!savedList.isEmpty())
			{
				updatedTopicMeasuresMap.put(topicName, savedList);
				updatedTopics.add(topicName);

				viewer.setGrayChecked(topicName, true);			}
		}
	}
	
	protected void createClientArea(Composite parent) {
		measurePanel = createMesaurePanel(parent);
		measurePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	

	/**
	 * Does nothing when the request has no mode; otherwise it shows a wait cursor while rebuilding
	 * the model and the tree.
	 */
	private void load() {
		if(getModel().getMode()==null) return;
		getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		loadModel();
		loadTree();
		setPageComplete(isPageComplete());
		ICaseWizard wizard = (ICaseWizard) getWizard();
		// After expanding, the tree scrolls to the root item whose text matches the case info
		// page's topic; only root items are searched.
		viewer.expandAll();
		TreeItem[] items = viewer.getTree().getItems();
		for (TreeItem item : items) {
			if(item.getText().equals(wizard.getCaseInfoPage().getTopic())){
				viewer.getTree().showItem(item);
				viewer.getTree().getHorizontalBar().setMinimum(1);
				break;
			}
		}
		getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
	}
	

	private Composite createMesaurePanel(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
	    FillLayout layout = new FillLayout();
		c.setLayout(layout);
		c.setBackground(WidgetUtil.getColor(3));
		createTreeViewer(c);
		return c;
	}

	private void createTreeViewer(Composite parent) {
		viewer = new CheckboxTreeViewer(parent);
		viewer.setContentProvider(new TreeContentProvider());
		viewer.setLabelProvider(new TreeLabelProvider());
		// Completion is rechecked after every check change, once the handler has adjusted the
		// states.
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				handleCheckStateChange(event);
				setPageComplete(isPageComplete());
			}
		});
	}

	/**
	 * Records a measure under its topic, adding each name once and removing it on uncheck, and
	 * does nothing while the map is empty. Example: with T mapped to [M1, M2], unchecking M2
	 * leaves [M1].
	 */
	private void updateMapForMeasures(String topicName, TopicRule topicRuleObj, boolean checked) {
		if(!updatedTopicMeasuresMap.isEmpty()){
			updatedTopics.add(topicName);
			List<String> updatedMeasureList = updatedTopicMeasuresMap.get(topicName);
			if(updatedMeasureList == null){
				updatedMeasureList = new ArrayList<String>();
				updatedTopicMeasuresMap.put(topicName, updatedMeasureList);
			}
			if(checked){
				String ruleName = topicRuleObj.getName();
				if(!updatedMeasureList.contains(ruleName)){
					updatedMeasureList.add(ruleName);
				}
			}
			else{
				updatedMeasureList.remove(topicRuleObj.getName());
			}
		}
	}
	

	/**
	 * Under a checked topic, grayed measures snap back: saved ones become gray-checked and others
	 * unchecked. Under an unchecked topic the measure is forced off. The resulting state is then
	 * written to the map.
	 */
	private void handleCheckStateChange(CheckStateChangedEvent event) {
		if (event.getElement() instanceof TopicRule) {
			
			TopicRule topicRule = (TopicRule) event.getElement();
			String parentTopic = getPreferencesModel().getParent(topicRule);
			List<String> selmeasures= updatedTopicMeasuresMap.get(parentTopic);			
			
			if(viewer.getChecked(parentTopic))	{  // check if parent is checked
				if(viewer.getGrayed(topicRule)){  // grayed measures keep their state
						if(selmeasures.contains(topicRule.getName())) // check if it was a previously saved measure 
							viewer.setGrayChecked(topicRule, true);  // if measures selected earlier, remain checked
						else
						{
							viewer.setGrayed(topicRule, true);
							viewer.setChecked(topicRule, false);
						}
				}
			}
			else
			{		
				viewer.setChecked(topicRule, false);
		  	}
			
			if (viewer.getChecked(topicRule)) {
				updateMapForMeasures(parentTopic, topicRule, true);
			} else {
				updateMapForMeasures(parentTopic, topicRule, false);
			}
		} else { // topic
			// For topics the tree element is the topic name string itself.
			String selectedTopic = event.getElement().toString();
			// grayed topics stay checked and grayed
			if(viewer.getGrayed(selectedTopic)){
				viewer.setGrayChecked(selectedTopic, true);
				return;
			}
			final boolean flag;
			if(event.getChecked()){
				flag = true;
			}
			else{
				flag = false;
			}
			
			// Checking a topic checks all its measures and replaces its map entry with their full
			// name list; unchecking clears them one by one through updateMapForMeasures.
			List<TopicRule> measuresList = getPreferencesModel().getMeasures(selectedTopic);
			if (measuresList!=null) {
				
				List<String> initialMeasureList=new ArrayList<String>();
				for (int j = 0; j < measuresList.size(); j++) {
					TopicRule topicRuleObj = measuresList.get(j);
					viewer.setChecked(topicRuleObj, flag);
					
					if(!flag){
						updateMapForMeasures(selectedTopic , topicRuleObj, false);
					}
					else{
						initialMeasureList.add(topicRuleObj.getName());
					}
				}
				
				if(flag) updatedTopicMeasuresMap.put(selectedTopic, initialMeasureList);
				
			}
		}
	}



	/**
	 * Base entry logic, including the one-time init, runs first; then the model, tree and map are
	 * rebuilt on every visit.
	 */
	protected void onEnterPage() {
		super.onEnterPage();
		load();
	}

	
	/**
	 * False until the viewer exists; after that, true only when some measure of the case info
	 * page's topic is checked, since other topics do not count.
	 */
	public boolean isPageComplete() {
		if(viewer == null){
			return false;
		}
		ICaseWizard wizard = (ICaseWizard) getWizard(); 
		String topicName = wizard.getCaseInfoPage().getTopic();
		List<TopicRule> topicMeasures = getPreferencesModel().getMeasures(
				topicName);
		for (TopicRule topicRule : topicMeasures) {
			if (viewer.getChecked(topicRule)) {
				return true; // at-least one topic measure is checked
			}
		}	

		return false;
	}
	
	public void save() { // store the measures of the selected topic in the model
		ArrayList<String> measures = new ArrayList<String>();
		ICaseWizard wizard = (ICaseWizard) getWizard(); 
		// Only the map entry for the case info page's topic is copied; entries for other topics
		// are not stored.
		for (String topicName : getPreferencesModel().getTopics()) {
			if(topicName.equals(wizard.getCaseInfoPage().getTopic())){
				// the topic is already selected
				measures.addAll(updatedTopicMeasuresMap.get(topicName));
			}
		}
		
		this.getModel().setMeasures(measures);
		// In ADD mode the request's topic DAO is cleared after the measures are set.
		if (this.getModel().getMode().equals(CARTTopicRequest.Mode.ADD)) {
			getModel().setTopicDAO(null);
		}
	}
	
    /**
     * Roots are topic name strings from the PreferencesModel input, children of a topic are its
     * TopicRule measures, and measures have no children.
     */
    public class TreeContentProvider implements ITreeContentProvider {
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof String) {
            	String topic = (String)parentElement;
                return getPreferencesModel().getMeasures(topic).toArray();
            }
            return null;
        }
        
        /**
         * Maps a measure back to its topic name through the preferences model; topics return null
         * because they are roots.
         */
        public Object getParent(Object element) {
            if (element instanceof TopicRule)
            	return getPreferencesModel().getParent((TopicRule)element);
            return null;
        }
        
        public boolean hasChildren(Object element) {
        	Object [] obj = null;
            if (element instanceof String) {
            	obj = getChildren(element);
            }
            return obj==null?false:obj.length>0;
        }
        
        public void dispose() {
        }
        
        public Object[] getElements(Object inputElement) {
        	return ((PreferencesModel)inputElement).getTopics().toArray();
        }
        
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
        
    }
    
	public class TreeLabelProvider extends LabelProvider implements IFontProvider {
		/**
		 * Measure rules are shown as name followed by description.
		 */
		public String getText(Object element) {
			if (element instanceof TopicRule) {
				TopicRule rule = (TopicRule) element;
				return rule.getName() + " " + rule.getDescription();
			}
			return super.getText(element);		
		}
		
		/**
		 * Get font.  Render required item measure names in BOLD to help the user.
		 */
		public Font getFont(Object element) {
			// Returning null keeps the viewer's default font for topics and for measures that are
			// not required.
			if ((element instanceof TopicRule) && ((TopicRule)element).isRequired()) {
		        // The bold font comes from the shared JFace font registry, so it is not created or
		        // disposed here.
		        Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		        return boldFont;
			}
			return null;
		}
	}
	


}
