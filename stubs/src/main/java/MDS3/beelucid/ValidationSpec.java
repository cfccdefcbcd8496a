package MDS3.beelucid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import MDS3.beelucid.plugin.VisualBasic.CollectionOfclsValidationErrors;
import MDS3.beelucid.plugin.VisualBasic.clsValidationError;

/**
 * Part of the stand-in for the record validation tool (outside code that cannot be had): a plain record
 * specification, one item a line <code>ITEM|REQUIRED IN|LENGTH|KIND|ALLOWED VALUES</code> (see vut/HOSPICE.spec),
 * and the check of a record's items against it.
 */
public class ValidationSpec {

	private static class Item {
		String name;
		List<String> requiredIn;
		int length;
		String kind;
		List<String> allowed;
	}

	private final List<Item> items = new ArrayList<Item>();

	/**
	 * Reads the specification file from the folder: a folder of that name under the working directory, else the
	 * folder shipped in this bundle. The folder is named as on Windows ("\\vut\\"); an empty name is "vut".
	 */
	public static ValidationSpec load(String specDir, String fileName) throws IOException {
		String folder = specDir.replace('\\', '/').replaceAll("^/+|/+$", "");
		if (folder.length() == 0) {
			folder = "vut";
		}
		File file = new File(folder, fileName);
		InputStream in = file.isFile() ? new FileInputStream(file)
				: ValidationSpec.class.getResourceAsStream("/" + folder + "/" + fileName);
		if (in == null) {
			throw new FileNotFoundException(folder + "/" + fileName);
		}
		ValidationSpec spec = new ValidationSpec();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				Item item = new Item();
				item.name = f[0].trim();
				item.requiredIn = list(f[1]);
				item.length = Integer.parseInt(f[2].trim());
				item.kind = f[3].trim();
				item.allowed = list(f[4]);
				spec.items.add(item);
			}
		}
		return spec;
	}

	private static List<String> list(String field) {
		return field.trim().length() == 0 ? new ArrayList<String>() : Arrays.asList(field.trim().split("\\s*,\\s*"));
	}

	/**
	 * Checks every item of the specification in the record (item name to value): a missing value (absent, blank
	 * or "^") of an item required in the record's type (ITM_SBST_CD, or "*" for every type) is FATAL; a value
	 * longer than the item's length, not among its allowed values, or not a valid date is an ERROR; a date after
	 * today is a WARNING.
	 */
	public void check(Map<String, String> record, CollectionOfclsValidationErrors errors) {
		String type = record.get("ITM_SBST_CD");
		for (Item item : items) {
			String value = record.get(item.name);
			if (value == null || value.trim().length() == 0 || value.trim().equals("^")) {
				if (item.requiredIn.contains("*") || item.requiredIn.contains(type)) {
					errors.Add(new clsValidationError("FATAL", "-3022", item.name, value,
							item.name + " is required in a record of type " + type + " but has no value"));
				}
				continue;
			}
			value = value.trim();
			if (value.length() > item.length) {
				errors.Add(new clsValidationError("ERROR", "-3004", item.name, value,
						item.name + " is longer than " + item.length + " characters"));
			} else if (item.allowed.contains(value)) {
				continue;
			} else if (item.kind.equals("D") || item.kind.equals("P")) {
				Date date = date(value, item.kind);
				if (date == null) {
					errors.Add(new clsValidationError("ERROR", "-3020", item.name, value,
							item.name + " is not a valid date (" + (item.kind.equals("D") ? "YYYYMMDD" : "YYYY, YYYYMM or YYYYMMDD") + ")"));
				} else if (date.after(new Date())) {
					errors.Add(new clsValidationError("WARNING", "-3032", item.name, value,
							item.name + " is a date in the future"));
				}
			} else if (!item.allowed.isEmpty()) {
				errors.Add(new clsValidationError("ERROR", "-3006", item.name, value,
						item.name + " is not one of the allowed values " + item.allowed));
			}
		}
	}

	/**
	 * @return the date, or null when the value is not one: kind D is YYYYMMDD, kind P (a birth date) also YYYY or
	 *         YYYYMM
	 */
	private static Date date(String value, String kind) {
		String pattern = value.length() == 8 ? "yyyyMMdd"
				: kind.equals("P") && value.length() == 6 ? "yyyyMM" : kind.equals("P") && value.length() == 4 ? "yyyy" : null;
		if (pattern == null || !value.matches("[0-9]+")) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
