import java.io.File;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Build step of this module, not part of the bundle: compiles every report template (.jrxml) of a
 * folder to the .jasper file of the same name that the program loads.
 * 
 * Usage: java -classpath &lt;JasperReports and its libraries&gt; CompileReports.java &lt;templates&gt; &lt;output folder&gt;
 */
public class CompileReports {

	public static void main(String[] args) throws Exception {
		File output = new File(args[1]);
		output.mkdirs();
		for (File template : new File(args[0]).listFiles((dir, name) -> name.endsWith(".jrxml"))) {
			String name = template.getName().replaceAll("\\.jrxml$", ".jasper");
			JasperCompileManager.compileReportToFile(template.getPath(), new File(output, name).getPath());
		}
	}
}
