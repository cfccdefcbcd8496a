package HOSPICE;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import MDS3.beelucid.Err;
import MDS3.beelucid.ValidationSpec;
import MDS3.beelucid.plugin.VisualBasic.CollectionOfclsHOSPICEValidationErrors;

/**
 * Stand-in for the hospice record validation tool (outside code that cannot be had): loads the plain hospice
 * record specification (HOSPICE.spec in the specification folder) and checks a loaded ASSESSMENT record, the
 * items being the root element's children, against it.
 */
public class basHOSPICEValidation {

	public static boolean HOSPICESpecificationsLoaded = false;

	private static ValidationSpec specification;

	private static Map<String, String> assessment;

	public static void LoadHOSPICESpecCollections(String specDir) {
		try {
			specification = ValidationSpec.load(specDir, "HOSPICE.spec");
			HOSPICESpecificationsLoaded = true;
		} catch (Exception e) {
			Err.Description = e.toString();
			throw new IllegalStateException("The hospice specifications cannot be loaded from " + specDir, e);
		}
	}

	/**
	 * Loads the record to check from an ASSESSMENT XML document.
	 */
	public static void LoadAssessmentDataFromIS(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		NodeList children = builder.parse(in).getDocumentElement().getChildNodes();
		Map<String, String> items = new LinkedHashMap<String, String>();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				items.put(child.getNodeName(), child.getTextContent());
			}
		}
		assessment = items;
	}

	/**
	 * Checks the loaded record against the loaded specifications; the errors found come back in errorsRef[0].
	 */
	public static void ValidateHOSPICEData(CollectionOfclsHOSPICEValidationErrors[] errorsRef) {
		if (specification == null || assessment == null) {
			Err.Description = "No specifications or no record loaded";
			throw new IllegalStateException(Err.Description);
		}
		CollectionOfclsHOSPICEValidationErrors errors = new CollectionOfclsHOSPICEValidationErrors();
		specification.check(assessment, errors);
		errorsRef[0] = errors;
	}

	public static void ProcessHOSPICEFile(String xmlFileName, String outDir, String specDir) throws Exception {
		ProcessHOSPICEFile(xmlFileName, outDir, specDir, true);
	}

	/**
	 * Checks the record file, loading the specifications first when asked (or when none are loaded), and writes
	 * the findings, one a line (type|id|item|value|text), to &lt;record file name&gt;_errors.txt in outDir.
	 */
	public static void ProcessHOSPICEFile(String xmlFileName, String outDir, String specDir, boolean loadSpecs)
			throws Exception {
		if (loadSpecs || !HOSPICESpecificationsLoaded) {
			LoadHOSPICESpecCollections(specDir);
		}
		try (InputStream in = new FileInputStream(xmlFileName)) {
			LoadAssessmentDataFromIS(in);
		}
		CollectionOfclsHOSPICEValidationErrors[] errors = new CollectionOfclsHOSPICEValidationErrors[1];
		ValidateHOSPICEData(errors);
		String name = new File(xmlFileName).getName().replaceFirst("\\.[^.]*$", "");
		try (PrintWriter out = new PrintWriter(new File(outDir, name + "_errors.txt"), "UTF-8")) {
			for (int i = 1; i <= errors[0].Count(); i++) {
				out.println(errors[0].get_Item(i).Type + "|" + errors[0].get_Item(i).id + "|" + errors[0].get_Item(i).itemID
						+ "|" + errors[0].get_Item(i).itemvalue + "|" + errors[0].get_Item(i).Text);
			}
		}
	}
}
